package ru.pelraro.util.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

/**
 * The status-bar side of {@link SendSettingsService}: the notification that asks the user to
 * resend the push settings after repeated bad-cookie pushes, taken away once a send starts.
 */
public class SettingsNotifier {

    /**
     * A fixed id, so a new resend prompt replaces the old one and cancel finds it.
     */
    static final int NOTIFICATION_ID = 5;

    private final Context mContext;

    public SettingsNotifier(Context context) {
        mContext = context;
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void onSendStarted() {
        // A resend prompt still showing is no longer needed once a send begins.
        getManager().cancel(NOTIFICATION_ID);
    }

    public void onSendSucceeded() {
        getManager().cancel(NOTIFICATION_ID);
    }

    /**
     * The settings screen learns of a failure from the result receiver and the
     * "state_need_restored" flag; nothing is shown here.
     */
    public void onSendFailed() {
    }

    public void showResendNotification(PendingIntent intent) {
        // Auto-cancel removes the prompt when it is tapped. The shared id keeps at most one on
        // screen.
        getManager().notify(NOTIFICATION_ID, new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_example2)
                .setContentTitle(mContext.getString(R.string.push_settings_resend_title))
                .setContentText(mContext.getString(R.string.push_settings_resend_text))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }
}
