package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.Log;

/**
 * Analytics front: a stand-in that sends nothing and only logs each event.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AnalyticsManager")
public class AnalyticsManager {

    private static final Log LOG = Log.getLog(AnalyticsManager.class);

    public static final class AppIds {
        /**
         * App id under which the crash reporter files crashes.
         */
        public static final String HOCKEY_APP = "mail-android";
    }

    /**
     * Every method here only writes one debug log line.
     */
    public static void register(Context context) {
        // The context is used only for its class name.
        LOG.d("register " + context.getClass().getSimpleName());
    }

    public static void onActivityStart(Context context) {
        LOG.d("start " + context.getClass().getSimpleName());
    }

    public static void onActivityStop(Context context) {
        LOG.d("stop " + context.getClass().getSimpleName());
    }

    /**
     * The context is not used here. Only the event name is logged.
     */
    public static void logEvent(Context context, String event) {
        LOG.d("event " + event);
    }

    public static void trackMailListRequest(Context context) {
        LOG.d("event mail_list_request");
    }
}
