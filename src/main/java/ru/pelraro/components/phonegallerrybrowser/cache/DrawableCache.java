package ru.pelraro.components.phonegallerrybrowser.cache;

import android.graphics.drawable.BitmapDrawable;

/**
 * Keeps the drawables a browser has already decoded, by key.
 */
public interface DrawableCache {
    BitmapDrawable get(Object key);

    void put(Object key, BitmapDrawable drawable);
}
