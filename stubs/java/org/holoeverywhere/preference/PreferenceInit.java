// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.PreferenceInit: the style laid over the theme of preference screens.
package org.holoeverywhere.preference;

import android.content.Context;

public final class PreferenceInit {
    private static int sStyle;

    private PreferenceInit() {
    }

    public static void map(int style) {
        sStyle = style;
    }

    static void apply(Context context) {
        if (sStyle != 0) {
            context.getTheme().applyStyle(sStyle, true);
        }
    }
}
