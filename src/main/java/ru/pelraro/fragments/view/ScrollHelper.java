/*
 * Reports whether a view can scroll horizontally in direction i, asking QuickActionView instances
 * directly and any other view through ViewCompat.
 */
package ru.pelraro.fragments.view;

import android.support.v4.view.ViewCompat;
import android.view.View;

import ru.pelraro.fragments.view.quickactions.QuickActionView;

public class ScrollHelper {

    public static boolean canScrollHorizontally(View v, int i) {

        final boolean result;
        if (v instanceof QuickActionView) {
            result = ((QuickActionView) v).canScrollHorizontally(i);
        } else {
            result = ViewCompat.canScrollHorizontally(v, i);
        }

        return result;
    }
}
