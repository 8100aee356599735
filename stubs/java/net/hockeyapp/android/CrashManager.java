// Stand-in for HockeyApp's net.hockeyapp.android.CrashManager (crash reporting): only logs the registration.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public final class CrashManager {

    private CrashManager() {
    }

    /** Registers crash reporting for the app id. */
    public static void register(Context context, String appId, CrashManagerListener listener) {
        Log.i("HockeyApp", "crash reporting registered for " + appId);
    }
}
