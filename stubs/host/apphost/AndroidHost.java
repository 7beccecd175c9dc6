package apphost;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.simonvt.menudrawer.MenuDrawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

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

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Activity> mResultTo = new HashMap<Activity, Activity>();
	private final Map<Activity, Intent> mResultIntent = new HashMap<Activity, Intent>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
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
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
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
	 * One slice of time: the main thread runs what is due, the system part answers the app's
	 * requests, the background threads get real time.
	 *
	 * @return whether anything was still working
	 */
	private boolean tick(long ms) {
		boolean busy = false;
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!serveSystem()) {
				break;
			}
			busy = true;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		if (System.getProperty("host.debug") != null) {
			System.out.println("tick busy=" + busy + " pool=" + pool.getActiveCount() + " idle=" + shadowOf(Looper.getMainLooper()).isIdle());
		}
		return busy || pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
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
		int before = mStack.size();
		closeFinishedActivities();
		done |= before != mStack.size();
		while (true) {
			Activity top = currentActivity();
			Intent intent;
			Activity requester = null;
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
				if (forResult == null) {
					break;
				}
				intent = forResult.intent;
				requester = forResult.requestCode >= 0 ? top : null;
			} else {
				intent = shadowOf(mApp).getNextStartedActivity();
				if (intent == null) {
					break;
				}
			}
			done = true;
			startActivity(intent, requester);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
					? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.getTriggerAtMs() <= now) {
				alarms.fireAlarm(alarm);
				done = true;
			}
		}
		return done;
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
				} else {
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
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
			if (v.isLongClickable()) {
				v.performLongClick();
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("\"" + target + "\" can't be pressed long");
	}

	/** Types into the field with this id (#name) or hint. */
	public void type(String target, String text) {
		View view = find(target);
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
		if (dialog != null) {
			dialog.onBackPressed();
		} else if (currentActivity() != null) {
			currentActivity().onBackPressed();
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

	/** The shown view with this text (exact first, then contained) or with this id (#name). */
	public View find(String target) {
		List<View> windows = windows();
		if (target.startsWith("#")) {
			int id = mApp.getResources().getIdentifier(target.substring(1), "id", mApp.getPackageName());
			if (id == 0) {
				id = mApp.getResources().getIdentifier(target.substring(1), "id", "android");
			}
			for (int i = windows.size() - 1; i >= 0; i--) {
				View view = windows.get(i).findViewById(id);
				if (view != null && seen(view)) {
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
		List<Toast> toasts = shadowOf(mApp).getShownToasts();
		for (int i = mToastCount; i < toasts.size(); i++) {
			List<String> texts = new ArrayList<String>();
			Toast toast = toasts.get(i);
			if (toast.getView() != null) {
				collectTexts(toast.getView(), texts, false);
			} else {
				texts.add(ShadowToast.getTextOfLatestToast());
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
