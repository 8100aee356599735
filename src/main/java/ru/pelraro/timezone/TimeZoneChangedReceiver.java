/*
 * Responds to any received broadcast by resetting the time zone held by DateFormatHelper and then
 * clearing that helper's cache; the intent itself is not inspected.
 */
package ru.pelraro.timezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.Log;
import ru.pelraro.util.DateFormatHelper;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
    private static final Log LOG = Log.getLog(TimeZoneChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        DateFormatHelper.resetTimeZone();
        DateFormatHelper.clearCache();
    }
}
