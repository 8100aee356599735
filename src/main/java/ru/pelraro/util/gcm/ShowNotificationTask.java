/*
 * Turns new-mail pushes into one status-bar notification, working on its own IntentService worker
 * thread. For a known account it applies the quiet-hours, hide-sender and hide-text settings,
 * counts pushes in default preferences, and posts under the fixed id 4 so each push replaces the
 * last. For an unknown login it uses a cookie saved in PushSessionStore to unsubscribe that login.
 * The push counter, kept by static synchronized methods, picks between single-message and
 * multi-message forms and is reset when the notification is cleared or a push screen opens. A
 * static flag and timer let only the first notification in each 5 second window play sound and
 * vibrate.
 */
package ru.pelraro.util.gcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDrawables;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ShowNotificationTask")
public class ShowNotificationTask extends IntentService {

    /**
     * Intent extra keys shared with the screens opened from the notification; EXTRA_PUSH_MESSAGE
     * carries the NewMailPush into onHandleIntent.
     */
    public static final String EXTRA_PUSH_MESSAGE = "pushMessage";
    public static final String EXTRA_PUSH_COUNT = "pushCount";
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_PUSH_FOLDER_ID = "extraPushFolderId";

    private static final String KEY_TOTAL_MESSAGES = "totalMessages";

    /**
     * One id for every new-mail notification, so notify() replaces the previous one and
     * clearNotifications cancels it.
     */
    public static final int NOTIFICATION_ID = 4;
    private static final Log log = Log.getLog(ShowNotificationTask.class);
    /**
     * Static so the cooldown spans every service instance; true means the next notification may
     * alert.
     */
    private static final AtomicBoolean cooldownReady = new AtomicBoolean(true);
    /**
     * A java.util.Timer runs its tasks on its own background thread; only ResetCooldownTask is
     * scheduled on it here.
     */
    private static final Timer cooldownTimer = new Timer();

    private AsyncDbHandler dbHandler;
    private Dao<MailboxProfile, String> accountDao;
    private Dao<MailBoxFolder, Integer> folderDao;
    /**
     * Set by notifyNewMail and read by loadSenderAvatar during the same build, so it must be
     * written before buildNotification runs.
     */
    private boolean lockedFolder;

    public ShowNotificationTask() {
        super("ShowNotificationTask");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHandler = new AsyncDbHandler();
        accountDao = MailContentProvider.getAccountDao(this);
        folderDao = MailContentProvider.getFoldersDao(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The counter is incremented before building, so buildNotification normally sees at least 1,
     * and the first push since a reset shows the single-message form.
     */
    void showPush(NewMailPush pushMessage, MailboxProfile profile) {
        incrementTotalMessages(this);
        notifyNewMail(pushMessage);
    }

    /**
     * Compares only time of day: start and finish are moved onto the date of time, keeping their
     * hours and minutes. If finish falls before start, the range wraps past midnight: with start
     * 22:00 and finish 07:00, 23:00 and 03:00 return true and 12:00 returns false, and both ends
     * count as inside. Otherwise both ends are excluded, so a 09:00 to 17:00 range rejects exactly
     * 09:00.
     */
    public static boolean isTimeInRange(long start, long finish, long time) {
        Calendar startTime = new GregorianCalendar();
        startTime.setTimeInMillis(start);
        Calendar finishTime = new GregorianCalendar();
        finishTime.setTimeInMillis(finish);

        Calendar currentTime = new GregorianCalendar();
        currentTime.setTimeInMillis(time);

        // set(year, month, day) leaves hour, minute, second and millisecond untouched.
        startTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                currentTime.get(Calendar.DAY_OF_MONTH));
        finishTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                currentTime.get(Calendar.DAY_OF_MONTH));

        if (finishTime.before(startTime)) {
            if (currentTime.after(finishTime) && currentTime.before(startTime)) {
                return false;
            } else {
                return true;
            }
        } else {
            return currentTime.after(startTime) && currentTime.before(finishTime);
        }

    }

