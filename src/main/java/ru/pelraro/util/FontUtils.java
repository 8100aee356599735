package ru.pelraro.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads asset typefaces once and hands out the same instance afterwards.
 */
public final class FontUtils {
    /**
     * Keyed by asset path. Entries are never removed, so each font loads once per process.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<String, Typeface>();

    private FontUtils() {
    }

    /**
     * @param assetPath path inside the assets, e.g. "fonts/Roboto-Light.ttf"
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        // Synchronized so two threads cannot both create and store the same typeface.
        Typeface typeface = CACHE.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            CACHE.put(assetPath, typeface);
        }
        return typeface;
    }
}
