/*
 * Reports whether the running Android version is Honeycomb (API 11) or later.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.os.Build;

public final class Platform {

    private Platform() {
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
