/*
 * Asks the user whether to remove an email or Exchange account that duplicates a Google account;
 * the account arrives in the "account" extra. Each resume clears the ongoing notification and
 * shows the question once. Each pause without an answer posts the notification again, and tapping
 * it reopens this activity with the same account. Yes requests removal through AccountManager,
 * then shows a result dialog on success or the question again on failure. No stores the name in
 * the ignore list that ScheduledCheckReceiver reads, then finishes.
 */
package com.motorola.dupaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Window;

import java.io.IOException;

public class DuplicateAccountCheckActivity extends Activity {

    private static final String TAG = "DupAccountActivity";

    /**
     * Shared with ScheduledCheckReceiver, so both post and cancel the same single notification
     * slot.
     */
    public static final int ID_NOTIFICATION = 0;

    /**
     * Cleared once removal is requested and set again if it fails; with mIsExiting it stops
     * onPause from posting the notification again.
     */
    private boolean mRemoveNotStarted = true;

    /**
     * Set only by exit, just before finish, so the pause that follows finishing does not post the
     * notification.
     */
    private boolean mIsExiting = false;

    /** The question dialog, once shown; it stays on screen while the activity is paused. */
    private AlertDialog mDialog = null;

    /**
     * The account offered for removal; its name fills the dialogs and is the value stored when the
     * user ignores it.
     */
    Account mAccount = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = getIntent().getParcelableExtra("account");
        // Without an account nothing can be asked, so the activity is finished.
        if (mAccount == null) {
            finish();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove dialog title bar.
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume clears the notification; the question is shown on the first resume only,
        // as it stays on screen across a pause.
        cancelNotification();
        if (mDialog == null) {
            showDuplicateAccountDialog();
        }
    }

    private void cancelNotification() {
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.cancel(ID_NOTIFICATION);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mIsExiting && mRemoveNotStarted) {
            addNotification();
        }
    }

    private void addNotification() {
        NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = android.R.drawable.ic_dialog_alert;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, getString(R.string.notification_title), when);

        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.notification_title);
        CharSequence contentText = getString(R.string.notification_content);

        // The notification reopens this activity for the same account. CLEAR_TOP clears any
        // activities above an existing instance, and FLAG_UPDATE_CURRENT replaces the extras of a
        // pending intent already made with request code 0.
        Intent notificationIntent = new Intent(getApplicationContext(), DuplicateAccountCheckActivity.class);
        notificationIntent.putExtra("account", mAccount);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Keep the notification as ongoing so it cannot be cleared by the user.
        notification.flags += Notification.FLAG_ONGOING_EVENT;

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        notifMgr.notify(ID_NOTIFICATION, notification);
    }

    /**
     * Removal is asynchronous: the request returns at once and the callback reports the result
     * later.
     */
    private void removeAccount() {

        AccountManager accountManager = AccountManager.get(this);

        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {

            @Override
            public void run(final AccountManagerFuture<Boolean> future) {
                // Starts as failed so that any of the three exceptions, as well as a false result,
                // counts as failure.
                boolean fail = true;
                try {
                    fail = !future.getResult();
                } catch (OperationCanceledException e) {
                    // Do nothing
                } catch (IOException e) {
                    // Do nothing
                } catch (AuthenticatorException e) {
                    // Do nothing
                }

                if (fail) {
                    Log.e(TAG, "TODO: remove account failed");
                    // The question is unanswered again: ask it anew.
                    mRemoveNotStarted = true;
                    showDuplicateAccountDialog();
                } else {
                    showAccountRemovedDialog();
                }
            }
        };

        accountManager.removeAccount(mAccount, callback, null);

        // Cleared right after the request so that a pause while removal is running posts no
        // notification.
        mRemoveNotStarted = false;
    }

    private void showDuplicateAccountDialog() {

        // The format string takes the account name as its argument, and the result is parsed as
        // HTML for the message.
        String text = String.format(getResources().getString(R.string.da_dialog_content), mAccount.name);
        CharSequence displayText = Html.fromHtml(text);

        // Not cancelable, so the dialog closes only through Yes or No; it is kept in mDialog so
        // onResume does not build another.
        mDialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.da_dialog_title)
        .setMessage(displayText)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                removeAccount();
            }
        })
        .setCancelable(false)
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores the name before exiting so the next check skips this account.
                storeIgnoredAccount();
                exit();
            }
        })
        .create();

        mDialog.show();
    }

    private void showAccountRemovedDialog() {

        String text = String.format(getResources().getString(R.string.ar_dialog_content), mAccount.name);
        CharSequence displayText = Html.fromHtml(text);

        // Pressing OK and cancelling both lead to exit.
        AlertDialog dlg = new AlertDialog.Builder(this)
        .setTitle(R.string.ar_dialog_title)
        .setMessage(displayText)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                exit();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                exit();
            }
        })
        .create();

        dlg.show();
    }

    /**
     * mIsExiting must be set before finish, because finishing triggers onPause, which would
     * otherwise post the notification again.
     */
    private void exit() {
        mIsExiting = true;
        cancelNotification();
        finish();
    }

    /**
     * Appends the account name to the '|'-separated list in the shared preferences. With "a@x"
     * stored and the name "b@y", the result is "a@x|b@y"; with nothing stored it is "b@y". A name
     * already present is appended again.
     */
    void storeIgnoredAccount() {
        SharedPreferences historyAccounts = getSharedPreferences(ScheduledCheckReceiver.PREFS_NAME, Context.MODE_PRIVATE);

        String strEmails = historyAccounts.getString(ScheduledCheckReceiver.KEY_IGNORED_EMAIL, "");

        String newEmails = "";

        if (strEmails != null && strEmails.length() > 0) {
            newEmails = strEmails + '|' + mAccount.name;
        } else {
            newEmails = mAccount.name;
        }

        SharedPreferences.Editor editor = historyAccounts.edit();
        editor.putString(ScheduledCheckReceiver.KEY_IGNORED_EMAIL, newEmails);
        editor.commit();
    }
}
