// Stand-in for the GCM client library's GCMRegistrar (push service): keeps the registration id in preferences and hands registration and messages to the app's GCMBaseIntentService through intents; no network.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** Checks that the device can use the push service. */
    public static void checkDevice(Context context) {
        // Only the API level is checked; GCM's checkDevice also requires the Google services
        // framework package.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Checks that the manifest declares the app's push service. */
    public static void checkManifest(Context context) {
        // Only a service is looked for; GCM's checkManifest checks the permissions and broadcast
        // receivers instead.
        if (findService(context) == null) {
            throw new IllegalStateException("No GCMBaseIntentService declared in the manifest of "
                    + context.getPackageName());
        }
    }

    /** The stored registration id, "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Issues a new registration id for the senders and hands it to the app's service. */
    public static void register(Context context, String... senderIds) {
        // The id is made up on the device; in GCM the server issues it, asynchronously.
        String registrationId = UUID.randomUUID() + ":" + android.text.TextUtils.join(",", senderIds);
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    /** Unregisters: the app's service drops the id and hears of it. */
    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, getRegistrationId(context)));
    }

    /** Whether a registration id is stored. */
    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Stand-in only: lets a run push a message (its data as extras) to the app's service, as the push
     * service does for a registered app. Returns whether it was handed on.
     */
    public static boolean deliverMessage(Context context, Bundle data) {
        if (!isRegistered(context)) {
            Log.w(TAG, "message dropped: the app is not registered");
            return false;
        }
        return deliver(context, new Intent(ACTION_RECEIVE).putExtras(data));
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean deliver(Context context, Intent intent) {
        ComponentName service = findService(context);
        if (service == null) {
            Log.w(TAG, "no GCMBaseIntentService declared; " + intent.getAction() + " dropped");
            return false;
        }
        context.startService(intent.setComponent(service));
        return true;
    }

    private static ComponentName findService(Context context) {
        ServiceInfo[] services;
        try {
            services = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (int i = 0; services != null && i < services.length; i++) {
            try {
                Class<?> type = Class.forName(services[i].name, false, GCMRegistrar.class.getClassLoader());
                if (GCMBaseIntentService.class.isAssignableFrom(type)) {
                    return new ComponentName(services[i].packageName, services[i].name);
                }
            } catch (ClassNotFoundException e) {
                // a declared service the build lacks
            }
        }
        return null;
    }
}
