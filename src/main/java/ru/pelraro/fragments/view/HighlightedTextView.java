/*
 * Text view that toggles a highlighted flag, shown as an extra drawable state, and swaps typeface
 * and style when it changes. Fonts and styles for both states are read from styled attributes at
 * construction. setHighlighted refreshes the drawable state, and the overridden
 * refreshDrawableState then applies the font for the current state through FontUtils.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.my.mail.R;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.mailapp.resources.MailAppStyleables;
import ru.pelraro.util.FontUtils;

public class HighlightedTextView extends TextView {

    private boolean highlighted = false;

    private int highlightedStyle = Typeface.NORMAL;
    private int normalStyle = Typeface.NORMAL;

    private int highlightedFont = -1;
    private int normalFont = -1;

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyles(context, attrs);
    }

    /**
     * Font codes default to -1, meaning no font is applied, and styles default to Typeface.NORMAL.
     * The font codes come from entries 0 and 1 of the highlighted array, and the styles from
     * entries 3 and 4.
     */
    public void readStyles(Context context, AttributeSet attrs) {
        TypedArray typedArrayHighlighted = context.obtainStyledAttributes(attrs,
                MailAppStyleables.highlightedTextView);
        TypedArray typedArrayFontResources = context.obtainStyledAttributes(attrs,
                MailAppStyleables.fontResources);
        if (typedArrayFontResources != null) {
            highlightedFont = typedArrayHighlighted.getInt(1, -1);
            normalFont = typedArrayHighlighted.getInt(0, -1);
            typedArrayFontResources.recycle();
        }
        if (typedArrayHighlighted != null) {
            highlightedStyle = typedArrayHighlighted.getInt(3, Typeface.NORMAL);
            normalStyle = typedArrayHighlighted.getInt(4, Typeface.NORMAL);
            typedArrayHighlighted.recycle();
        }
    }

    protected boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean hightLighted) {
        // Unchanged values return early, so repeated calls neither rebuild the drawable state nor
        // reload the typeface.
        if (highlighted != hightLighted) {
            highlighted = hightLighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room for the highlighted
        // state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[]{R.attr.hightlighted});
        }
        return drawableState;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        final int font = highlighted ? highlightedFont : normalFont;
        // When the current state's font is -1, setTypeface is not called, so the typeface set
        // earlier stays in place.
        if (font != -1)
            setTypeface(FontUtils.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileName(font)),
                    highlighted ? highlightedStyle : normalStyle);
    }
}
