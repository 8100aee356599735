/*
 * Shows an adapter's items in one horizontal row, building views only for items inside the visible
 * width. onLayout measures every item into itemLefts when needed, pools all children by view type,
 * clamps offset, then adds views from the first visible item onward. Scrolling only changes offset
 * and requests layout, whether from setSelection, a drag, or the fling runnable that steps a
 * Scroller. A tap that never became a drag becomes an item click on the child under the finger.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list laid out in one row that scrolls sideways by drag and fling. Only the items in sight
 * have views; views that leave are handed back to the adapter.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /** Item i spans itemLefts[i] to itemLefts[i + 1]; null until the items are measured. */
    private int[] itemLefts;
    /**
     * Pixels scrolled from the row's start; scrollToOffset sets it freely and onLayout brings it
     * into range.
     */
    private int offset;
    private int firstPosition;
    /**
     * One pool per view type, indexed by getItemViewType; views are taken from the end of a pool.
     */
    private final List<List<View>> recycled = new ArrayList<List<View>>();

    private final Scroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    /**
     * True once a gesture has moved past the touch slop, or when a touch lands on a running fling;
     * it decides between scrolling and clicking.
     */
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Dropping itemLefts makes the next layout re-measure every item, since widths may
            // have changed with the data.
            itemLefts = null;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollToOffset(scroller.getCurrX());
                post(this);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Views from the old adapter are not offered to the new one.
        recycled.clear();
        removeAllViewsInLayout();
        itemLefts = null;
        offset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // The upper bound is the item count, since itemLefts has one more entry than there are
        // items; before the first layout nothing happens.
        if (itemLefts != null && position >= 0 && position < itemLefts.length - 1) {
            scrollToOffset(itemLefts[position]);
        }
    }

    /**
     * Scrolls so the row starts {@code x} pixels in; values past either end stop at that end.
     */
    public void scrollToOffset(int x) {
        offset = x;
        requestLayout();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        // A negative type, or one the pools have never held, gets no convert view, so the adapter
        // builds a new one.
        List<View> views = type >= 0 && type < recycled.size() ? recycled.get(type) : null;
        View convert = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
        View view = adapter.getView(position, convert, this);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(generateDefaultLayoutParams());
        }
        // Width is unspecified so each item takes its natural width; height is forced to the
        // content height.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
        return view;
    }

    private void recycle(View view, int position) {
        int type = adapter.getItemViewType(position);
        // Negative types, such as the adapter's ignore type, are not kept for reuse.
        if (type < 0) {
            return;
        }
        while (recycled.size() <= type) {
            recycled.add(new ArrayList<View>());
        }
        recycled.get(type).add(view);
    }

    private void recycleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            recycle(getChildAt(i), firstPosition + i);
        }
        removeAllViewsInLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        // Children are pooled before measuring, so both the measuring pass and the visible pass
        // can reuse them.
        recycleChildren();
        int count = adapter.getCount();
        if (itemLefts == null || itemLefts.length != count + 1) {
            itemLefts = new int[count + 1];
            itemLefts[0] = getPaddingLeft();
            for (int i = 0; i < count; i++) {
                View view = obtainView(i);
                // Example: padding left 10 and item widths 100 and 50 give itemLefts {10, 110,
                // 160}.
                itemLefts[i + 1] = itemLefts[i] + view.getMeasuredWidth();
                recycle(view, i);
            }
        }
        int width = getWidth();
        // Continuing the example with padding right 10 and width 120: maxOffset is 160 + 10 - 120
        // = 50, so offset stays within 0..50; a row narrower than the view gets 0.
        int maxOffset = Math.max(0, itemLefts[count] + getPaddingRight() - width);
        offset = Math.max(0, Math.min(offset, maxOffset));
        firstPosition = 0;
        // Skips items whose right edge is at or before the offset; with offset 50, item 0 ends at
        // 110 and stays first.
        while (firstPosition < count && itemLefts[firstPosition + 1] <= offset) {
            firstPosition++;
        }
        for (int i = firstPosition; i < count && itemLefts[i] - offset < width; i++) {
            View view = obtainView(i);
            addViewInLayout(view, -1, view.getLayoutParams(), true);
            int x = itemLefts[i] - offset;
            view.layout(x, getPaddingTop(), x + view.getMeasuredWidth(), getPaddingTop() + view.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A touch on a running fling stops it and is claimed at once as a drag, so it does
                // not reach a child as a click.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // lastX is reset at the slop crossing, so the first scroll step does not
                    // include the slop distance.
                    lastX = ev.getX();
                }
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving left makes lastX greater than x, so the offset grows and the
                    // row follows the finger.
                    scrollToOffset(offset + (int) (lastX - ev.getX()));
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The velocity is negated because the offset grows opposite to the finger; the
                    // upper limit Integer.MAX_VALUE leaves the real end to the clamp in onLayout.
                    scroller.fling(offset, 0, -(int) velocityTracker.getXVelocity(), 0, 0, Integer.MAX_VALUE, 0, 0);
                    // flingStep re-posts itself each frame until the scroller finishes.
                    post(flingStep);
                } else {
                    clickItemAt(ev.getX());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Up falls through to here, so the tracker is released after both up and cancel;
                // the next event obtains a new one.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void clickItemAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                // Children are added in position order from firstPosition, so child i shows
                // position firstPosition + i.
                int position = firstPosition + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