    private boolean shouldNotify(MailboxProfile account) {
        // The all-day setting skips the time check; otherwise the window comes from the stored
        // start and end times, checked against the current wall-clock time.
        if (BaseSettingsActivity.isNotifyAllDay(this)) {
            return true;
        } else {
            return isTimeInRange(BaseSettingsActivity.getNotifyStartTime(this),
                    BaseSettingsActivity.getNotifyEndTime(this), System.currentTimeMillis());
        }
    }

    boolean isPushSettingsFailed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("send_push_settings_fail", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NewMailPush pushMessage = (NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);

        if (pushMessage != null) {
            // Looks up the login as the account table's _id; a query failure also returns null and
            // is handled as an unknown account.
            MailboxProfile account = findAccount(pushMessage.login);

            if (account == null) {
                // For a login unknown locally there is no notification, only a cookie-based
                // unsubscribe if a cookie was saved.
                restoreAccountSession(pushMessage.login);
            } else {
                if (shouldNotify(account)) {
                    // Accounts with an empty password, or push switched off, get no notification,
                    // but the settings check below still runs.
                    if (!account.isEmptyPassword() && BaseSettingsActivity.isPushEnabled(this)) {
                        showPush(pushMessage, account);
                    }
                }

                // Settings are resent when the last send failed or when push is off; the second
                // argument passes the current switch state.
                if (isPushSettingsFailed() || !BaseSettingsActivity.isPushEnabled(this)) {
                    GcmRegistrar.sendSettings(this, BaseSettingsActivity.isPushEnabled(this), null);
                }
            }
        }
    }

    /**
     * Builds a temporary profile with an empty password and the saved cookie as its session, only
     * to pass it to GcmRegistrar.unregisterAccount; nothing happens when no cookie was saved for
     * the login.
     */
    private void restoreAccountSession(String email) {
        String cookie = PushSessionStore.getCookie(getApplicationContext(), email);
        if (cookie != null) {
            MailboxProfile account = new MailboxProfile(email, "");
            account.setActiveSession(new Session(account, cookie));

            GcmRegistrar.unregisterAccount(getApplicationContext(), account);
        }
    }

