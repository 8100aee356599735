/*
 * Reads a login and password from the private "saved_credentials" preferences: hasCredentials
 * needs both keys present, and each getter gives null when its key is missing.
 */
package ru.pelraro.util.auth.saved;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A login and password left for the sign-in screen to use once (preferences "saved_credentials").
 */
public class CredentialsStore {

    private static final String PREFS_NAME = "saved_credentials";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences prefs;

    public CredentialsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasCredentials() {
        return prefs.contains(KEY_LOGIN) && prefs.contains(KEY_PASSWORD);
    }

    public String getLogin() {
        return prefs.getString(KEY_LOGIN, null);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    /**
     * Removes every key in this preferences file, and commit writes the change before returning.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
