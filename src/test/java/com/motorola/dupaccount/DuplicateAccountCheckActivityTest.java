/*
 * Drives DuplicateAccountCheckActivity through its dialogs. open() adds a Google account and a
 * mail account whose addresses differ only in case, then runs a boot-time check on the test
 * thread. That check starts the activity, which is built from the started intent. The tests click
 * dialog buttons, then check the remaining accounts, the "ignore" entry in "prefs", whether the
 * activity is finishing, and notification 0. That notification is posted on pause while a question
 * is still open.
 */
package com.motorola.dupaccount;

import static com.motorola.dupaccount.ScheduledCheckReceiverTest.EMAIL;
import static com.motorola.dupaccount.ScheduledCheckReceiverTest.GOOGLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DuplicateAccountCheckActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    final AccountManager accountManager = AccountManager.get(app);

    final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Runs a check after boot and opens the activity that it starts. */
    ActivityController<DuplicateAccountCheckActivity> open() {
        ScheduledCheckReceiverTest.add(shadowOf(accountManager), GOOGLE, EMAIL);
        // With fromBoot true the check starts the activity instead of notifying, so the next
        // started activity is its intent; setup() runs it up to resumed, showing the question.
        ScheduledCheckReceiverTest.receiver().doCheck(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(DuplicateAccountCheckActivity.class, started).setup();
    }

    static AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets the click's posted work and any dialog it opens run before the
     * test asserts.
     */
    static void click(int button) {
        shown().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yesRemovesAccountAndOkCloses() {
        ActivityController<DuplicateAccountCheckActivity> controller = open();
        AlertDialog question = shown();
        assertTrue(shadowOf(question).getMessage().toString().contains(EMAIL.name));

        click(DialogInterface.BUTTON_POSITIVE);

        // Yes removes only the mail account; a new dialog then reports the removed address, and OK
        // finishes the activity.
        assertArrayEquals(new Account[] {GOOGLE}, accountManager.getAccounts());
        assertNotSame(question, shown());
        assertTrue(shadowOf(shown()).getMessage().toString().contains(EMAIL.name));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // Pausing after finishing posts no notification.
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void cancellingRemovedDialogCloses() {
        ActivityController<DuplicateAccountCheckActivity> controller = open();
        // Cancelling the removal report finishes the activity just as OK does.
        click(DialogInterface.BUTTON_POSITIVE);
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failedRemovalAsksAgain() {
        ActivityController<DuplicateAccountCheckActivity> controller = open();
        AlertDialog question = shown();
        // Removing the account first makes the dialog's removal fail, so the question is asked
        // again, an error is logged under the activity's tag, and the still-open question posts a
        // notification on pause.
        accountManager.removeAccountExplicitly(EMAIL);

        click(DialogInterface.BUTTON_POSITIVE);

        assertNotSame(question, shown());
        assertFalse(controller.get().isFinishing());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DupAccountActivity").get(0).type);
        controller.pause();
        assertNotNull(notifications.getNotification(0));
    }

    @Test
    public void noIgnoresAccountForLaterChecks() {
        ActivityController<DuplicateAccountCheckActivity> controller = open();
        // An earlier entry shows that No appends the name after a "|" separator instead of
        // replacing the stored value.
        app.getSharedPreferences("prefs", 0).edit().putString("ignore", "bob@example.com").commit();

        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("bob@example.com|" + EMAIL.name,
                app.getSharedPreferences("prefs", 0).getString("ignore", null));
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // A later check posts no notification because the address is now ignored.
        ScheduledCheckReceiverTest.receiver().doCheck(false);
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void leavingQuestionPostsNotificationAndReturningClearsIt() {
        ActivityController<DuplicateAccountCheckActivity> controller = open();
        AlertDialog question = shown();

        controller.pause();
        Notification notification = notifications.getNotification(0);
        // The notification reopens the same question, and resuming clears it while keeping the
        // existing dialog instance.
        ScheduledCheckReceiverTest.assertOpensCheck(shadowOf(notification.contentIntent).getSavedIntent());

        controller.resume();
        assertNull(notifications.getNotification(0));
        assertSame(question, shown());
    }

    @Test
    public void openedWithoutAccountFinishes() {
        // Without an "account" extra the activity finishes during create.
        Intent intent = new Intent(app, DuplicateAccountCheckActivity.class);
        assertTrue(Robolectric.buildActivity(DuplicateAccountCheckActivity.class, intent).create().get().isFinishing());
    }
}
