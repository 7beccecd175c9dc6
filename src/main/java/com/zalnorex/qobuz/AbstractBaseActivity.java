/*
 * Base activity that ties each screen's lifecycle to the player and import services and to network
 * state. Creation configures the shared library and inflates the subclass layout. Start and stop
 * bind and unbind both services, while resume applies the offline state and registers a
 * connectivity receiver that pause removes. Each connectivity broadcast reapplies title colours,
 * download permission, player offline mode and the options menu.
 */
package com.zalnorex.qobuz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.download.ImportServiceConnection;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayerServiceConnection;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.utils.ConnectionUtils;

public abstract class AbstractBaseActivity extends SherlockFragmentActivity {

	/**
	 * Can be swapped through the setter; start and stop read it through the getter, so they bind
	 * and unbind whatever instance is current.
	 */
	private ImportServiceConnection  mImportServiceConnection  = new ImportServiceConnection();
	protected PlayerServiceConnection mPlayerServiceConnection = new PlayerServiceConnection();
	private final NetworkStateReceiver mConnectionReceiver = new NetworkStateReceiver();

	protected QobuzLib mQobuzLib;
	
	protected void updateColorsFromConnectionState(boolean _online) {
		QobuzUtils.updateTitleBarColorFromConnectionState(this, _online);
	}
	
	public void configureOfflineMode(Context context) {
		this.updateColorsFromConnectionState(ConnectionUtils.isOnline(this.getApplicationContext()));
		ImportService.updateDownloadAllowed(context);
		// The player goes offline when there is no connection or when the offline preference is
		// set.
		PlayerService.setOfflineMode(this.getApplicationContext(), !ConnectionUtils.isOnline(this) || QobuzPreferences.getInstance(this).isOfflineMode());
		this.supportInvalidateOptionsMenu();			
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on each resume because connectivity may have changed while the receiver was
		// unregistered.
		configureOfflineMode(getApplicationContext());
		startMonitoringConnection();

	}

	@Override
	protected void onPause() {
		// The flag guards the call because unregistering a receiver that is not registered throws.
		if(mConnectionReceiver.registered) {
			unregisterReceiver(mConnectionReceiver);
			mConnectionReceiver.registered = false;
		}
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQobuzLib = QobuzLib.getInstance(this);
		// Settings are applied between init and release calls that pass the same tag.
		mQobuzLib.initLibrary(AbstractBaseActivity.class.getName() + ".onCreate");
		mQobuzLib.setMaxDownloads(1);
		mQobuzLib.cSetCacheSize(30.0);
		mQobuzLib.releaseLibrary(AbstractBaseActivity.class.getName() + ".onCreate");

		int contentView = getContentView();
		// A zero or negative id lets a subclass skip setting a layout here.
		if(contentView > 0)
			setContentView(contentView);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		bindService(new Intent(getApplicationContext(), PlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(getApplicationContext(), ImportService.class), getImportServiceConnection(), Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbinding a connection that is not bound throws, so each one is checked first.
		if(mPlayerServiceConnection.isBound())
			unbindService(mPlayerServiceConnection);
		
		if(getImportServiceConnection().isBound())
			unbindService(getImportServiceConnection());		
	}

	/**
	 * Layout resource id inflated in onCreate; return zero or less to skip it.
	 */
	protected abstract int getContentView();

	/**
	 * Synchronized and flag-guarded so the receiver is registered at most once until onPause
	 * clears the flag.
	 */
	private synchronized void startMonitoringConnection() {
		if (!mConnectionReceiver.registered) {
			ConnectionUtils.registerReceiver(this, mConnectionReceiver);
			mConnectionReceiver.registered = true;
		}}

	/**
	 * Inner class so onReceive can reach the activity's configureOfflineMode. The flag is read and
	 * written only by the activity's register and unregister code.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver { 
		protected boolean registered = false;
		
		@Override 
		public void onReceive(Context context, Intent intent) {
			configureOfflineMode(context);
		}
	}

	private void connectionStateChanged(boolean connected)
	{
	}
	
	public ImportServiceConnection getImportServiceConnection() {
		return mImportServiceConnection;
	}

	public void setImportServiceConnection(ImportServiceConnection mImportServiceConnection) {
		this.mImportServiceConnection = mImportServiceConnection;
	}
}
