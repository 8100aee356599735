/*
 * Draws an image view's content and then a frame drawable over it, inside the view's padding. The
 * frame comes from the first entry of the framedImageView styled attributes, which are read after
 * the parent constructor runs. setFrameDrawable and setFrameEnabled can change it later, and
 * drawFrame draws only when a drawable is set and the flag is on.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.mailapp.resources.MailAppStyleables;

public class FramedImageView extends CropImageView {
    private Drawable frameDrawable;
    private boolean frameEnabled;

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = getContext().getTheme().obtainStyledAttributes(attrs, MailAppStyleables.framedImageView, 0, 0);

            frameDrawable = a.getDrawable(0);
            // The frame starts enabled only when the attribute supplied a drawable.
            frameEnabled = frameDrawable != null;
        } finally {
            // a stays null if obtaining the attributes threw, so recycle is guarded.
            if (a != null) {
                a.recycle();
            }
        }
    }

    public FramedImageView(Context context) {
        this(context, null);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is drawn last so that it covers the image edges.
        drawSuper(canvas);
        drawFrame(canvas);
    }

    protected void drawSuper(Canvas canvas) {
        super.onDraw(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (frameEnabled && frameDrawable != null) {
            frameDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            // Copying the view's state lets a stateful frame, such as a selector, follow pressed
            // or focused states.
            frameDrawable.setState(getDrawableState());
            frameDrawable.draw(canvas);
        }
    }

    public boolean isFrameEnabled() {
        return frameEnabled;
    }

    public void setFrameEnabled(boolean frameEnabled) {
        this.frameEnabled = frameEnabled;
    }

    public void setFrameDrawable(Drawable frameDrawable) {
        this.frameDrawable = frameDrawable;
    }

}
