/*
 * Checks that a boot broadcast and an account-change broadcast each leave exactly one RTC_WAKEUP
 * alarm that broadcasts to ScheduledCheckReceiver. After boot the alarm is due in 10 s with
 * fromBoot true. After an account change it is due in 5 s with fromBoot false. The alarm is set on
 * another thread, so broadcast() polls the shadow alarm manager through waitFor until the next
 * alarm changes.
 */
package com.motorola.dupaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeReceiverTest {

    /**
     * Gives the condition up to 500 rounds, about 5 s, idling the main looper each time so posted
     * work runs; the final assertion re-reads the condition, so success in the last round still
     * passes.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sends the broadcast as Android would and returns the alarm that the receiver's thread sets. */
    static ScheduledAlarm broadcast(String action) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Compared by reference below, so only a newly scheduled alarm object ends the wait.
        ScheduledAlarm before = alarms.peekNextScheduledAlarm();
        app.sendBroadcast(new Intent(action));
        // An earlier alarm left beside the new one would stay the next, and the wait would fail.
        waitFor(() -> alarms.peekNextScheduledAlarm() != before);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm means a repeated broadcast replaces the pending alarm rather than
        // adding a second one.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    static void assertCheck(ScheduledAlarm alarm, long delay, boolean fromBoot) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Allows 1000 ms of slack for the time spent sending and waiting.
        assertEquals(delay, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(ScheduledCheckReceiver.class.getName(), check.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails either way.
        assertEquals(fromBoot, check.getBooleanExtra("fromBoot", !fromBoot));
    }

    @Test
    public void bootSchedulesCheckInTenSeconds() throws Exception {
        assertCheck(broadcast(Intent.ACTION_BOOT_COMPLETED), 10000, true);
    }

    @Test
    public void accountChangesScheduleOneCheckInFiveSeconds() throws Exception {
        // The first alarm becomes "before" for the second call, which returns only once a
        // replacement is set; its delay is still measured as 5 s from now.
        broadcast("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        assertCheck(broadcast("android.accounts.LOGIN_ACCOUNTS_CHANGED"), 5000, false);
    }
}
