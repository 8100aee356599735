package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.OutputStream;
import java.util.Date;

/**
 * Writes the image named by data into out; false when it could not.
 */
public interface ImageProcessor {
    /**
     * BaseImageLoader closes out after this returns, whatever the result.
     */
    boolean process(String data, OutputStream out, Context context, int width, int height);

    /** When the written image goes stale; null for never. */
    Date getExpiryDate();
}
