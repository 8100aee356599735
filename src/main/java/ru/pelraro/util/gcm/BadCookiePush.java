package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * The server rejected the account's cookie; SendSettingsService logs in again and resends the
 * settings.
 */
public class BadCookiePush extends PushMessage {

    private static final long serialVersionUID = 1L;

    public long timeToLive;
    public String deviceId;

    @Override
    public Intent createServiceIntent(Context context) {
        // The action tells SendSettingsService what to do. The push rides along, serialized, under
        // pushMessage.
        return new Intent("update_cookie_resend_settings").setClassName(context, GcmRegistrar.SERVICE)
                .putExtra("pushMessage", this);
    }
}
