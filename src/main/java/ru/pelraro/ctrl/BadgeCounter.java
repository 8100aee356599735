/*
 * Sends the badge-count broadcast that listening launchers use to show a number on this app's
 * icon; reset sends zero.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.content.Intent;

/**
 * The unread counter on the app's launcher icon, set through the launchers' badge broadcast.
 */
public final class BadgeCounter {

    private BadgeCounter() {
    }

    public static void update(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName());
        // The launcher activity's class name is added only when the package has a launch intent
        // with a component; the count and package name are always sent.
        if (launch != null && launch.getComponent() != null) {
            badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(badge);
    }

    public static void reset(Context context) {
        update(context, 0);
    }
}
