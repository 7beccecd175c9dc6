/*
 * Turns media-button key events and headset unplug broadcasts into action intents sent to
 * PlayerService. onReceive stores a key code in mKeyEventKeyCode only for a key-up event or an
 * unplug (state 0); handleEvent then maps that code to an action string, starts the service and
 * resets the code to 0.
 */
package com.zalnorex.qobuz.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalnorex.qobuz.utils.C4MLog;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Key code waiting for handleEvent; 0 means nothing is pending, and it is reset after each
     * dispatch.
     */
    private int mKeyEventKeyCode;

    public RemoteControlReceiver() {
    }

    public RemoteControlReceiver(PlayerService playerService) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        C4MLog.d("REMOTE CONTROL", "receive action");
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            Bundle bundle = intent.getExtras();
            C4MLog.d("REMOTE CONTROL", "RemoteControlReceiver onReceive : " + "intent = " + intent + ", hashCode = " + hashCode() + ", extras = " + bundle);
            if (null != bundle) {
                KeyEvent keyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
                C4MLog.w("REMOTE CONTROL", "RemoteControlReceiver onReceive : " + "event        : " + keyEvent);
                // Only key-up is acted on, so one press triggers one action instead of two (down
                // and up); returning here skips handleEvent entirely.
                if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }
                mKeyEventKeyCode = keyEvent.getKeyCode();
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intentAction)) {
            if (intent.hasExtra("state")) {
                int headset = intent.getExtras().getInt("state");
                C4MLog.d("REMOTE CONTROL", "plug event " + headset + " : " + intent.getExtras().getString("name"));
                // Headset unplugged: pause playback
                if (headset == 0)
                    mKeyEventKeyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
            }
        }
        // Also reached for other actions, a plug-in state, or a null extras bundle, in which case
        // the code is still 0.
        handleEvent(context.getApplicationContext());
    }


    protected void handleEvent(final Context ctx) {
        Intent mediaButtonIntent = new Intent(ctx, PlayerService.class);
        // Unmapped codes, including 0, match no case, so the service is started with an intent
        // that has no action.
        switch (mKeyEventKeyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.playPause");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.next");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.previous");
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.stopSelf");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.play");
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mediaButtonIntent.setAction("com.zalnorex.qobuz.player.pause");
                break;
        }
        ctx.startService(mediaButtonIntent);
        mKeyEventKeyCode = 0;
    }

}
