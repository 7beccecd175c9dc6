package apphost;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import net.simonvt.menudrawer.MenuDrawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * Stand-in for the device around the app. Robolectric is Android's host on these machines but
 * leaves a device's system part undone; this class does that part and no more: it starts the
 * activity the manifest marks LAUNCHER and every activity the app starts (explicit or resolved
 * through the manifest's intent filters), keeps them as a task stack (pause, stop, results,
 * finish, CLEAR_TOP/SINGLE_TOP/CLEAR_TASK), creates the manifest's services and answers their
 * start and bind calls, fires due alarms, and lets device time pass. It also acts as the user:
 * taps, long presses, typing, the back and menu keys, the home (drawer) button, intents from
 * outside, and shows what is on screen. Everything else is the app's own code.
 */
public class AndroidHost {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Activity> mResultTo = new HashMap<Activity, Activity>();
	private final Map<Activity, Intent> mResultIntent = new HashMap<Activity, Intent>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	/** Per service: whether clients are bound to it (absent: none came yet). */
	private final Map<String, Boolean> mHasClients = new HashMap<String, Boolean>();
	/** The services whose onUnbind asked for onRebind. */
	private final Set<String> mRebind = new HashSet<String>();
	/** The scheduled alarms by the device time (elapsedRealtime) they are due at. */
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> mAlarmsDue = new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();
	private int mStartId;
	private int mToastCount;
	private Menu mShownMenu;
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Starts the replacement web server and the app from its LAUNCHER activity, as a tap on the
	 * app's icon does.
	 */
	public static AndroidHost launch() {
		StubServer.ensureStarted();
		AndroidHost host = new AndroidHost();
		host.createServices();
		host.registerReceivers();
		host.start();
		return host;
	}

	/** A new start of the app in the same process: every activity closes, then the icon is tapped. */
	public void restart() {
		while (!mStack.isEmpty()) {
			ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
			controller.pause().stop().destroy();
		}
		start();
	}

