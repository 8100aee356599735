package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * The unread count changed; {@link PushProcessor} has already set the badge, so no service runs.
 */
public class CountPush extends PushMessage {

    private static final long serialVersionUID = 1L;

    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public Intent createServiceIntent(Context context) {
        // Null tells GCMIntentService to start nothing, since the badge is already set.
        return null;
    }
}
