package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * The server rejected the account's cookie; {@link SendSettingsService} logs in again and resends
 * the settings.
 */
public class BadCookiePush extends PushMessage {

    private static final long serialVersionUID = 1L;

    public long timeToLive;
    public String deviceId;

    @Override
    public Intent createServiceIntent(Context context) {
        return new Intent(context, SendSettingsService.class)
                .setAction(SendSettingsService.UPDATE_COOKIE_RESEND_SETTINGS)
                .putExtra("pushMessage", this);
    }
}