    private MailboxProfile findAccount(String email) {
        MailboxProfile profile = null;
        try {
            QueryBuilder<MailboxProfile, String> qb = accountDao.queryBuilder();
            qb.where().eq("_id", email);
            List<MailboxProfile> list = dbHandler.queryBlocking(accountDao, qb);
            if (list.size() > 0) {
                profile = list.get(0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Matches both the folder id and the owning account; returns null on no match or on any caught
     * query failure.
     */
    private MailBoxFolder findFolder(String email, long folderId) {
        MailBoxFolder folder = null;
        try {
            QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
            queryBuilder.where().eq("_id", folderId).and().eq("account", email);
            List<MailBoxFolder> list = dbHandler.queryBlocking(folderDao, queryBuilder);
            if (list.size() > 0) {
                folder = list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return folder;
    }

    private void notifyNewMail(NewMailPush pushMessage) {
        NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        String title = null;
        String message = null;
        lockedFolder = false;
        MailBoxFolder folder = findFolder(pushMessage.login, pushMessage.folderId);
        if (folder == null) {
            // A folder missing locally triggers a header refresh for that folder id, and the
            // notification still shows sender and subject.
            refreshHeaders(pushMessage.folderId);
        } else {
            int accessType = folder.getAccessType();
            // A nonzero access type marks a locked folder: the text names only the folder, and
            // lockedFolder turns the avatar into a placeholder.
            if (accessType != 0) {
                lockedFolder = true;
                title = getString(R.string.push_lockf_title);
                message = getString(R.string.push_lockf_mess, folder.getName(this));
            }
        }

        // Reached both for unlocked folders and for folders missing locally.
        if (title == null && message == null) {
            title = pushMessage.from;
            message = pushMessage.subject;

            // Hiding the sender takes precedence over the empty-sender wording; hiding the text
            // does not depend on either.
            if (BaseSettingsActivity.isHideSender(this)) {
                title = getString(R.string.push_private_sender);
            } else if (pushMessage.from.trim().length() == 0) {
                title = getString(R.string.from_is_empty);
            }

            if (BaseSettingsActivity.isHideText(this)) {
                message = getString(R.string.push_private_text);
            }

        }
        manager.notify(NOTIFICATION_ID, buildNotification(title, message, pushMessage));
    }

    private void refreshHeaders(long folderId) {
        DataManager manager = ((MailApplication) getApplicationContext()).getDataManager();
        try {
            manager.refreshMailHeaders(null, folderId);
        } catch (AccessibilityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three counter methods synchronize on the class, so within this process an increment
     * cannot interleave with a read or a reset.
     */
    public static synchronized int getTotalMessages(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(KEY_TOTAL_MESSAGES, 0);
    }

    public static synchronized void incrementTotalMessages(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int totalMsgs = sharedPreferences.getInt(KEY_TOTAL_MESSAGES, 0);
        // commit() writes synchronously before the lock is released.
        sharedPreferences.edit().putInt(KEY_TOTAL_MESSAGES, totalMsgs + 1).commit();
    }

    public static synchronized void resetTotalMessages(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(KEY_TOTAL_MESSAGES, 0).commit();
    }

    /**
     * totalMsgs selects the form. At 1, the tap action opens the single message, with title and
     * text from notifyNewMail and the sender avatar. Above 1, it opens the folder, with the
     * multiple-messages icon, a plural title formatted with totalMsgs and the login as text.
     * setNumber uses the count carried by the push, not totalMsgs.
     */
    private Notification buildNotification(String title, String message, NewMailPush pushMessage) {

        int totalMsgs = ShowNotificationTask.getTotalMessages(this);

        Intent intent = new Intent(
                totalMsgs == 1 ? getString(R.string.action_show_push_message)
                        : getString(R.string.action_show_push_message_in_folder));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ShowNotificationTask.EXTRA_PUSH_COUNT, totalMsgs);
        intent.putExtra(ShowNotificationTask.EXTRA_PUSH_FOLDER_ID, pushMessage.folderId);
        intent.putExtra("extra_mail_header_info",
                new MailViewFragment.PushMessageHeaderInfo(pushMessage));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent, so a tap
        // delivers the extras of the newest push.
        builder.setNumber(pushMessage.count)
                .setLargeIcon(
                        totalMsgs > 1 ? BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_stat_new_message_multiple)
                                : loadSenderAvatar(pushMessage)).setSmallIcon(R.drawable.ic_stat_example2)
                .setAutoCancel(true)
                .setContentTitle(
                        totalMsgs > 1 ? getResources().getQuantityString(
                                R.plurals.stat_messages_title, totalMsgs, totalMsgs) : title)
                .setContentText(totalMsgs > 1 ? pushMessage.login : message)
                .setWhen(pushMessage.timestamp)
                .setContentIntent(
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setDeleteIntent(
                        PendingIntent.getBroadcast(this, 0,
                                new Intent(getString(R.string.action_clear_notification)),
                                PendingIntent.FLAG_CANCEL_CURRENT));

        // Light color and timings are zero here; applyAlerts sets DEFAULT_LIGHTS only on alerting
        // notifications.
        builder.setLights(0, 0, 0);

        // sound and vibration only for the first push of a cooldown cycle,
        // later pushes within the cooldown stay silent
        if (cooldownReady.get()) {
            cooldownReady.compareAndSet(true, false);
            // The timer reopens the flag after 5000 ms, so a push 3 s after an alerting one stays
            // silent and one 6 s after it alerts again.
            cooldownTimer.schedule(new ResetCooldownTask(), 5000l);

            applyAlerts(builder);
        }

        return  builder.build();
    }

    /**
     * Returns a square avatar with the smaller of the large-icon dimensions, padded to the full
     * large-icon size. The placeholder is used when no address parses, the avatar URL is empty or
     * the loader returns null.
     */
    @TargetApi(11)
    private Bitmap loadSenderAvatar(NewMailPush pushMessage) {

        Bitmap bitmap;
        Address senderAddress;
        int defaultHeight = (int) getResources().getDimension(
                android.R.dimen.notification_large_icon_height);
        int defaultWidth = (int) getResources().getDimension(
                android.R.dimen.notification_large_icon_width);

        // For example, a 64 tall and 48 wide icon gives 48, so the avatar is scaled to 48 by 48
        // and then padded.
        int imageSize = Math.min(defaultHeight, defaultWidth);

        // Before Honeycomb, when the sender is hidden, or for a locked folder, the placeholder
        // avatar is always used, so no address is exposed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || lockedFolder
                || BaseSettingsActivity.isHideSender(getApplicationContext())) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_avatar);
        } else {
            Address addresses[] = AddressParser.parse(pushMessage.from);

            if (addresses != null && addresses.length > 0) {
                senderAddress = addresses[0];
                BitmapDrawables loader = ((MailApplication) getApplication()).getImageLoader();
                String url = AvatarUrlCreator.createAvatarUrl(this, senderAddress.getAddress(), senderAddress.getPersonal(),
                        imageSize);

                if (TextUtils.isEmpty(url)) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_avatar);
                } else {
                    bitmap = loader.processBitmap(new ImageRequest(url), imageSize, imageSize,
                            getApplicationContext());

                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_avatar);
                    }
                }

            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_avatar);
            }
        }

