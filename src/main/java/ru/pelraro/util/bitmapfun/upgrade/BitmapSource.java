package ru.pelraro.util.bitmapfun.upgrade;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Counts cache and display holds. The bitmap is recycled once both counts are zero or below, but
 * only if it was ever cached, so a drawable that was never cached is not recycled.
 */
public class BitmapSource extends BitmapDrawable implements PressedStateListener {
    static final String TAG = "CountingBitmapDrawable";

    private int displayRefCount = 0;
    private int cacheRefCount = 0;
    private boolean hasBeenCached;

    public BitmapSource(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Keeps track of cache reference holds.
     *
     * @param hold Set to true to increment cacheRefCount, false to decrement.
     */
    @Override
    public void setCacheHold(boolean hold) {
        synchronized (this) {
            if (hold) {
                cacheRefCount++;
                hasBeenCached = true;
            } else {
                cacheRefCount--;
            }
        }
        // Runs outside the block, but recycleIfUnused takes the same lock itself.
        recycleIfUnused();
    }

    /**
     * Keeps track of display reference holds.
     *
     * @param hold Set to true to increment displayRefCount, false to decrement.
     */
    @Override
    public void setDisplayHold(boolean hold) {
        synchronized (this) {
            if (hold) {
                displayRefCount++;
            } else {
                displayRefCount--;
            }
        }
        recycleIfUnused();
    }

    /**
     * Helper method to recycle the underlying Bitmap if it is unused and the
     * object was once cached.
     */
    private synchronized void recycleIfUnused() {
        // isBitmapUsable prevents recycling twice or recycling a null bitmap.
        if (displayRefCount <= 0 && cacheRefCount <= 0 && hasBeenCached
                && isBitmapUsable()) {
            getBitmap().recycle();
        }
    }

    /**
     * @return True if the underlying Bitmap is available to use.
     */
    private synchronized boolean isBitmapUsable() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
