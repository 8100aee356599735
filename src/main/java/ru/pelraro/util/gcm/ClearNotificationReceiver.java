package ru.pelraro.util.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives R.string.action_clear_notification, which the new-mail notification sends when it is
 * dismissed, and starts the push count over.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ShowNotificationTask.clearNotifications(context);
    }
}
