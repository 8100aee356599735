/*
 * Keeps a centre-crop matrix in step with the image, the view size and the crop flag. Each of the
 * three changes recomputes the matrix. When crop is off, the view falls back to the platform's
 * fit-centre scaling.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that scales its image to fill the whole view and cuts off what overflows, keeping
 * the centre. With cropping turned off the image is fitted inside the view instead.
 */
public class CropImageView extends ImageView {
    private boolean cropEnabled;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Cropping is on for every instance unless a caller turns it off afterwards.
        setCropEnabled(true);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        setScaleType(enabled ? ScaleType.MATRIX : ScaleType.FIT_CENTER);
        updateCropMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateCropMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // A new size needs a new scale, so the matrix is rebuilt on each frame change, as well as
        // on the first one that gives the view a size.
        updateCropMatrix();
        return changed;
    }

    private void updateCropMatrix() {
        Drawable d = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // There is nothing to compute before layout gives a size, without an image, or for
        // drawables with no intrinsic size, such as plain colours.
        if (!cropEnabled || d == null || width <= 0 || height <= 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // The larger of the two ratios makes the image cover both sides. For a 200x100 area and a
        // 100x100 image, scale is max(2, 1) = 2, giving 200x200.
        float scale = Math.max((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Shifts by half the overflow to keep the centre: (100 - 200) / 2 = -50 on y and 0 on x
        // for the example above.
        m.postTranslate((width - d.getIntrinsicWidth() * scale) / 2f, (height - d.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(m);
    }
}
