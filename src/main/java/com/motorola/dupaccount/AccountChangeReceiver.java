/*
 * Turns boot and account-change broadcasts into one delayed duplicate-account check. onReceive
 * hands the work to a new thread, which replaces any pending alarm for ScheduledCheckReceiver with
 * a new one and passes along whether the trigger was boot. Repeated broadcasts therefore collapse
 * into a single check, timed from the latest one.
 */
package com.motorola.dupaccount;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountChangeReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = true;

    private static final String TAG = "AccountChangeReceiver";

    private static final int SECOND = 1000;

    /**
     * Delays are in milliseconds: 10 * 1000 = 10000 after boot and 5 * 1000 = 5000 after an
     * account change.
     */
    private static final int CHECK_DELAY_AFTER_BOOT = 10 * SECOND;

    private static final int CHECK_DELAY_AFTER_ACCOUNT_CHANGE = 5 * SECOND;

    /**
     * Receive boot and account change broadcasts and schedule a duplicate account check.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Thread receiverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any action other than boot completed is treated as an account change.
                boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
                handleReceive(context, boot);
            }
        });

        receiverThread.start();
   }

    private void handleReceive(final Context context, final boolean boot) {
        if (DEBUG) {
            Log.d(TAG, "receve account change, boot " + (boot ? "true" : "false"));
        }

        Intent intentCheck = new Intent(context, ScheduledCheckReceiver.class);
        intentCheck.putExtra("fromBoot", boot);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentCheck, 0);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The same component and request code 0 make this match an alarm set earlier, so that
        // alarm is dropped before the new one is set.
        alarmMgr.cancel(pendingIntent);

        // Start checker after 5/10 seconds.
        long triggerTime = System.currentTimeMillis() + (boot ? CHECK_DELAY_AFTER_BOOT : CHECK_DELAY_AFTER_ACCOUNT_CHANGE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

}
