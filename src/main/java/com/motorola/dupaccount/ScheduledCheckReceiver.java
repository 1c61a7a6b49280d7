/*
 * Runs the duplicate-account check when the alarm set by AccountChangeReceiver fires. On a new
 * thread it prunes the stored ignore list, then looks for an email or Exchange account whose name
 * matches a Google account's name, ignoring case, and is not in the ignore list. A match found
 * after boot opens DuplicateAccountCheckActivity directly; otherwise an ongoing notification is
 * posted that opens it. mContext is set in onReceive and read by the background thread, so
 * onReceive must run before any other method.
 */
package com.motorola.dupaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ScheduledCheckReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ALEX APP";

    static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";

    static final String EMAIL_ACCOUNT_TYPE = "com.android.email";

    static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static final String PREFS_NAME = "prefs";

    public static final String KEY_IGNORED_EMAIL = "ignore";

    Context mContext = null;

    /**
     * Runs the duplicate account check on a background thread when the scheduled alarm fires.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        mContext = context;

        // A missing extra counts as not from boot, which leads to a notification rather than
        // opening the activity.
        final boolean fromBoot = intent.getBooleanExtra("fromBoot", false);

        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doCheck(fromBoot);
            }
        });
        checkThread.start();
    }

    private void addNotification(Account account) {
        NotificationManager notifMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.ic_dialog_alert;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, mContext.getString(R.string.notification_title), when);

        Context context = mContext.getApplicationContext();
        CharSequence contentTitle = mContext.getString(R.string.notification_title);
        CharSequence contentText = mContext.getString(R.string.notification_content);

        // Builds the same notification as DuplicateAccountCheckActivity.addNotification under the
        // same id, so posting here replaces any notification already shown.
        Intent notificationIntent = new Intent(mContext.getApplicationContext(), DuplicateAccountCheckActivity.class);
        notificationIntent.putExtra("account", account);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Keep the notification as ongoing so it cannot be cleared by the user.
        notification.flags += Notification.FLAG_ONGOING_EVENT;

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        notifMgr.notify(DuplicateAccountCheckActivity.ID_NOTIFICATION, notification);
    }

    void doCheck(boolean fromBoot) {
        SharedPreferences historyAccounts = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The ignore list is read here, before checkDupAccount prunes it, so the check uses the
        // list as it was before pruning.
        String strEmails = historyAccounts.getString(KEY_IGNORED_EMAIL, "");
        Account duplicateAccount = checkDupAccount(fromBoot, strEmails);
        if (duplicateAccount != null) {
            if (fromBoot) {
                // Starting an activity from a receiver's context needs NEW_TASK; CLEAR_TASK clears
                // any existing task of the activity before it starts.
                Intent intent = new Intent(mContext, DuplicateAccountCheckActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("account", duplicateAccount);
                mContext.startActivity(intent);
            } else {
                addNotification(duplicateAccount);
            }
        }
    }

    void cleanupHistory(Account[] accounts) {
        // keep only ignored entries that still have both a google account and a
        // mail/exchange account with the same name.
        SharedPreferences historyAccounts = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String strEmails = historyAccounts.getString(KEY_IGNORED_EMAIL, "");

        // Splits on a literal '|': "a@x|b@y" gives two entries, while an empty string gives one
        // empty entry.
        String[] emailArray = strEmails.split("\\|");

        List<String> lstEmails = new LinkedList<String>();

        for (String email : emailArray) {
            boolean bFoundEmail = false;
            boolean bFoundGoogle = false;

            for (Account account : accounts) {
                // Names are compared ignoring case here, unlike in the ignore test in
                // checkDupAccount.
                if (account.name.equalsIgnoreCase(email)) {
                    if (account.type.equals(GOOGLE_ACCOUNT_TYPE)) {
                        bFoundGoogle = true;
                    } else if (isEmailType(account.type)) {
                        bFoundEmail = true;
                    }
                }
            }

            if (bFoundEmail && bFoundGoogle) {
                lstEmails.add(email);
            }
        }

        // Rewrites the list only when an entry was dropped. For example, if "a@x|b@y" is stored
        // and only a@x still has both account types, the result is "a@x". An empty stored string
        // is written back as empty if its single empty entry is dropped.
        if (lstEmails.size() != emailArray.length) {
            StringBuilder newEmails;
            if (lstEmails.size() > 0) {
                // The first entry is taken off the list so the loop can put '|' before each
                // remaining one.
                newEmails = new StringBuilder(lstEmails.remove(0));
                for (String email : lstEmails) {
                    newEmails.append('|');
                    newEmails.append(email);
                }
            } else {
                newEmails = new StringBuilder("");
            }

            SharedPreferences.Editor editor = historyAccounts.edit();
            editor.putString(KEY_IGNORED_EMAIL, newEmails.toString());
            editor.commit();
        }
    }

    Account checkDupAccount(boolean fromBoot, String ignoredEmails) {
            // A null type asks AccountManager for accounts of every type.
            AccountManager accountManager = (AccountManager)mContext.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccountsByType(null);
            if (accounts != null && accounts.length > 0) {
                // Pruning runs only when at least one account exists.
                cleanupHistory(accounts);

                // Compares every ordered pair of distinct accounts and returns the first email or
                // Exchange account, in account order, whose name equals a Google account's name
                // ignoring case. The returned account is the one to remove, not the Google one.
                for (Account account : accounts) {
                    Log.d(LOG_TAG, "Account name is " + account.name + "  Account type is  " + account.type);
                    for (Account checkedAccount : accounts) {
                        // The ignore test matches whole names in the '|'-separated stored string.
                        if (account != checkedAccount
                                // match account with google
                                 && account.name.equalsIgnoreCase(checkedAccount.name)
                                 && account.type.equalsIgnoreCase(GOOGLE_ACCOUNT_TYPE)
                                 // exclude other accounts except exchange and email. like facebook.
                                 && (isEmailType(checkedAccount.type))
                                 // exclude accounts ignored by user.
                                 && (ignoredEmails == null || !Arrays.asList(ignoredEmails.split("\\|")).contains(checkedAccount.name))) {
                             return checkedAccount;
                         }
                    }
                }

                return null;
            }

        return null;
    }

    /**
     * Matches the two types exactly and case-sensitively, while the Google type at the call site
     * is compared ignoring case.
     */
    boolean isEmailType(String type) {
        return EXCHANGE_ACCOUNT_TYPE.equals(type) || EMAIL_ACCOUNT_TYPE.equals(type);
    }
}
