/*
 * Tests ScheduledCheckReceiver. A check fired by the account-change alarm posts an ongoing
 * notification, and one fired by the boot alarm starts the question activity instead. Only a mail
 * or Exchange account matching a Google account's name, ignoring case, counts as a duplicate.
 * Entries in the "ignore" list are dropped once either half of their pair is gone. receiver(),
 * assertOpensCheck and add are shared with the activity test, and GOOGLE and EMAIL are the pair
 * used throughout.
 */
package com.motorola.dupaccount;

import static com.motorola.dupaccount.AccountChangeReceiverTest.broadcast;
import static com.motorola.dupaccount.AccountChangeReceiverTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduledCheckReceiverTest {

    /**
     * Differs from EMAIL only in letter case, so the check matches names case-insensitively.
     */
    static final Account GOOGLE = new Account("Ann@Example.com", "com.google");

    static final Account EMAIL = new Account("ann@example.com", "com.android.email");

    final Application app = RuntimeEnvironment.getApplication();

    final ShadowAccountManager accounts = shadowOf(AccountManager.get(app));

    final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** A receiver holding the context as onReceive leaves it, to run a check on this thread. */
    static ScheduledCheckReceiver receiver() {
        ScheduledCheckReceiver receiver = new ScheduledCheckReceiver();
        // Setting the context directly lets doCheck and checkDupAccount run synchronously here
        // without a broadcast.
        receiver.mContext = RuntimeEnvironment.getApplication();
        return receiver;
    }

    /** Asserts that the intent opens the question for the mail account. */
    static void assertOpensCheck(Intent open) {
        assertEquals(DuplicateAccountCheckActivity.class.getName(), open.getComponent().getClassName());
        // The extra carries the mail-side account, the one the question offers to remove, not the
        // Google one.
        assertEquals(EMAIL, open.getParcelableExtra("account"));
    }

    static void add(ShadowAccountManager accounts, Account... added) {
        for (Account account : added) {
            accounts.addAccount(account);
        }
    }

    @Test
    public void checkAfterAccountChangePostsOngoingNotification() throws Exception {
        add(accounts, GOOGLE, EMAIL);
        // Sending the alarm's PendingIntent delivers the scheduled broadcast; the check then runs
        // off the test thread, hence the wait.
        broadcast("android.accounts.LOGIN_ACCOUNTS_CHANGED").operation.send();
        waitFor(() -> notifications.getNotification(0) != null);

        Notification notification = notifications.getNotification(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertOpensCheck(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void checkAfterBootOpensActivity() throws Exception {
        add(accounts, GOOGLE, EMAIL);
        broadcast(Intent.ACTION_BOOT_COMPLETED).operation.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertOpensCheck(shadowOf(app).getNextStartedActivity());
        // A boot-time check notifies nothing, since it opens the activity directly.
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void onlyMailOrExchangeTwinOfGoogleAccountIsDuplicate() {
        Account exchange = new Account("ANN@example.com", "com.android.exchange");
        add(accounts, EMAIL, exchange, new Account("ann@example.com", "com.facebook.auth.login"));
        // Without a Google account, mail and Exchange accounts sharing an address are not
        // duplicates, so the result is null.
        assertNull(receiver().checkDupAccount(false, ""));

        accounts.removeAllAccounts();
        add(accounts, GOOGLE, new Account("ann@example.com", "com.facebook.auth.login"), exchange);
        // With a Google account present, the Exchange twin is found despite "ANN" in capitals,
        // while the Facebook account of the same name is passed over.
        assertEquals(exchange, receiver().checkDupAccount(false, ""));
    }

    @Test
    public void checkDropsIgnoredNamesThatLostAHalfAndSkipsTheRest() {
        add(accounts, GOOGLE, EMAIL, new Account("bob@example.com", "com.google"),
                new Account("cy@example.com", "com.android.exchange"));
        // bob has no mail or Exchange twin and cy has no Google account, so only ann still forms a
        // pair.
        app.getSharedPreferences("prefs", 0).edit()
                .putString("ignore", "bob@example.com|ann@example.com|cy@example.com").commit();

        receiver().doCheck(false);

        // The pruned list keeps ann alone, and because ann is ignored the check posts nothing.
        assertEquals("ann@example.com", app.getSharedPreferences("prefs", 0).getString("ignore", null));
        assertNull(notifications.getNotification(0));
    }
}
