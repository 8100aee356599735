/*
 * Lets a BitmapCache serve where a DrawableCache is expected by passing get and put straight to
 * the wrapped cache, with the same keys and no extra logic.
 */
package ru.pelraro.mediabrowser;

import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.components.phonegallerrybrowser.cache.DrawableCache;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;

public class BitmapCacheAdapter implements DrawableCache {
    private BitmapCache cache;

    public BitmapCacheAdapter(BitmapCache cache) {
        this.cache = cache;
    }

    @Override
    public BitmapDrawable get(Object key) {
        return cache.get(key);
    }

    @Override
    public void put(Object key, BitmapDrawable drawable) {
        cache.put(key, drawable);
    }
}
