/*
 * Base for mail screens that turns access errors into user flows. When the server denies account
 * access, it either starts adding an account (when there is no login) or clears the stored
 * password and asks AccountManager to update credentials. It then reports the outcome to the
 * stored AccessCallBack and finishes the activity on failure. When a folder is denied, it shows a
 * single folder password dialog and keeps that dialog's callback until the dialog reports
 * completion. It also handles push-notification intents, resets folder logins when the lifecycle
 * handler reports the app in the background, and offers fragment transaction helpers and message
 * opening.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.my.mail.R;

import java.sql.SQLException;

import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.cmd.StatusSyncCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.syncadapter.AccountAuthCallback;
import ru.pelraro.util.gcm.ShowNotificationTask;

@Log.LogConfig(level = Log.Level.D, tag = "BaseMailAppActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements MailBoxManager.FolderCallback,
        AccessibilityErrorDelegate, FolderAccessHost {
    private static final Log LOG = Log.getLog(BaseMailActivity.class);
    /**
     * Tag used both to show the folder password dialog and to find it again in onStop.
     */
    public static String FOLDER_PASSWORD_TAG = "FolderPassword";
    /**
     * Set by onAuthAccessDenied and told the outcome by the grant and cancel methods of both the
     * credential-update and add-account paths.
     */
    AccessCallBack accessCallBack;
    /**
     * Request code of the add-account activity; onActivityResult reacts to this code only.
     */
    private static final int ACCOUNT_AUTH_REQUEST = 533;
    private CommonDataManager dataManager;
    private SimpleAccessor accessor;
    /**
     * Callback handed to the folder password dialog through getAccessCallBack; cleared in
     * onFolderPasswordFinished.
     */
    private AccessCallBack pendingAccessCallBack;
    /**
     * Blocks a second credential update while one is running; only a successful grant clears it,
     * while the cancel paths finish the activity instead.
     */
    private boolean authInProgress = false;
    /**
     * True from the moment the folder password dialog is shown until onFolderPasswordFinished.
     */
    private boolean dialogShown = false;

    final AccountManagerCallback<Bundle> accountUpdateCallback = new AccountManagerCallback<Bundle>() {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Success grants access, while both cancel and error cancel it and finish the
            // activity.
            new AccountAuthCallback(future) {

                @Override
                public void onSuccess(String login) {
                    grantAccess();
                }

                @Override
                public void onCancel() {
                    cancelAccess();
                }

                @Override
                public void onError() {
                    cancelAccess();
                }
            };
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        accessor = new SimpleAccessor(this, dataManager);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // A push intent that launched the activity is reported to ShowNotificationTask as
        // received; handlePushIntent later reports it as handled.
        if (isPushIntent(getIntent())) {
            ShowNotificationTask.onPushIntentReceived(this);
        }
    }

    public SimpleAccessor getAccessor() {
        return accessor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOrientation();
        ((MailApplication) getApplication()).getLifecycleHandler().onActivityResumed(this);
    }

    protected void handlePushIntent(Intent intent) {
        if (isPushIntent(intent)) {
            ShowNotificationTask.onPushIntentHandled(this);

            // The header info names the account and folder of the pushed message, and the data
            // manager's current account and folder are set from it.
            MailViewFragment.HeaderInfo headerInfo = (MailViewFragment.HeaderInfo) intent.getSerializableExtra(
                    "extra_mail_header_info");
            MailboxProfile account = dataManager.getAccount(headerInfo.getAccountName());
            dataManager.setAccount(account);
            dataManager.setFolderId(headerInfo.getFolderId());
        }
    }

    protected boolean isPushIntent(Intent intent) {
        // A null intent is not a push; otherwise the action must equal one of two action strings
        // from resources.
        return intent != null && (getString(R.string.action_show_push_message_in_folder)
                .equals(intent.getAction())
                || getString(R.string.action_show_push_message).equals(intent.getAction()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Folder logins are reset only if the lifecycle handler reports the app in the background.
        if (((MailApplication) getApplication()).getLifecycleHandler().isInBackground()) {
            restoreFolderLogins();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MailApplication) getApplication()).getLifecycleHandler().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MailApplication) getApplication()).getLifecycleHandler().onActivityStopped();
        // The dialog is dismissed allowing state loss because onStop may run after state has been
        // saved; dialogShown stays true until onFolderPasswordFinished.
        if (dialogShown) {
            DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
                    FOLDER_PASSWORD_TAG);
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
        // Folder logins are reset only when the app is in the background and this activity is
        // finishing.
        if (((MailApplication) getApplication()).getLifecycleHandler().isInBackground() && isFinishing()) {
            restoreFolderLogins();
        }
    }

    @Override
    public void onFolderPasswordFinished() {
        dialogShown = false;
        pendingAccessCallBack = null;
    }

    /**
     * If a folder login happened, the logins are cleared and a status sync for the same mailbox
     * context is submitted as an authorized request.
     */
    private void restoreFolderLogins() {
        MailboxContext mailboxContext = dataManager.getMailboxContext();
        if (mailboxContext.wasFolderLogin()) {
            dataManager.getMailboxContext().clearFolderLogins();
            dataManager.submitRequest(
                    AuthorizedServerRequest.createRequest(getApplicationContext(), null, mailboxContext, new StatusSyncCommand(getApplicationContext(), null, mailboxContext)),
                    1, null);
        }
    }

    @Override
    public void finish() {
        if (dialogShown) {
            onFolderPasswordFinished();
        }
        // Zero animation resources turn off the closing transition.
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Adds without a back stack entry, so Back does not undo it.
     */
    protected void addFragment(final int contentId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(contentId, fragment);
        transaction.commit();
    }

    /**
     * The replace is put on the back stack, so Back restores the previous fragment.
     */
    protected void replaceFragment(int contentId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(contentId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The hidden fragment stays attached, and Back undoes both the hide and the add together.
     */
    protected void hideAndAddFragment(final int contentId, Fragment hide, Fragment add) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.hide(hide);
        transaction.add(contentId, add);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Notifies cancellation and closes the activity; authInProgress is left set.
     */
    private void cancelAccess() {
        if (accessCallBack != null) {
            accessCallBack.onCancelled();
        }
        finish();
    }

    private void grantAccess() {
        authInProgress = false;
        if (accessCallBack != null) {
            accessCallBack.onAccessed();
        }
    }

    /**
     * Handles a denied login by clearing its stored password and asking AccountManager to update
     * the credentials, passing the current profile's type in the options. With a null handler,
     * AccountManager runs accountUpdateCallback on the main thread. Repeated calls while
     * authInProgress is set do nothing.
     */
    @Override
    public void onValue(String login) { //auth (on refresh of password)
        if (!authInProgress) {
            authInProgress = true;
            clearStoredPassword(login);
            final Account account = new Account(login, "com.my.mail");
            AccountManager manager = AccountManager.get(this);
            Bundle updateOptions = new Bundle();
            updateOptions.putString("mailru_accountType", getDataManager().getMailboxContext().getProfile().getType().toString());
            manager.updateCredentials(account, "ru.pelraro", updateOptions, this, accountUpdateCallback, null);


        }
    }

    /**
     * A null login changes nothing. Otherwise the in-memory profile password is cleared if a
     * profile is present, and an async update sets the password column to null on the row whose
     * _id is the login. A SQLException while building that update is printed and the database is
     * left as is.
     */
    private void clearStoredPassword(String login) {
        if (login != null) {
            if (getDataManager().getMailboxContext().getProfile() != null) {
                getDataManager().getMailboxContext().getProfile().setPassword(null);
            }
            AsyncDbHandler handler = new AsyncDbHandler();
            Dao accountDao = MailContentProvider.getAccountDao(this);
            try {
                UpdateBuilder builder = accountDao.updateBuilder();
                builder.updateColumnValue("password", null);
                builder.where().eq("_id", login);
                handler.startUpdate(accountDao, builder, 0, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including backing out, cancels access and finishes.
        if (requestCode == ACCOUNT_AUTH_REQUEST) {
            if (resultCode != RESULT_OK) {
                cancelAccessOnResult();
            } else {
                grantAccessOnResult();
            }
        }
    }

    private void grantAccessOnResult() {
        authInProgress = false;
        if (accessCallBack != null) {
            accessCallBack.onAccessed();
        }
    }

    private void cancelAccessOnResult() {
        if (accessCallBack != null) {
            accessCallBack.onCancelled();
        }
        finish();
    }

    /**
     * Saves the callback for the outcome. A null or empty login starts the add-account flow, whose
     * callback runs on the main looper and launches the returned intent for ACCOUNT_AUTH_REQUEST;
     * if getting or starting that intent throws, access is cancelled. Any other login goes through
     * onValue.
     */
    @Override
    public void onAuthAccessDenied(String login, AccessCallBack accessCallBack) {
        this.accessCallBack = accessCallBack;
        if (TextUtils.isEmpty(login)) {
            AccountManager.get(this).addAccount("com.my.mail",
                    "ru.pelraro", null, null, null, new AccountManagerCallback<Bundle>() {

                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                final Intent intent = (Intent) future.getResult()
                                        .get(AccountManager.KEY_INTENT);
                                startActivityForResult(intent, ACCOUNT_AUTH_REQUEST);
                            } catch (Exception e) {
                                e.printStackTrace();
                                cancelAccessOnResult();
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
        } else {
            onValue(login);
        }
    }

    /**
     * While the activity is not finishing, the callback is always told of the denial. The password
     * dialog is shown only for a non-null folder and only if none is already showing, so a second
     * denial in the meantime keeps the first pending callback.
     */
    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack) {
        if (!isFinishing()) {
            if (callBack != null) {
                callBack.onAccessDenied();
            }
            if (folder != null && !dialogShown) {
                dialogShown = true;
                pendingAccessCallBack = callBack;
                FolderPasswordDialog.newInstance(folder).showAllowingStateLoss(
                        getSupportFragmentManager(),
                        FOLDER_PASSWORD_TAG);
            }
        }
    }

    @Override
    public AccessCallBack getAccessCallBack() {
        return pendingAccessCallBack;
    }

    /**
     * Drafts open an editor intent built from the message id; any other message opens ReadActivity
     * without animation, carrying header info made from the message.
     */
    public void openMessage(MailMessage message) {
        // drafts open in the editor, other messages in the reader
        startActivity((message.getFolder() == MailBoxFolder.FOLDER_ID_DRAFTS)
                ? new Intent(getString(R.string.action_draft)).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("extra_new_mail_params",
                        new NewMailParameters.MailParametersBuilder()
                                .setMessageId(message.getId()).build())
                : new Intent(this, ReadActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("extra_mail_header_info",
                        new MailViewFragment.MailMessageHeaderInfo(message)
                ));
    }
}
