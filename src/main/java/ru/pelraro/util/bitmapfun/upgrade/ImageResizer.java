/*
 * Decodes bitmaps from resources, files and file descriptors with BitmapFactory. Decoding from
 * resources and files first reads only the bounds, then picks a power-free integer sample size so
 * that the result roughly fits the requested size, and then decodes for real. On Honeycomb and
 * later, each decode is made mutable and may reuse a bitmap offered by the BitmapCache through
 * inBitmap. processBitmap treats the request's string form as a drawable resource id.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;

public abstract class ImageResizer extends BitmapDrawables {

    private static final String TAG = "ImageResizer";


    public ImageResizer(Context context) {
        super(context);
    }

    private Bitmap decodeResource(int data, int width, int height) {
        return decodeSampledBitmapFromResource(resources, data, width, height, getImageCache());
    }

    @Override
    protected Bitmap processBitmap(ImageRequest data, int width, int height, Context context, ImageProcessor source) {
        // The request's toString() must be a decimal resource id; any other text makes parseInt
        // throw NumberFormatException.
        int resId = Integer.parseInt(String.valueOf(data));
        return decodeResource(resId, width, height);
    }

    /**
     * The first decode with inJustDecodeBounds only fills outWidth and outHeight; the second one,
     * with the computed inSampleSize, returns the bitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, BitmapCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (Platform.isHoneycombOrLater()) {
            addInBitmapOptions(options, cache);
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Follows the same two-pass sampled decode as the resource variant, but reads from a file
     * path; a missing file gives zero bounds and a null bitmap.
     */
    public static Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight, BitmapCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (Platform.isHoneycombOrLater()) {
            addInBitmapOptions(options, cache);
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, BitmapCache cache) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        Log.v(TAG, "decodeSampledBitmapFromDescriptor in : w = " + options.outWidth + ", h = " + options.outHeight);

        final int srcOutWidth = options.outWidth;
        final int srcOutHeight = options.outHeight;
        // This variant always decodes at sample size 1; the bounds pass only supplies the source
        // size for the error log, and a decode exception gives a null result.
        options.inSampleSize = 1;
        Log.v(TAG, "decodeSampledBitmapFromDescriptor sampleSize = " + options.inSampleSize);
        options.inJustDecodeBounds = false;
        if (Platform.isHoneycombOrLater()) {
            addInBitmapOptions(options, cache);
        }
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (Exception e) {
            Log.e(TAG, "error: inSampleSize = " + options.inSampleSize + "; out w = " + srcOutWidth + ", out h = " + srcOutHeight + "; reqW = " + reqWidth + "; reqH = " + reqHeight, e);
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void addInBitmapOptions(BitmapFactory.Options options, BitmapCache cache) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        // A null cache, or no reusable bitmap for these options, leaves inBitmap unset so the
        // decoder allocates a new bitmap.
        if (cache != null) {
            // Try and find a bitmap to use for inBitmap
            Bitmap inBitmap = cache.getReusableBitmap(options);

            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }
    }

    /**
     * Returns 1 when the image already fits. Example: a 1000x800 source with a 100x100 request
     * gives ratios 10 and 8 and picks 8; then 800000/64 = 12500 is within the 20000 cap, so the
     * result is 8.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d(TAG, "calculateInSampleSize[rawWidht=" + width + ", rawHeight=" + height + "]");
        int inSampleSize = 1;

        // Both dimensions must fit for sampling to be skipped; a single oversized side is enough
        // to enter this branch.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // The smaller of the two ratios is used so that neither side drops below the request
            // from the ratio step alone.
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // The total pixels might still be too large (e.g. for a strange
            // aspect ratio), so sample down further.
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // This loop handles extreme aspect ratios. Example: a 4000x100 source with a 100x100
            // request starts at ratio 1 and counts up to 5, where 400000/25 = 16000 first falls
            // within the 20000 cap.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