        // Every source is scaled, the placeholder included, so all paths end as an imageSize
        // square.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);

        if (defaultHeight != imageSize || defaultWidth != imageSize) {
            result = padBitmap(result, defaultHeight, defaultWidth);
        }

        return result;
    }

    /**
     * Centres source on a transparent ARGB canvas: 48 by 48 into width 48 and height 64 gives left
     * 0 and top 8. Integer division puts an odd leftover pixel on the bottom or right.
     */
    private Bitmap padBitmap(Bitmap source, int height, int width) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);

        int left = (width - source.getWidth()) / 2;
        int top = (height - source.getHeight()) / 2;

        c.drawBitmap(source, left, top, null);

        return result;
    }

    /**
     * The sound comes from a raw resource named by the sound setting. An Android vibration pattern
     * alternates off and on durations: wait 0 ms, buzz 200, pause 50, buzz 500. The empty pattern
     * used when vibration is off gives no vibration.
     */
    private void applyAlerts(NotificationCompat.Builder builder) {
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
                .setSound(
                        Uri.parse("android.resource://" + this.getPackageName() + "/raw/"
                                + BaseSettingsActivity.getSoundName(this)));
        if (BaseSettingsActivity.isVibrateEnabled(this)) {
            builder.setVibrate(new long[] { 0, 200, 50, 500 });
        } else {
            builder.setVibrate(new long[] {});
        }
    }

    /**
     * Cancels the notification and zeroes the counter, so the next push shows the single-message
     * form again.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE));
        manager.cancel(ShowNotificationTask.NOTIFICATION_ID);
        ShowNotificationTask.resetTotalMessages(context);
    }

    /**
     * A screen was opened from the notification: the pushes are seen, so the next one counts as
     * the first again.
     */
    public static void onPushIntentReceived(Activity activity) {
        // Only the counter is reset; the notification stays until clearNotifications cancels it.
        ShowNotificationTask.resetTotalMessages(activity);
    }

    /**
     * The screen has shown what the push pointed at; its notification goes away.
     */
    public static void onPushIntentHandled(Activity activity) {
        clearNotifications(activity);
    }

    /**
     * Runs once on the timer thread 5 s after an alert and sets the flag back, so the next
     * notification may alert.
     */
    private static class ResetCooldownTask extends TimerTask {

        @Override
        public void run() {
            cooldownReady.compareAndSet(false, true);
        }
    }
}
