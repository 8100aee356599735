/*
 * Static helpers that read and write single values in a SharedPreferences the caller passes in;
 * every write commits synchronously before returning.
 */
package ru.pelraro;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Flags and keys kept in the default shared preferences.
 */
public class SettingsHelper {

    /**
     * These are the stored key names; renaming one leaves the values already saved under the old
     * name unread.
     */
    private static final String KEY_PROFILE_KEY = "profile_key";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_ATTACHMENT_UPLOADED = "attachment_uploaded";
    private static final String KEY_AUTH_STATE = "auth_state";

    /**
     * The key the stored profiles are ciphered with; made at random on first use and then kept.
     */
    public static synchronized String getProfileKey(SharedPreferences prefs) {
        String key = prefs.getString(KEY_PROFILE_KEY, null);
        // Only the first call finds no key and stores a random UUID; the method locks the class,
        // so two concurrent first calls cannot store different keys through it.
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PROFILE_KEY, key).commit();
        }
        return key;
    }

    public static void setRegistered(SharedPreferences prefs, boolean registered) {
        prefs.edit().putBoolean(KEY_REGISTERED, registered).commit();
    }

    public static boolean isAttachmentUploaded(SharedPreferences prefs) {
        // Reads false when the flag has never been written.
        return prefs.getBoolean(KEY_ATTACHMENT_UPLOADED, false);
    }

    public static void setAttachmentUploaded(SharedPreferences prefs, boolean uploaded) {
        prefs.edit().putBoolean(KEY_ATTACHMENT_UPLOADED, uploaded).commit();
    }

    public static void saveAuthState(SharedPreferences prefs, int state) {
        prefs.edit().putInt(KEY_AUTH_STATE, state).commit();
    }
}
