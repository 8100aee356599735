/*
 * Image view that replaces bitmap-backed images with a RoundedBitmapDrawable so they draw with
 * rounded corners. The corner radius and border inset come from the framedImageView attributes,
 * and a radius of AUTO_RADIUS follows the view width. The image matrix is redirected to the
 * drawable's shader, draw resizes the drawable to the whole view before each frame, and setFrame
 * recomputes the radius when the layout changes. Images without a bitmap pass through to ImageView
 * unchanged.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.mailapp.resources.MailAppStyleables;
import ru.pelraro.util.bitmapfun.upgrade.BitmapDrawables;
import ru.pelraro.util.bitmapfun.upgrade.BitmapSource;

/**
 * Image view with round coners
 */
public class RoundedImageView extends FramedImageView {
	public final static int AUTO_RADIUS = -1;

	private float radius = 0;
	private int borderInset = 0;

	private void readAttributes(AttributeSet attrs) {
		TypedArray a = null;
		try {
			a = getContext().getTheme().obtainStyledAttributes(attrs, MailAppStyleables.framedImageView, 0, 0);

			// Without a radius attribute the value is AUTO_RADIUS, and the inset defaults to 2
			// pixels.
			radius = a.getDimension(1,  AUTO_RADIUS);
			borderInset = a.getDimensionPixelOffset(2,  2);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
	public void setImageBitmap(Bitmap bm) {

		// Before the first layout getWidth() is 0, so an auto radius starts at 0 until setFrame
		// updates it.
		applyDrawable(new RoundedBitmapDrawable(bm, getCornerRadius(), borderInset));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.ImageView#setImageResource(int)
     */
    @Override
	public void setImageResource(int resId) {
        // if the resource cannot be decoded as a bitmap, let ImageView handle it
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
        		resId);
		if (bm != null) {
			applyDrawable(new RoundedBitmapDrawable(bm, getCornerRadius(), borderInset));
        } else {
            super.setImageResource(resId);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
	public void setImageDrawable(Drawable drawable) {
		// BitmapSource is tested before ProvidedBitmapDrawable, so a drawable that is both is
		// wrapped as a BitmapSource and its bitmap state is not reported.
		if (drawable instanceof BitmapDrawable) {
			if (((BitmapDrawable) drawable).getBitmap() == null) {
                super.setImageDrawable(drawable);
            } else if (drawable instanceof BitmapSource) {
				applyDrawable(new RoundedBitmapDrawable((BitmapSource) drawable, getCornerRadius(), borderInset));
            } else if (drawable instanceof BitmapDrawables.ProvidedBitmapDrawable) {
				applyDrawable(new RoundedBitmapDrawable(
						(BitmapDrawables.ProvidedBitmapDrawable) drawable, 
						getCornerRadius(), borderInset));
            } else {
				applyDrawable(new RoundedBitmapDrawable(((BitmapDrawable) drawable).getBitmap(), getCornerRadius(),  borderInset));
            }
        } else {
            super.setImageDrawable(drawable);
        }
    }

    void applyDrawable(RoundedBitmapDrawable d) {
        // Carrying the current image matrix over keeps the bitmap's placement when the image is
        // swapped.
        d.setMatrix(getImageMatrix());
        super.setImageDrawable(d);
    }

    @Override
    public void draw(Canvas canvas) {
		if (getDrawable() instanceof RoundedBitmapDrawable) {
			Drawable d = getDrawable();
			// The bounds cover the whole view, ignoring padding, and the drawable then shrinks
			// them by its inset.
			d.setBounds(0, 0, getWidth(), getHeight());
		}

        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);

        if (changed) {
            Drawable d = getDrawable();

			// An auto radius depends on the width, so it is refreshed whenever the frame changes.
			if (d instanceof RoundedBitmapDrawable) {
				((RoundedBitmapDrawable) d).setRadius(getCornerRadius());
            }
        }

        return changed;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
		Drawable d = getDrawable();

		// For a rounded drawable, the matrix moves the bitmap inside the shader instead of being
		// passed to ImageView.
		if (d instanceof RoundedBitmapDrawable) {
			((RoundedBitmapDrawable) d).setMatrix(matrix);
        } else {
            super.setImageMatrix(matrix);
        }
    }

    @Override
    public Matrix getImageMatrix() {
		return getDrawable() instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) getDrawable())
				.getMatrix() : super.getImageMatrix();
    }
	
    float getCornerRadius() {
        // For example, with AUTO_RADIUS and a width of 120 px, the radius is 120.
        return radius == AUTO_RADIUS ? getWidth() : radius;
    }
}
