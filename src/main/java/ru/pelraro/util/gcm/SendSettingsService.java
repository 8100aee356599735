/*
 * Runs push-subscription work on the IntentService worker thread, one intent at a time, chosen by
 * the intent action. Registering or sending all settings loads every stored profile and sends them
 * in one PushNotificationsCommand. Start, success and failure are reported through an optional
 * ResultReceiver, the SettingsNotifier and a progress flag in default preferences. Unregistering
 * unsubscribes one profile and keeps or drops its cookie in PushSessionStore depending on the
 * outcome. A bad-cookie push invalidates the cookie, then either refreshes the token and resends
 * settings or, after repeated failures, posts a notification whose tap resends through
 * NotificationServiceSendSettings. Command callbacks report back through the shared lastStatus
 * field.
 */
package ru.pelraro.util.gcm;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.PushNotificationsCommand;
import ru.pelraro.mailbox.cmd.server.RefreshExternalTokenCommand;
import ru.pelraro.mailbox.cmd.server.SavePushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.SendPushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.UnsubscribePushCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p />
 */
@Log.LogConfig(level = Log.Level.V, tag = "SendSettingsService")
public class SendSettingsService extends IntentService {

    /**
     * Extra carrying the login from the resend notification to NotificationServiceSendSettings.
     */
    public static final String EXTRA_LOGIN = "extra_login";

    /**
     * Intent actions dispatched in onHandleIntent; an intent with any other action does nothing.
     */
    public static final String REGISTER_ACCOUNT = "register_account";
    public static final String UNREGISTER_ACCOUNT = "unregister_account";
    public static final String SEND_ALL_ACCOUNTS_SETTINGS = "send_all_accounts_settings";
    public static final String UPDATE_COOKIE_RESEND_SETTINGS = "update_cookie_resend_settings";

    /**
     * Preference file and keys for the bad-cookie counter kept by isRetryLimitReached.
     */
    public static final String SEND_SETTINGS_PREFS = "send_settings";
    public static final String USER_DATA = "user_data";
    public static final String LAST_TIME_OF_BAD_REQUEST = "last_time_of_bad_request";
    public static final String NUMBER_OF_BAD_REQUEST = "number_of_bad_request";

    /**
     * Fixed request code, so every resend notification reuses one PendingIntent slot.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 101;
    /**
     * The what code of the message that carries a login from the worker thread to handler.
     */
    public static final int MSG_LOGIN = 100;
    public static final int RETRY_DELAY_MS = 1000;
    /**
     * Bad-cookie pushes less than 50 s apart count as repeats; the third repeat in a row reaches
     * BAD_REQUEST_LIMIT.
     */
    public static final long BAD_REQUEST_WINDOW_MS = 50000;
    public static final long BAD_REQUEST_LIMIT = 3;

    private static final Log log = Log.getLog(SendSettingsService.class);

    private AsyncDbHandler dbHandler;
    private Dao<MailboxProfile, String> accountDao;
    private SettingsNotifier notifier;

    /**
     * Written by command onDone callbacks and read right after execute() returns; it holds the
     * status of the last command that reported one, and is null before any.
     */
    ServerRequest.Status lastStatus;

    /**
     * Bound to the looper of the thread that creates the service, the main thread for Android
     * services, so showNotification runs there and not on the worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOGIN) {
                String login = msg.obj.toString();
                showNotification(login);
            }
        }
    };

    public SendSettingsService() {
        super("SendSettingsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHandler = new AsyncDbHandler();
        accountDao = MailContentProvider.getAccountDao(this);
        notifier = new SettingsNotifier(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals(REGISTER_ACCOUNT)) {
            // Registration reuses the full send with no ResultReceiver, so only the notifier and
            // the preference flag report progress.
            sendAllSettings(BaseSettingsActivity.isPushEnabled(this), null);
        } else if (action.equals(UNREGISTER_ACCOUNT)) {
            MailboxProfile mailboxProfile = (MailboxProfile) intent
                    .getSerializableExtra("mailProfile");
            unregisterAccount(mailboxProfile);
        } else if (action.equals(SEND_ALL_ACCOUNTS_SETTINGS)) {
            // Defaults to true when the caller omits the flag; the receiver may be absent, in
            // which case notifyReceiver skips it.
            boolean needUpdate = intent.getBooleanExtra(
                    "push_enabled_in_settings", true);
            ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
            sendAllSettings(needUpdate, receiver);
        } else if (action.equals(UPDATE_COOKIE_RESEND_SETTINGS)) {
            BadCookiePush pushMessage = (BadCookiePush) intent.getSerializableExtra("pushMessage");
            CommonDataManager dataManager = ((MailApplication) getApplicationContext())
                    .getDataManager();
            // For an unknown login the push is dropped without touching AccountManager or the
            // counter.
            MailboxProfile accountByLogin = dataManager.getAccount(pushMessage.login);
            if (accountByLogin == null) {
                return;
            }
            // drop the stale cookie from AccountManager
            AccountManager accountManager = AccountManager.get(this);
            // Invalidation comes before the limit check, so the cookie is discarded even when no
            // resend follows.
            accountManager.invalidateAuthToken("com.my.mail", accountByLogin
                    .getActiveSession().getCookieValue());

            // Over the limit, the user is asked through a notification instead of another
            // immediate resend.
            if (isRetryLimitReached(accountByLogin.getLogin())) {
                postLoginMessage(accountByLogin.getLogin());
            } else {
                resendSettings(this, accountByLogin);
            }
        }
    }

    /**
     * Static so the nested NotificationServiceSendSettings can call it too; settings are sent only
     * after the token refresh command finishes, from its onDone.
     */
    private static void resendSettings(Context context, MailboxProfile accountByLogin) {
        new RefreshExternalTokenCommand(null, context, accountByLogin) {
            @Override
            protected void onDone() {
                GcmRegistrar.sendSettings(getContext(), true, null);
            }
        }.execute();
    }

