/*
 * Mail list text view that keeps one height across highlight changes.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

public class MailItemTextView extends HighlightedTextView {

    public MailItemTextView(Context context) {
        this(context, null);
    }
    
    public MailItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void updateHighlight(boolean hightlighted) {
        setHighlighted(hightlighted);
    }

    /**
     * Measures the text in both highlight states and uses the taller height,
     * so the view does not change size when the highlight changes.
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final boolean wasHighlighted = isHighlighted();
        int highlightedHeight = 0;
        int unHighlightedHeight = 0;
        // Each setHighlighted call refreshes the drawable state, which can swap the typeface, so
        // each of the two measurements uses that state's font.
        setHighlighted(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        unHighlightedHeight = getMeasuredHeight();
        setHighlighted(true);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        highlightedHeight = getMeasuredHeight();
        // The caller's state is restored before the final pass so the view draws as it did before.
        setHighlighted(wasHighlighted);
        // The exact spec forces the larger height; for example, 40 px normal and 44 px highlighted
        // gives 44 in both states.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(unHighlightedHeight, highlightedHeight), MeasureSpec.EXACTLY));
	}
}
