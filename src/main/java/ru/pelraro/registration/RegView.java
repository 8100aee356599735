/*
 * Frames a single form field. Marking it invalid, highlighted or in error all draw the same
 * two-pixel border in the error colour. Both its title and its error text are the hint of its
 * first child.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.my.mail.R;

/**
 * Wraps one form field; the field's hint is its title, and an invalid field is framed in the error
 * colour.
 */
public class RegView extends FrameLayout {

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInvalid(boolean invalid) {
        // Colour 0 is fully transparent, so it clears the border.
        setBackgroundColor(invalid ? getResources().getColor(R.color.error_color) : 0);
        int pad = invalid ? 2 : 0;
        setPadding(pad, pad, pad, pad);
    }

    public void setHighlighted(boolean highlighted) {
        setInvalid(highlighted);
    }

    public void setError(boolean error) {
        setInvalid(error);
    }

    public String getTitle() {
        // Empty when the first child is missing, is not a text view, or has no hint.
        CharSequence hint = getChildCount() > 0 && getChildAt(0) instanceof TextView ? ((TextView) getChildAt(0)).getHint() : null;
        return hint == null ? "" : hint.toString();
    }

    public String getErrorText() {
        return getTitle();
    }
}
