// Stand-in for HoloEverywhere 2.x org.holoeverywhere.ThemeManager: maps theme flags to theme resources and applies the default one to each activity.
package org.holoeverywhere;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class ThemeManager {
    public static final int DARK = 1;

    private static final Map<Integer, Integer> sThemes = new HashMap<Integer, Integer>();
    private static int sDefaultTheme = DARK;

    private ThemeManager() {
    }

    public static void setDefaultTheme(int theme) {
        sDefaultTheme = theme;
    }

    public static void map(int theme, int themeResource) {
        sThemes.put(theme, themeResource);
    }

    /** The theme resource mapped to the default theme, 0 when none is mapped. */
    public static int getThemeResource() {
        Integer resource = sThemes.get(sDefaultTheme);
        return resource == null ? 0 : resource;
    }

    public static void applyTheme(Activity activity) {
        int resource = getThemeResource();
        if (resource != 0) {
            activity.setTheme(resource);
        }
    }
}
