package com.zalnorex.qobuz.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalnorex.qobuz.Constant;

public class PlayerServiceConnection implements ServiceConnection, Constant {

    // Is the service player bound ?
    private boolean mBound = false;
    private PlayerService mPlayerService;
    private ServiceConnectionListener mServiceConnectionListener;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // This cast only holds for a binder returned by PlayerService's LocalBinder in the same
        // process.
        mPlayerService = ((PlayerService.LocalBinder) service).getService();
        mBound = true;
        if (mServiceConnectionListener != null) {
            // A listener set after binding completes misses this call. The flag passed is always
            // 1.
            mServiceConnectionListener.onServiceConnected(1);
        }
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        mServiceConnectionListener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so getPlayerService returns null after a disconnect, and callers must null-check
        // it. The listener is not told about the disconnect.
        mPlayerService = null;
        mBound = false;
    }

    /**
     * Returns an instance of the service player
     *
     * @return The PlayerService instance
     */
    public PlayerService getPlayerService() {
        return mPlayerService;
    }

    /**
     * Is the service player bound ?
     *
     * @return The state of the service
     */
    public boolean isBound() {
        return mBound;
    }
}
