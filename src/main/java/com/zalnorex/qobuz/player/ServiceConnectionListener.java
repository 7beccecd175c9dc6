/*
 * Callback that PlayerServiceConnection calls with flag 1 once bound.
 */
package com.zalnorex.qobuz.player;

public interface ServiceConnectionListener {
    public void onServiceConnected(int flag);
}
