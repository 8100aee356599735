package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Hands push-settings work to {@link SendSettingsService}.
 */
public final class GcmRegistrar {

    private GcmRegistrar() {
    }

    /**
     * The service sends the settings of every stored account, this one included.
     */
    public static void registerAccount(Context context, MailboxProfile profile) {
        context.startService(new Intent(context, SendSettingsService.class)
                .setAction(SendSettingsService.REGISTER_ACCOUNT));
    }

    public static void unregisterAccount(Context context, MailboxProfile profile) {
        context.startService(new Intent(context, SendSettingsService.class)
                .setAction(SendSettingsService.UNREGISTER_ACCOUNT)
                .putExtra("mailProfile", profile));
    }

    public static void sendSettings(Context context, boolean pushEnabled, ResultReceiver receiver) {
        context.startService(new Intent(context, SendSettingsService.class)
                .setAction(SendSettingsService.SEND_ALL_ACCOUNTS_SETTINGS)
                .putExtra("push_enabled_in_settings", pushEnabled)
                .putExtra("result_receiver", receiver));
    }
}
