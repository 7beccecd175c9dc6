/*
 * Keeps the bound import service for the client that binds it. onServiceConnected takes the
 * service instance from the binder and marks the connection bound, and onServiceDisconnected
 * clears both. A listener is told with the value 2 once the connection exists, whether it was set
 * before or after the bind.
 */
package com.zalnorex.qobuz.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalnorex.qobuz.Constant;
import com.zalnorex.qobuz.player.ServiceConnectionListener;

/**
 * Class implementing a service connection for import service 
 */
public class ImportServiceConnection implements ServiceConnection, Constant {
    private ImportService mImportService;
    private boolean mBound = false;
    private ServiceConnectionListener mServiceConnectionListener;
    
    /**
     * Runs when the bind completes; a listener registered earlier is told here, and one registered
     * later is handled by setServiceConnectionListener.
     */
    public void onServiceConnected(ComponentName className, IBinder service) {
        // We've bound to the import service, cast the IBinder and get its instance
        ImportService.LocalBinder binder = (ImportService.LocalBinder) service;
        mImportService = binder.getService();
        mBound = true;
        
        if (mServiceConnectionListener != null) {
            mServiceConnectionListener.onServiceConnected(2);
        }
    }

    /**
     * If the service is already bound, the new listener is called at once, because
     * onServiceConnected has already run and will not fire again for it.
     */
    public void setServiceConnectionListener(ServiceConnectionListener scl) {
        mServiceConnectionListener = scl;
        if (mServiceConnectionListener != null && mBound) {
            mServiceConnectionListener.onServiceConnected(2);
        }
    }
    
    public void onServiceDisconnected(ComponentName name) {
        mImportService = null;
        mBound = false;
    }

    public ImportService getImportService() {
        return mImportService;
    }
    
    public boolean isBound() {
        return mBound;
    }
}
