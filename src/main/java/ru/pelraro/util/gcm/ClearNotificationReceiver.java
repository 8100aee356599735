package ru.pelraro.util.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The new-mail notification was dismissed (its delete intent, action_clear_notification): the
 * pushes it counted are seen, so the next one is shown as the first again.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // ShowNotificationTask owns the count of shown pushes, so the reset happens there.
        ShowNotificationTask.clearNotifications(context);
    }
}
