/*
 * Text view that adds a custom error state to its drawable state while flagged, so state lists in
 * its style can change its look on error.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.fragments.view.FontTextView;

public class ErrorTextView extends FontTextView {

    private boolean isError = false;
    private final static int[] errorStateSet = new int[]{R.attr.state_error};

    public ErrorTextView(Context context) {
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for the single error state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isError) {
            mergeDrawableStates(drawableState, errorStateSet);
        }
        return drawableState;
    }

    /**
     * refreshDrawableState makes the view call onCreateDrawableState again and pick up the new
     * flag.
     */
    public void setError(boolean isError) {
        this.isError = isError;
        refreshDrawableState();
    }
}
