// Stand-in for the Flurry analytics agent com.flurry.android.FlurryAgent: only logs the events.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "Flurry";
    private static boolean sLogEnabled = true;

    private FlurryAgent() {
    }

    /** Turns the agent's logging on or off. */
    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** Logs an event. */
    public static void logEvent(String event) {
        log(event);
    }

    private static void log(String event) {
        if (sLogEnabled) {
            Log.i(TAG, "event " + event);
        }
    }
}
