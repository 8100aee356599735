/*
 * Holds an image view by weak reference together with a placeholder bitmap. setDrawable puts a
 * loaded drawable on the view if the view still exists, and then calls onBitmapLoaded, which is an
 * empty hook for subclasses.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * One view waiting for an image: shows the placeholder meanwhile, then the loaded drawable.
 */
public class BitmapLoadTask {

    /**
     * The reference is weak, so a pending load does not keep the view alive; getImageView returns
     * null once the view has been collected.
     */
    private final WeakReference<ImageView> mImageView;
    private Bitmap mPlaceholder;

    public BitmapLoadTask(ImageView imageView) {
        mImageView = new WeakReference<ImageView>(imageView);
    }

    public ImageView getImageView() {
        return mImageView.get();
    }

    public Bitmap getPlaceholder() {
        return mPlaceholder;
    }

    public void setPlaceholder(Bitmap placeholder) {
        mPlaceholder = placeholder;
    }

    public void setDrawable(BitmapDrawable drawable) {
        ImageView imageView = getImageView();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
        onBitmapLoaded(drawable);
    }

    public void onBitmapLoaded(BitmapDrawable drawable) {
    }
}
