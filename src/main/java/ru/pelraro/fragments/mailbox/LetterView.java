/*
 * Measures and places its children in a flow layout. onMeasure walks the flow order (first fixed
 * view, then the bubbles, then the other fixed views) and wraps to a new row when a child would
 * pass the available width. It stores each child with its offset in placed and frames. onLayout
 * only reads those two lists, so it relies on a measure pass having run first. The button takes no
 * part in the flow: its width is kept free on every row and it is laid out at the top right.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays recipient bubbles out in rows like words of a text. The first fixed view (a label) starts
 * the first row, the bubbles follow, and further fixed views (an input field) come last and take
 * the rest of their row. A button view sits at the right end of the first row. Children are kept
 * in the order fixed views, button, bubbles; bubbles start at {@link #getFirstBubbleIndex()}.
 */
public class LetterView extends ViewGroup {
    /**
     * Count of fixed views at the front of the child list; addFixedView raises it and
     * removeAllViews resets it, which keeps the child indices in step.
     */
    private int fixedCount;
    private View buttonView;
    /**
     * Parallel lists filled in onMeasure: placed.get(i) is laid out at frames.get(i), an {x, y}
     * offset inside the padding.
     */
    private final List<View> placed = new ArrayList<View>();
    private final List<int[]> frames = new ArrayList<int[]>();

    public LetterView(Context context) {
        super(context);
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFixedView(View view) {
        // Inserting at fixedCount keeps every fixed view ahead of the button and the bubbles.
        addView(view, fixedCount++);
    }

    public void setButtonView(View view) {
        // An earlier button is removed first, so there is at most one, and the new one goes right
        // after the fixed views.
        if (buttonView != null) {
            removeView(buttonView);
        }
        buttonView = view;
        addView(view, fixedCount);
    }

    public void addHeaderView(View header, View button) {
        addFixedView(header);
        setButtonView(button);
    }

    public int getFirstBubbleIndex() {
        // With two fixed views and a button the bubbles start at index 3; without a button they
        // start at 2.
        return fixedCount + (buttonView == null ? 0 : 1);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // The counters are reset so that later adds index from an empty child list again.
        fixedCount = 0;
        buttonView = null;
    }

    private List<View> flowOrder() {
        // Example: children label, input, button, b1, b2 with fixedCount 2 give the order label,
        // b1, b2, input; the button is left out.
        List<View> order = new ArrayList<View>();
        if (fixedCount > 0) {
            order.add(getChildAt(0));
        }
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            order.add(getChildAt(i));
        }
        for (int i = 1; i < fixedCount; i++) {
            order.add(getChildAt(i));
        }
        return order;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width becomes half of Integer.MAX_VALUE, so all children fit one row and
        // adding widths to it cannot overflow.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2
                : MeasureSpec.getSize(widthMeasureSpec);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int buttonWidth = 0;
        int buttonHeight = 0;
        if (buttonView != null && buttonView.getVisibility() != GONE) {
            measureChild(buttonView, unspecified, unspecified);
            buttonWidth = buttonView.getMeasuredWidth();
            buttonHeight = buttonView.getMeasuredHeight();
        }
        // The button's width is taken from every row, not only the first; a negative result is
        // clamped to 0.
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight() - buttonWidth);
        placed.clear();
        frames.clear();
        List<View> order = flowOrder();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowStart = 0;
        int usedWidth = 0;
        for (int i = 0; i < order.size(); i++) {
            View child = order.get(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The last fixedCount - 1 entries of the flow order are the trailing fixed views,
            // which stretch over the rest of their row.
            boolean fills = fixedCount > 1 && i >= order.size() - (fixedCount - 1);
            measureChild(child, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), unspecified);
            // x > 0 keeps a child at the start of a row even when it is wider than the space, so
            // no empty row is started; the row being closed is centered before moving down.
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                centerRow(rowStart, rowHeight);
                rowStart = placed.size();
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            if (fills) {
                // Remeasures the trailing view exactly to the space left: with 300 available and x
                // at 120 it gets 180, keeping its own height.
                child.measure(MeasureSpec.makeMeasureSpec(available - x, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            placed.add(child);
            frames.add(new int[]{x, y});
            x += child.getMeasuredWidth();
            usedWidth = Math.max(usedWidth, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row is never closed inside the loop, so it is centered here.
        centerRow(rowStart, rowHeight);
        // The height covers every row and at least the button, plus the vertical padding.
        int height = Math.max(y + rowHeight, buttonHeight) + getPaddingTop() + getPaddingBottom();
        // Unless the width is exact, the view shrinks to its widest row plus the button and
        // padding, but not beyond the given width.
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width
                : Math.min(width, usedWidth + buttonWidth + getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec));
    }

    private void centerRow(int from, int rowHeight) {
        for (int i = from; i < placed.size(); i++) {
            // Moves each child of the row down by half its shortfall: in a 40 pixel row a 24 pixel
            // child moves down 8.
            frames.get(i)[1] += (rowHeight - placed.get(i).getMeasuredHeight()) / 2;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < placed.size(); i++) {
            View child = placed.get(i);
            int left = getPaddingLeft() + frames.get(i)[0];
            int top = getPaddingTop() + frames.get(i)[1];
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (buttonView != null && buttonView.getVisibility() != GONE) {
            // r - l is the view's own width, so the button's right edge sits at the right padding
            // in local coordinates.
            int right = r - l - getPaddingRight();
            int top = getPaddingTop();
            buttonView.layout(right - buttonView.getMeasuredWidth(), top, right, top + buttonView.getMeasuredHeight());
        }
    }
}