    private void postLoginMessage(String login) {
        // Going through handler moves the notification off the worker thread.
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        msg.obj = login;
        handler.sendMessage(msg);
    }

    private void showNotification(String login) {
        // FLAG_UPDATE_CURRENT with request code 101 makes a second notification replace the extra
        // in the existing PendingIntent: if login a and then login b hit the limit, a tap resends
        // for b only.
        Intent intent = new Intent(getApplicationContext(), NotificationServiceSendSettings.class);
        intent.putExtra(EXTRA_LOGIN, login);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                NOTIFICATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notifier.showResendNotification(pendingIntent);

    }

    /**
     * Counts bad-cookie pushes in one JSON record under USER_DATA, timed with
     * SystemClock.elapsedRealtime. Trace at elapsed 100 s, 120 s, 140 s and 160 s: the first gap
     * exceeds 50 s, so the count resets to 0; counts 1 and 2 are saved next, and at 160 s the
     * count reaches 3 and true is returned without saving. A later call within 50 s of 140 s
     * reaches 3 again, so the limit holds until a gap longer than the window.
     */
    private boolean isRetryLimitReached(String login) {
        boolean result = false;
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(SEND_SETTINGS_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long lastTimeOfBadRequest = 0;
        int numberOfBadRequest = 0;
        String string = prefs.getString(USER_DATA, null);
        try {
            // With no record yet, lastTimeOfBadRequest stays 0, so the first gap is the whole
            // uptime since boot.
            if (string != null) {
                JSONObject jsonObject = new JSONObject(string);
                lastTimeOfBadRequest = jsonObject.getLong(LAST_TIME_OF_BAD_REQUEST);
                numberOfBadRequest = jsonObject.getInt(NUMBER_OF_BAD_REQUEST);
            }
            JSONObject jsonObject = new JSONObject();
            long currentTime = SystemClock.elapsedRealtime();

            // elapsedRealtime restarts at boot, so a time saved before a reboot gives a negative
            // gap, which falls inside the window.
            if ((currentTime - lastTimeOfBadRequest) <= BAD_REQUEST_WINDOW_MS) {
                numberOfBadRequest++;
                if (numberOfBadRequest >= BAD_REQUEST_LIMIT) {
                    // Returns before the editor commits, so the stored record keeps the previous
                    // time and count.
                    return true;
                }
            } else {
                numberOfBadRequest = 0;
            }

            jsonObject.put(LAST_TIME_OF_BAD_REQUEST, currentTime);
            jsonObject.put(NUMBER_OF_BAD_REQUEST, numberOfBadRequest);
            editor.putString(USER_DATA, jsonObject.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends one account's push settings with a PushProfiles built from every stored profile, the
     * push switch and the current registration id. On OK, the onDone callback saves the settings
     * with SavePushSettingsCommand. Success is judged from lastStatus after execute() returns, and
     * any caught exception yields false.
     */
    private boolean sendAccountSettings(MailboxProfile account, boolean needUpdate) {
        boolean result = false;
        try {
            List<MailboxProfile> profiles = dbHandler.queryBlocking(accountDao,
                    accountDao.queryBuilder());

            boolean pushEnabled = BaseSettingsActivity.isPushEnabled(this);
            String registrationId = GCMUtil.getRegistrationId(this);
            PushProfiles pushProfiles = new PushProfiles(this, pushEnabled, registrationId, profiles);

            AuthorizedServerRequest.createRequest(this, null, new BaseMailboxContext(account),
                    new SendPushSettingsCommand(this, account, pushProfiles) {
                        @Override
                        protected void onDone() {
                            lastStatus = getStatus();
                            if (lastStatus.equals(ServerRequest.Status.OK)) {
                                new SavePushSettingsCommand(getContext(), getApiHandler(),
                                        getRequestMailboxContext()).execute();
                            }
                        }
                    }).execute();

            // A null lastStatus is not an error status, so it counts as success here.
            if (!isErrorStatus(lastStatus)) {
                result = true;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unsubscribes one profile. On an error status its cookie is kept in PushSessionStore, which
     * ShowNotificationTask.restoreAccountSession reads to unsubscribe again when a push later
     * arrives for that login; otherwise the stored cookie is removed.
     */
    private boolean unregisterAccount(MailboxProfile mailboxProfile) {
        boolean result = false;
        UnsubscribePushCommand unsubsribePushCommand = new UnsubscribePushCommand(this,
                mailboxProfile) {
            @Override
            protected void onDone() {
                lastStatus = getStatus();
            }
        };
        unsubsribePushCommand.execute();

        // A null lastStatus takes the success branch, since isErrorStatus treats it as no error.
        if (isErrorStatus(lastStatus)) {
            String login = mailboxProfile.getLogin();
            String cookie = mailboxProfile.getActiveSession().getCookieValue();
            PushSessionStore.saveCookie(getApplicationContext(), login, cookie);
            result = false;
        } else {
            PushSessionStore.removeCookie(getApplicationContext(), mailboxProfile.getLogin());
            result = true;
        }

        return result;
    }

    /**
     * Only these two statuses count as failure; OK, null and any other value do not.
     */
    private static boolean isErrorStatus(ServerRequest.Status status) {
        return status == ServerRequest.Status.ERROR || status == ServerRequest.Status.ERROR_CONNECTION_TIMEOUT;
    }

    /**
     * Loads every stored profile and sends them all in one PushNotificationsCommand under the
     * first profile's mailbox context. The finally block always reports an outcome: an empty
     * profile list or any caught exception leaves result false and reports failure.
     */
    private void sendAllSettings(boolean needUpdate, ResultReceiver receiver) {
        boolean result = false;
        try {
            QueryBuilder<MailboxProfile, String> queryBuilder = accountDao.queryBuilder();
            List<MailboxProfile> profiles = dbHandler.queryBlocking(accountDao, queryBuilder);
            // Runs after the query, so when the query throws, the failure report in finally goes
            // out with no start report before it.
            startSending(receiver);

            if (profiles.size() > 0) {
                MailboxProfile mailboxProfile = profiles.get(0);
                BaseMailboxContext mailboxContext = new BaseMailboxContext(mailboxProfile);
                PushNotificationsCommand command = new PushNotificationsCommand(
                        getApplicationContext(), null, mailboxContext, profiles);
                command.execute();
                // The status comes from the command itself, not from an onDone callback.
                lastStatus = command.getResultStatus();
                result = !isErrorStatus(lastStatus);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (result) {
                onSendSuccess(receiver);
            } else {
                onSendFailed(receiver);
            }
        }
    }

    /**
     * Result codes sent to the receiver are 111 on start, 122 on success and 133 on failure;
     * send_settings_inprogress is true between start and either outcome.
     */
    private void startSending(ResultReceiver receiver) {
        notifyReceiver(receiver, 111);
        notifier.onSendStarted();
        setSendInProgress(true);
    }

    private void onSendFailed(ResultReceiver receiver) {
        // Failure also stores state_need_restored as true in the default preferences.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        sharedPreferences.edit().putBoolean("state_need_restored", true)
                .commit();
        notifyReceiver(receiver, 133);
        notifier.onSendFailed();
        setSendInProgress(false);
    }

    private void onSendSuccess(ResultReceiver receiver) {
        notifyReceiver(receiver, 122);
        notifier.onSendSucceeded();
        setSendInProgress(false);
    }

    private void notifyReceiver(ResultReceiver receiver, int resultCode) {
        if (receiver != null) {
            receiver.send(resultCode, null);
        }
    }

    private void setSendInProgress(boolean isSent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("send_settings_inprogress", isSent);
        // commit() writes synchronously on the calling thread, so the flag is saved before the
        // next step runs.
        editor.commit();
    }

    /**
     * Started by the resend notification's PendingIntent. It looks up the login from EXTRA_LOGIN
     * and, if the account still exists, refreshes the token and resends without going through the
     * retry counter.
     */
    public static class NotificationServiceSendSettings extends IntentService {

        public NotificationServiceSendSettings() {
            super("NotificationServiceSendSettings");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String login = intent.getStringExtra(EXTRA_LOGIN);
            CommonDataManager dataManager = ((MailApplication) getApplicationContext())
                    .getDataManager();
            MailboxProfile accountByLogin = dataManager.getAccount(login);
            if (accountByLogin != null) {
                resendSettings(this, accountByLogin);
            }
        }
    }
}
