package ru.pelraro.util.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the cookie of an account whose unsubscribe failed, so a later push for that login can
 * still unsubscribe after the account is gone.
 */
public final class PushSessionStore {

    private static final String PREFS = "push_sessions";

    private PushSessionStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveCookie(Context context, String login, String cookie) {
        // commit, not apply, so the cookie is on disk before the caller moves on, even if the
        // process dies soon after.
        prefs(context).edit().putString(login, cookie).commit();
    }

    public static String getCookie(Context context, String login) {
        // Null when no cookie is stored for the login.
        return prefs(context).getString(login, null);
    }

    public static void removeCookie(Context context, String login) {
        prefs(context).edit().remove(login).commit();
    }
}
