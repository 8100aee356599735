// Stand-in for HockeyApp's obfuscated class net.hockeyapp.android.b (crash reporting), named b_2 as the code imports it: only logs.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public final class b_2 {

    private b_2() {
    }

    /** Hooks crash reporting into an activity. */
    public static void a(Activity activity, CrashManagerListener listener) {
        Log.i("HockeyApp", "crash reporting hooked into " + activity.getClass().getSimpleName());
    }
}
