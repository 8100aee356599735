package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.my.mail.R;

/**
 * Frame around a list row's avatar that works as the row's check box: a checked wrapper draws
 * the checked colour over its content.
 */
public class CheckedViewWrapper extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int FLIP_DURATION = 200;

    private boolean checked;

    public CheckedViewWrapper(Context context) {
        this(context, null);
    }

    public CheckedViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips its own drawing by default; this turns that off.
        setWillNotDraw(false);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * @param animate true when an on-screen row changes, so the change plays as a short flip;
     *                a freshly bound row changes at once
     */
    public void setChecked(boolean checked, boolean animate) {
        // An unchanged state neither redraws nor replays the flip.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        invalidate();
        if (animate) {
            // X scales from 0 to 1 around the horizontal centre and Y stays 1, so the frame widens
            // out from a vertical line.
            ScaleAnimation flip = new ScaleAnimation(0f, 1f, 1f, 1f, getWidth() / 2f, 0f);
            flip.setDuration(FLIP_DURATION);
            startAnimation(flip);
        }
    }

    @Override
    public void toggle() {
        // Toggling animates; setChecked(boolean) does not.
        setChecked(!checked, true);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, merged in below.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (checked) {
            // Drawn after the children, so the colour lies over the avatar.
            canvas.drawColor(getResources().getColor(R.color.mail_list_item_background_checked));
        }
    }
}
