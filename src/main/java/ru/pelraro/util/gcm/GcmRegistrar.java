package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Hands push-settings work to SendSettingsService, by name: logging out and the push types reach
 * it through here without depending on what the service depends on.
 */
public final class GcmRegistrar {

    /**
     * Named by string, so this class has no compile-time link to the service.
     */
    static final String SERVICE = "ru.pelraro.util.gcm.SendSettingsService";

    private GcmRegistrar() {
    }

    /**
     * The service sends the settings of every stored account, this one included.
     */
    public static void registerAccount(Context context, MailboxProfile profile) {
        context.startService(new Intent("register_account").setClassName(context, SERVICE));
    }

    public static void unregisterAccount(Context context, MailboxProfile profile) {
        context.startService(new Intent("unregister_account").setClassName(context, SERVICE)
                .putExtra("mailProfile", profile));
    }

    public static void sendSettings(Context context, boolean pushEnabled, ResultReceiver receiver) {
        // receiver gets the outcome of the send. pushEnabled is the switch as the user set it.
        context.startService(new Intent("send_all_accounts_settings").setClassName(context, SERVICE)
                .putExtra("push_enabled_in_settings", pushEnabled)
                .putExtra("result_receiver", receiver));
    }
}