	private void start() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launch, null);
		// The user looks at the splash screen for its while.
		waitMs(1500);
	}

	// ////////////////////////////// services //////////////////////////////

	private void createServices() {
		try {
			ServiceInfo[] services = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
					PackageManager.GET_SERVICES).services;
			if (services != null) {
				for (ServiceInfo info : services) {
					ServiceController<? extends Service> controller = service(info.name);
					Intent intent = new Intent().setComponent(new ComponentName(mApp, info.name));
					IBinder binder = controller.get().onBind(intent);
					if (binder != null) {
						shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
								intent.getComponent(), binder);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system's part in explicit broadcasts, such as an alarm's, which Robolectric hands only to
	 * receivers registered at run time: each receiver of the manifest that the app has not
	 * registered itself gets an instance that hears broadcasts sent to it by name.
	 */
	private void registerReceivers() {
		Set<String> registered = new HashSet<String>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
			registered.add(wrapper.broadcastReceiver.getClass().getName());
		}
		try {
			ActivityInfo[] receivers = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
					PackageManager.GET_RECEIVERS).receivers;
			for (ActivityInfo info : receivers == null ? new ActivityInfo[0] : receivers) {
				if (!registered.contains(info.name)) {
					mApp.registerReceiver((BroadcastReceiver) Class.forName(info.name).newInstance(), new IntentFilter(),
							Context.RECEIVER_EXPORTED);
				}
			}
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String className) {
		ServiceController<? extends Service> controller = mServices.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(className, controller);
		}
		return controller;
	}

	/** The running service of that class, as the app's bound clients see it. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T getService(Class<T> serviceClass) {
		return (T) service(serviceClass.getName()).get();
	}

	// ////////////////////////////// activities //////////////////////////////

	public Activity currentActivity() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	private void startActivity(Intent intent, Activity requester) {
		String className = null;
		if (intent.getComponent() != null) {
			className = intent.getComponent().getClassName();
		} else if (!Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
			if (info != null && info.activityInfo != null) {
				className = info.activityInfo.name;
			}
		}
		Class<? extends Activity> activityClass = activityClass(className);
		if (activityClass == null) {
			mEvents.add("no app on this device handles " + describe(intent));
			return;
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			while (!mStack.isEmpty()) {
				mStack.remove(mStack.size() - 1).pause().stop().destroy();
			}
		}
		int existing = -1;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (mStack.get(i).get().getClass() == activityClass) {
				existing = i;
				break;
			}
		}
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| launchMode(activityClass) == ActivityInfo.LAUNCH_SINGLE_TOP;
		if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			while (mStack.size() - 1 > existing) {
				mStack.remove(mStack.size() - 1).pause().stop().destroy();
			}
			if (singleTop) {
				ActivityController<? extends Activity> top = mStack.get(existing);
				top.newIntent(intent);
				top.restart().resume();
				return;
			}
			mStack.remove(existing).pause().stop().destroy();
		} else if (singleTop && existing == mStack.size() - 1 && existing >= 0) {
			mStack.get(existing).pause().newIntent(intent).resume();
			return;
		}
		ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		mStack.add(controller);
		controller.setup();
		controller.windowFocusChanged(true);
		if (requester != null) {
			mResultTo.put(controller.get(), requester);
			mResultIntent.put(controller.get(), intent);
		}
		if (previous != null && !previous.get().isFinishing()) {
			previous.saveInstanceState(new Bundle()).stop();
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(String className) {
		if (className == null) {
			return null;
		}
		try {
			Class<?> c = Class.forName(className);
			return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private int launchMode(Class<? extends Activity> activityClass) {
		try {
			return mApp.getPackageManager().getActivityInfo(new ComponentName(mApp, activityClass), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	private void closeFinishedActivities() {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mStack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				continue;
			}
			boolean top = i == mStack.size() - 1;
			mStack.remove(i);
			if (!activity.isDestroyed()) {
				if (top) {
					controller.pause();
				}
				Activity requester = mResultTo.remove(activity);
				Intent request = mResultIntent.remove(activity);
				if (requester != null && mStack.contains(controllerOf(requester))) {
					ShadowActivity shadow = shadowOf(activity);
					shadowOf(requester).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
				}
				controller.stop().destroy();
			}
			if (top && !mStack.isEmpty()) {
				mStack.get(mStack.size() - 1).restart().resume();
				mStack.get(mStack.size() - 1).windowFocusChanged(true);
			}
		}
	}

	private ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : mStack) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		return null;
	}

	// ////////////////////////////// time //////////////////////////////

	/**
	 * Lets the device run until the app is quiet: nothing due on the main thread, no request
	 * running; at most a few seconds. Timers further ahead need {@link #waitMs}.
	 */
	public void settle() {
		int quiet = 0;
		for (int i = 0; i < 160 && quiet < 8; i++) {
			boolean busy = tick(25);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Lets that much device time pass, the app working meanwhile. */
	public void waitMs(long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end) {
			tick(Math.min(25, end - SystemClock.uptimeMillis()));
		}
		settle();
	}

	/**
	 * Runs what is due on the main thread. A task that posts itself again each frame (a smooth
	 * scroll that can't reach its place) would keep Robolectric's idle() from ever returning, as
	 * each frame moves its clock: it gets a bounded share, and the next slice goes on.
	 */
	private static void runMainThread() {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Moves the device's clock on and runs what falls due meanwhile. */
	private static void passTime(long ms) {
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms));
		runMainThread();
	}

	/**
	 * One slice of time: the main thread runs what is due, the system part answers the app's
	 * requests, the background threads get real time.
	 *
	 * @return whether anything was still working
	 */
	private boolean tick(long ms) {
		boolean busy = false;
		for (int round = 0; round < 20; round++) {
			runMainThread();
			if (!serveSystem()) {
				break;
			}
			busy = true;
		}
		drawFrame();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		passTime(ms);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		return busy || workingTasks(pool) > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/**
	 * The pool's running tasks, less those waiting in their thread's own message loop (a task may
	 * prepare a looper and loop, to show toasts): they wait for messages, they don't work.
	 */
	private static int workingTasks(ThreadPoolExecutor pool) {
		int working = pool.getActiveCount();
		if (working > 0) {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				if (thread.getKey().getName().startsWith("AsyncTask #")) {
					for (StackTraceElement frame : thread.getValue()) {
						if (frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().endsWith("next")) {
							working--;
							break;
						}
					}
				}
			}
		}
		return working;
	}

	/**
	 * The display's part: a device draws the windows every frame, and drawing moves what glides by
	 * frames (View.computeScroll: a pager's or a scroller's scroll). Robolectric draws none.
	 */
	private void drawFrame() {
		for (View window : windows()) {
			computeScroll(window);
		}
	}

	private static void computeScroll(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.computeScroll();
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					computeScroll(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}

	/** @return whether anything was done */
	private boolean serveSystem() {
		boolean done = false;
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			done = true;
			ServiceController<? extends Service> controller = service(started.getComponent().getClassName());
			controller.withIntent(started).startCommand(0, ++mStartId);
		}
		while (true) {
			Activity top = currentActivity();
			Intent intent;
			Activity requester = null;
			// Robolectric logs each start in two lists (started, started for a result); both are
			// taken together, else the other one serves the same start again later.
			ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
					Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult");
			shadowOf(mApp).getNextStartedActivity();
			if (forResult == null) {
				break;
			}
			intent = forResult.intent;
			requester = forResult.requestCode >= 0 ? top : null;
			done = true;
			startActivity(intent, requester);
		}
		// Closed after the starts: what a finishing activity started comes on top of it, and the
		// activity below is not shown again in between.
		int before = mStack.size();
		closeFinishedActivities();
		done |= before != mStack.size();
		done |= serveBindings();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		mAlarmsDue.keySet().retainAll(scheduled);
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			long now = SystemClock.elapsedRealtime();
			Long due = mAlarmsDue.get(alarm);
			if (due == null) {
				// The app's wall clock runs in real time, device time only as the host lets it
				// pass: a wall-clock alarm is due once its delay has passed in device time.
				due = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
						? now + alarm.getTriggerAtMs() - System.currentTimeMillis() : alarm.getTriggerAtMs();
				mAlarmsDue.put(alarm, due);
			}
			if (due <= now) {
				mAlarmsDue.remove(alarm);
				alarms.fireAlarm(alarm);
				done = true;
			}
		}
		done |= serveDownloads();
		return done;
	}

	/**
	 * The system's part in binding, which Robolectric leaves out (it answers bindService without
	 * telling the service): a service hears onUnbind when its last client is gone and onRebind (or
	 * onBind) when one comes back. The first client gets the binder createServices had from onBind.
	 *
	 * @return whether anything was done
	 */
	private boolean serveBindings() {
		Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		Set<String> clients = new HashSet<String>();
		for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
			Object data = connected.get(connection);
			ComponentName component = data == null ? null
					: (ComponentName) ReflectionHelpers.getField(data, "componentNameForBindService");
			if (component != null) {
				clients.add(component.getClassName());
			}
		}
		boolean done = false;
		for (String name : new ArrayList<String>(mServices.keySet())) {
			Boolean had = mHasClients.get(name);
			boolean has = clients.contains(name);
			Intent intent = new Intent().setComponent(new ComponentName(mApp, name));
			if (had != null && had && !has) {
				if (service(name).get().onUnbind(intent)) {
					mRebind.add(name);
				} else {
					mRebind.remove(name);
				}
				done = true;
			} else if (had != null && !had && has) {
				if (mRebind.contains(name)) {
					service(name).get().onRebind(intent);
				} else {
					service(name).get().onBind(intent);
				}
				done = true;
			}
			if (had != null || has) {
				mHasClients.put(name, has);
			}
		}
		return done;
	}

	/**
	 * The download manager's part (Robolectric's only keeps the requests): each new download is
	 * fetched from its URL to its destination, marked successful (or failed), and announced with
	 * ACTION_DOWNLOAD_COMPLETE.
	 *
	 * @return whether a download was done
	 */
	private boolean serveDownloads() {
		ShadowDownloadManager manager = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
		boolean done = false;
		int left = manager.getRequestCount();
		// Robolectric numbers the downloads from 0 on.
		for (long id = 0; left > 0; id++) {
			DownloadManager.Request request = manager.getRequest(id);
			if (request == null) {
				continue;
			}
			left--;
			ShadowDownloadManager.ShadowRequest download = shadowOf(request);
			if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL
					|| download.getStatus() == DownloadManager.STATUS_FAILED) {
				continue;
			}
			long size = fetch(download.getUri(), new File(download.getDestination().getPath()));
			download.setStatus(size >= 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
			download.setTotalSize(size);
			download.setBytesSoFar(size);
			mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(mApp.getPackageName()));
			done = true;
		}
		return done;
	}

	/** @return the bytes written, or -1 when the file could not be had */
	private static long fetch(Uri uri, File destination) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			destination.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(destination);
			long size = 0;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; size += n) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return size;
		} catch (IOException e) {
			return -1;
		}
	}

	// ////////////////////////////// the user //////////////////////////////

	/** The windows the user sees, the top one last: the current activity, then its dialogs. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		Activity activity = currentActivity();
		if (activity != null) {
			windows.add(activity.getWindow().getDecorView());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		return windows;
	}

	private Dialog topDialog() {
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				top = dialog;
			}
		}
		return top;
	}

	/** Taps the view showing this text (or the view with this id, written #name). */
	public void tap(String target) {
		View view = find(target);
		if (view == null) {
			MenuItem item = menuItem(target);
			if (item == null) {
				throw new IllegalArgumentException("nothing on screen shows \"" + target + "\"");
			}
			mShownMenu = null;
			currentActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else {
			click(view);
		}
		settle();
	}

	private void click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (v.isClickable() && v != view.getRootView()) {
					v.performClick();
				} else if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
				} else {
					// A list ignores taps on the rows its adapter disables.
					mEvents.add("\"" + describe(view) + "\" is disabled");
				}
				return;
			}
			if (v.isClickable() && v.isEnabled()) {
				v.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("\"" + describe(view) + "\" can't be tapped");
	}

	/** Presses this view (text or #id) long, as for a context menu. */
	public void longPress(String target) {
		View view = find(target);
		if (view == null) {
			throw new IllegalArgumentException("nothing on screen shows \"" + target + "\"");
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) v.getParent();
				int position = list.getPositionForView(v);
				AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
				if (listener == null || !listener.onItemLongClick(list, v, position, list.getItemIdAtPosition(position))) {
					list.showContextMenuForChild(v);
				}
				settle();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				// Any other list (such as a sideways one) reads the finger itself: it is held
				// down on the item (on the part of it that shows) for the long-press time, then
				// lifted.
				View root = v.getRootView();
				Rect shown = new Rect();
				v.getGlobalVisibleRect(shown);
				float x = shown.exactCenterX();
				float y = shown.exactCenterY();
				long down = SystemClock.uptimeMillis();
				long up = down + ViewConfiguration.getLongPressTimeout() + 50;
				root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
				passTime(up - down);
				root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
				settle();
				return;
			}
			if (v.isLongClickable()) {
				v.performLongClick();
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("\"" + target + "\" can't be pressed long");
	}

	/**
	 * Drags a finger from the view showing this text (or #id) down, up, left or right, over a
	 * third of the screen.
	 */
	public void swipe(String direction, String target) {
		View view = find(target);
		if (view == null) {
			throw new IllegalArgumentException("nothing on screen shows \"" + target + "\"");
		}
		float dx = direction.equals("right") ? 1 : direction.equals("left") ? -1 : 0;
		float dy = direction.equals("down") ? 1 : direction.equals("up") ? -1 : 0;
		if (dx == 0 && dy == 0) {
			throw new IllegalArgumentException("no direction \"" + direction + "\"");
		}
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		dx *= root.getWidth() / 3f;
		dy *= root.getHeight() / 3f;
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x + dx * i / 10, y + dy * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
	}

	/** Types into the field with this id (#name) or hint; an empty target is the field that has the focus. */
	public void type(String target, String text) {
		List<View> windows = windows();
		View view = target.isEmpty() ? windows.get(windows.size() - 1).findFocus() : find(target);
		if (!(view instanceof EditText)) {
			throw new IllegalArgumentException("no field \"" + target + "\"");
		}
		view.requestFocus();
		((EditText) view).setText(text);
		settle();
	}

	public void back() {
		mShownMenu = null;
		Dialog dialog = topDialog();
		if (searchable(HostSearchManager.searching()) != null) {
			HostSearchManager.close();
		} else if (dialog != null) {
			dialog.onBackPressed();
		} else if (currentActivity() != null) {
			// The back key: the window gives it to an open action mode first, then the activity.
			currentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			currentActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** The menu key: the current activity's options menu, kept on screen until the next step. */
	public Menu menu() {
		Activity activity = currentActivity();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		mShownMenu = menu;
		return menu;
	}

	/** The home button of the action bar, which opens the app's drawer. */
	public void drawer() {
		currentActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		settle();
	}

	/** An intent from outside the app, such as a link opened elsewhere. */
	public void sendIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent, null);
		settle();
	}

	/**
	 * Types a query into the system search dialog that the app opened (Activity.onSearchRequested)
	 * and submits it, as Android's dialog does: it shows the suggestions that the searchable's
	 * suggest provider gives for the text, then sends ACTION_SEARCH with the query to the activity.
	 *
	 * @return the suggestions shown for the text
	 */
	public List<String> search(String query) {
		ComponentName activity = HostSearchManager.searching();
		XmlResourceParser searchable = searchable(activity);
		if (searchable == null) {
			throw new IllegalStateException("no search dialog is open");
		}
		List<String> suggestions = new ArrayList<String>();
		String authority = searchable.getAttributeValue(ANDROID_NS, "searchSuggestAuthority");
		if (authority != null) {
			Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
					.appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(query)
					.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, "50").build();
			Cursor cursor = mApp.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					suggestions.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
				}
				cursor.close();
			}
			mEvents.add("the search dialog suggests: " + String.join(" | ", suggestions));
		}
		HostSearchManager.close();
		Intent intent = new Intent(Intent.ACTION_SEARCH).setComponent(activity)
				.putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent, null);
		settle();
		return suggestions;
	}

	/** The searchable (res/xml) that this activity declares, at its element; null if none. */
	private XmlResourceParser searchable(ComponentName activity) {
		if (activity == null) {
			return null;
		}
		try {
			Bundle metaData = mApp.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA).metaData;
			int id = metaData == null ? 0 : metaData.getInt("android.app.searchable");
			if (id == 0) {
				return null;
			}
			XmlResourceParser parser = mApp.getResources().getXml(id);
			while (parser.next() != XmlPullParser.START_TAG) {
			}
			return parser;
		} catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private MenuItem menuItem(String title) {
		if (mShownMenu != null) {
			for (int i = 0; i < mShownMenu.size(); i++) {
				MenuItem item = mShownMenu.getItem(i);
				if (item.isVisible() && item.getTitle() != null && title.equalsIgnoreCase(item.getTitle().toString())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The shown view with this text (exact first, then contained; lists and scroll views are
	 * scrolled to it as the user does) or with this id (#name).
	 */
	public View find(String target) {
		List<View> windows = windows();
		if (target.startsWith("#")) {
			int id = mApp.getResources().getIdentifier(target.substring(1), "id", mApp.getPackageName());
			if (id == 0) {
				id = mApp.getResources().getIdentifier(target.substring(1), "id", "android");
			}
			for (int i = windows.size() - 1; i >= 0; i--) {
				View view = findSeenId(windows.get(i), id);
				if (view != null) {
					return view;
				}
			}
			return null;
		}
		for (int exact = 1; exact >= 0; exact--) {
			for (int i = windows.size() - 1; i >= 0; i--) {
				View view = findText(windows.get(i), target.toLowerCase(), exact == 1);
				if (view != null) {
					return view;
				}
			}
			for (int i = windows.size() - 1; i >= 0; i--) {
				View view = scrollTo(windows.get(i), target.toLowerCase(), exact == 1);
				if (view != null) {
					return view;
				}
			}
		}
		return null;
	}

	/**
	 * Scrolls what the user sees scroll under this view (lists, horizontal lists, scroll views,
	 * and those inside them) until it shows this text, as the user does; else puts each back.
	 */
	private View scrollTo(View root, String text, boolean exact) {
		List<ViewGroup> scrollables = new ArrayList<ViewGroup>();
		collectScrollables(root, root, scrollables);
		for (ViewGroup scrollable : scrollables) {
			AdapterView<?> list = scrollable instanceof AdapterView ? (AdapterView<?>) scrollable : null;
			int start = list != null ? list.getFirstVisiblePosition() : scrollable.getScrollY();
			int end = list != null ? list.getCount() : scrollable.getChildAt(0).getHeight();
			for (int at = 0; at < end; at += Math.max(1, list != null ? list.getChildCount() - 1 : scrollable.getHeight() / 2)) {
				if (list != null) {
					list.setSelection(at);
				} else {
					scrollable.scrollTo(0, at);
				}
				runMainThread();
				View view = findText(scrollable, text, exact);
				if (view == null) {
					view = scrollTo(scrollable, text, exact);
				}
				if (view != null) {
					return view;
				}
			}
			if (list != null) {
				list.setSelection(start);
			} else {
				scrollable.scrollTo(0, start);
			}
			runMainThread();
		}
		return null;
	}

	/** The outermost scrolling views under root (not root itself) that the user sees. */
	private static void collectScrollables(View view, View root, List<ViewGroup> scrollables) {
		if (view != root && ((view instanceof AdapterView && !(view instanceof AbsSpinner))
				|| (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0))) {
			if (seen(view)) {
				scrollables.add((ViewGroup) view);
			}
		} else if (view instanceof ViewGroup && view.isShown()) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectScrollables(((ViewGroup) view).getChildAt(i), root, scrollables);
			}
		}
	}

	/** The view with this id that the user sees (findViewById gives the first, maybe a hidden one). */
	private static View findSeenId(View view, int id) {
		if (view.getId() == id && seen(view)) {
			return view;
		}
		if (view instanceof ViewGroup && view.isShown()) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findSeenId(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Whether the user can see this view: shown, on screen, and not in a drawer's closed menu
	 * (which stays laid out behind the content).
	 */
	private static boolean seen(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return false;
		}
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			View parent = (View) v.getParent();
			if (parent instanceof MenuDrawer && !((MenuDrawer) parent).isMenuVisible()) {
				View menu = ((MenuDrawer) parent).getMenuView();
				for (View inner = view; inner != null; inner = inner.getParent() instanceof View ? (View) inner.getParent() : null) {
					if (inner == menu) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private View findText(View view, String text, boolean exact) {
		if (!view.isShown()) {
			return null;
		}
		String shown = shownText(view);
		if (shown != null && seen(view)) {
			shown = shown.trim().toLowerCase();
			if (exact ? shown.equals(text) : shown.contains(text)) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text, exact);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String shownText(View view) {
		if (view instanceof EditText) {
			CharSequence hint = ((EditText) view).getHint();
			CharSequence text = ((EditText) view).getText();
			return text != null && text.length() > 0 ? text.toString() : hint == null ? null : hint.toString();
		}
		if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		return view.getContentDescription() == null ? null : view.getContentDescription().toString();
	}

	// ////////////////////////////// what shows //////////////////////////////

	/** The current activity, its title, dialogs, texts, toasts and notifications, as lines. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		for (String event : mEvents) {
			out.append("  ! ").append(event).append('\n');
		}
		mEvents.clear();
		Activity activity = currentActivity();
		if (activity == null) {
			return out.append("  (no activity: the app is closed)\n").toString();
		}
		out.append("  activity: ").append(activity.getClass().getSimpleName()).append('\n');
		CharSequence title = activity.getTitle();
		if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
			title = activity.getActionBar().getTitle();
			CharSequence subtitle = activity.getActionBar().getSubtitle();
			out.append("  title: ").append(title).append(subtitle == null ? "" : " / " + subtitle).append('\n');
		}
		List<View> windows = windows();
		for (int i = 0; i < windows.size(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(windows.get(i), texts);
			out.append(i == 0 ? "  screen: " : "  dialog: ").append(String.join(" | ", texts)).append('\n');
		}
		if (mShownMenu != null) {
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < mShownMenu.size(); i++) {
				if (mShownMenu.getItem(i).isVisible()) {
					items.add(String.valueOf(mShownMenu.getItem(i).getTitle()));
				}
			}
			out.append("  menu: ").append(String.join(" | ", items)).append('\n');
		}
		XmlResourceParser searchable = searchable(HostSearchManager.searching());
		if (searchable != null) {
			int hint = searchable.getAttributeResourceValue(ANDROID_NS, "hint", 0);
			out.append("  search dialog: ").append(hint == 0 ? "" : mApp.getString(hint)).append('\n');
		}
		List<Toast> toasts = shadowOf(mApp).getShownToasts();
		for (int i = mToastCount; i < toasts.size(); i++) {
			List<String> texts = new ArrayList<String>();
			Toast toast = toasts.get(i);
			if (toast.getView() != null) {
				collectTexts(toast.getView(), texts, false);
			} else {
				// Each text toast's own text (Robolectric keeps it in its shadow only).
				texts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
			}
			out.append("  toast: ").append(String.join(" | ", texts)).append('\n');
		}
		mToastCount = toasts.size();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			Bundle extras = notification.extras;
			out.append("  notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	/** The texts of the views under this one that the user sees, in reading order. */
	public static void collectTexts(View view, List<String> texts) {
		collectTexts(view, texts, true);
	}

	private static void collectTexts(View view, List<String> texts, boolean onScreen) {
		if (onScreen && !view.isShown()) {
			return;
		}
		String text = shownText(view);
		if (text != null && text.trim().length() > 0 && (view instanceof TextView) && (!onScreen || seen(view))) {
			texts.add(text.trim().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts, onScreen);
			}
		}
	}

	/** The texts shown now, all windows together. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View window : windows()) {
			collectTexts(window, texts);
		}
		return texts;
	}

	/** Saves a picture of the screen (the activity, then its dialogs) under target/screenshots. */
	public File screenshot(String name) throws IOException {
		View decor = currentActivity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		decor.draw(canvas);
		for (View window : windows()) {
			if (window != decor && window.getWidth() > 0) {
				canvas.save();
				canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		File dir = new File("target/screenshots");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	private static String describe(Intent intent) {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent target = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
			return "a chooser for " + (target == null ? "nothing" : describe(target));
		}
		StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			out.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			out.append(" (").append(intent.getType()).append(')');
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				out.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		return out.toString();
	}

	private static String describe(View view) {
		String text = shownText(view);
		return text != null ? text : view.getClass().getSimpleName();
	}
}
