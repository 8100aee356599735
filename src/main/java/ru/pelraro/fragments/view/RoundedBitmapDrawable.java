/*
 * Draws a bitmap clipped to a rounded rectangle by filling the rectangle with a paint whose shader
 * is the bitmap. The rectangle is the drawable's size shrunk by an inset on every side, and the
 * shader's local matrix places and scales the bitmap inside it. A drawable can wrap a plain
 * bitmap, a BitmapSource, which receives forwarded press and selection holds, or a
 * ProvidedBitmapDrawable, whose bitmap state it reports.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ru.pelraro.util.bitmapfun.upgrade.BitmapDrawables;
import ru.pelraro.util.bitmapfun.upgrade.BitmapSource;
import ru.pelraro.util.bitmapfun.upgrade.BitmapStateProvider;
import ru.pelraro.util.bitmapfun.upgrade.PressedStateListener;

/**
 * A drawable that draws a bitmap as a round corners
 */
public class RoundedBitmapDrawable extends Drawable implements
		BitmapStateProvider, PressedStateListener {
	private static final boolean DEBUG = false;
	
	private final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * CLAMP repeats the edge pixels wherever the shader matrix leaves part of the rectangle
     * uncovered by the bitmap.
     */
    private final BitmapShader shader;
    private final Paint paint;
	private final BitmapDrawables.ProvidedBitmapDrawable sourceDrawable;
	private final BitmapSource bitmapSource;
	
	private float radius;
	private final int inset;
    private final int bitmapWidth;
    private final int bitmapHeight;

	/**
	 * At most one of sourceDrawable and bitmapSource is non-null, and each public constructor
	 * decides which.
	 */
	private RoundedBitmapDrawable(Bitmap bitmap, float radius, int border,
			BitmapDrawables.ProvidedBitmapDrawable sourceDrawable,
			BitmapSource bitmapSource) {
		this.radius = radius;
		Log.d("Round", "corner " + radius);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        this.inset = border;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
		this.sourceDrawable = sourceDrawable;
		this.bitmapSource = bitmapSource;
	}

	public RoundedBitmapDrawable(Bitmap bitmap, float radius, int border) {
		this(bitmap, radius, border, null, null);
	}

	public RoundedBitmapDrawable(BitmapSource source, float radius, int border) {
		this(source.getBitmap(), radius, border, null, source);
	}

	public RoundedBitmapDrawable(
			BitmapDrawables.ProvidedBitmapDrawable sourceDrawable, float radius,
			int border) {
		this(sourceDrawable.getBitmap(), radius, border, sourceDrawable, null);
	}
	
	@Override
	public BitmapDrawables.BitmapState getBitmapState() {
		return sourceDrawable == null ? null : sourceDrawable.getBitmapState();
	}
	
	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Only the width and height are used, so the rectangle starts at the origin; for example,
		// bounds of 100x80 with inset 2 give (2, 2, 98, 78).
		this.bounds.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
	}
	
	@Override
	public void draw(Canvas canvas) {
		Log.d("Round", "draw corner" + radius + ", " + bounds + ", " + matrix);
		// The same radius is used on both corner axes, so the corners are circular arcs.
		canvas.drawRoundRect(bounds, radius, radius, paint);
	}
	
	public void setMatrix(Matrix m) {
		matrix.set(m);
		// The field holds its own copy of m so that getMatrix can report the shader's placement.
		shader.setLocalMatrix(m);
	}
	
	public Matrix getMatrix() {
		// Returns the internal instance; changing it does not update the shader until setMatrix is
		// called.
		return matrix;
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the rounded rectangle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap size captured at construction.
        return bitmapWidth;
    }

	@Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

	public float getRadius() {
		return radius;
	}

    public void setRadius(float radius) {
		Log.d("Round", "corner set" + radius + ", " + shader);
		this.radius = radius;
        invalidateSelf();
    }

	@Override
	public void setCacheHold(boolean isPressed) {
		// Holds only reach a BitmapSource; other sources ignore them.
		if (bitmapSource != null) {
			bitmapSource.setCacheHold(isPressed);
		}
	}

	@Override
	public void setDisplayHold(boolean isSelected) {
		if (bitmapSource != null) {
			bitmapSource.setDisplayHold(isSelected);
		}
	}
}
