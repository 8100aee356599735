// Stand-in for the GCM client library's GCMBaseIntentService (push service): keeps the registration id it is handed and calls the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Context context, Intent intent);

    /** A registration error. */
    protected abstract void onError(Context context, String errorId);

    /** The app was registered with the given id. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The app was unregistered; the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            // Unlike GCM, a registration error extra is never read here, so onError is never
            // called.
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            }
        }
    }
}
