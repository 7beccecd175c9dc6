/*
 * Sets a one-shot wakeup alarm that, ten minutes later, sends a broadcast back to this same
 * receiver, and onReceive then stops the player service. cancelAlarm removes a pending alarm by
 * rebuilding the same PendingIntent.
 */
package com.zalnorex.qobuz.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastStopPlayer extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PlayerService.stopPlayer(context);
        Log.d("BROADCAST", "onreceive");
    }

    public void setAlarm(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BroadcastStopPlayer.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // 1000 ms * 60 s * 10 = 600000 ms, so ten minutes from now; RTC_WAKEUP fires even while
        // the device sleeps.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 10, pi); // Millisec * Second * Minute
    }

    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, BroadcastStopPlayer.class);
        // Same target class and request code 0 as in setAlarm, so getBroadcast yields a matching
        // PendingIntent and cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
