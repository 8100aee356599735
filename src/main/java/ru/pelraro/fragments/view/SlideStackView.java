/*
 * Lays pages out as a stack in which only page 0 moves: its left edge sits at offset, from 0 up to
 * 85% of the width, while every other page sits at x 0 with that same 85% width, so the uncovered
 * part is filled. Drags set offset directly, and setCurrentPage animates it with the Scroller.
 * computeScroll passes each step back through setOffset, which moves page 0 and reports progress
 * to the listener. All pages are made at once, in the first onMeasure after an adapter is set, and
 * the drawing order keeps page 0 drawn over the rest.
 */
package ru.pelraro.fragments.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A stack of pages: page 0 lies on top and fills the view; showing the next page slides it to
 * the right, uncovering the page below, while a strip of page 0 stays in sight. A tap on that
 * strip, Back, or a drag to the left brings page 0 back; a drag to the right from the left edge
 * of page 0 opens the page below. The pages are the fragments of an {@link ObservablePagerAdapter},
 * added into this view, so the view needs an id.
 */
public class SlideStackView extends ViewGroup {
    /** The part of the width that page 0 keeps in sight while the page below shows. */
    private static final float PEEK = 0.15f;
    /** Drags that open the page below start within this distance of the left edge. */
    private static final int EDGE_DIP = 32;
    /**
     * Release speed in dp per second; above it the direction of the fling decides the page, not
     * the position.
     */
    private static final int MIN_FLING_DIP = 400;
    /**
     * Length of an animated slide, in milliseconds.
     */
    private static final int SLIDE_DURATION = 300;

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        /**
         * @param position      the page on top of the part in sight: 0 while page 0 shows at all
         * @param percentOffset how far page 0 has slid away, from 0 to 1
         */
        void onPageScrolled(int position, float percentOffset);
    }

    /**
     * The pages of the main screen: 0 the message list, 1 the folders.
     */
    public static class SlideStackAdapter extends ObservablePagerAdapter {
        /**
         * Class names of the page fragments; the index is the page position and the length is the
         * page count.
         */
        private static final String[] PAGES = {
                "ru.pelraro.fragments.mailbox.MailsFragment",
                "ru.pelraro.fragments.mailbox.FoldersFragment"};

        private final Activity activity;

        public SlideStackAdapter(Activity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // Makes a new fragment from the class name at that position.
            return Fragment.instantiate(activity, PAGES[position]);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }

    private ObservablePagerAdapter adapter;
    /**
     * The objects from instantiateItem, one per adapter position; null until populate runs, and
     * again after setAdapter.
     */
    private Object[] pages;
    /**
     * Adapter state from a restore that came before the pages existed; populate applies it once,
     * then clears it.
     */
    private Parcelable restoredAdapterState;
    private OnPageChangeListener listener;
    private int currentPage;
    /**
     * Left edge of page 0 in pixels, kept within 0 and getMaxOffset by setOffset.
     */
    private int offset;

    private final Scroller scroller;
    private final int touchSlop;
    private final int edgeWidth;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Drags are measured from the touch-down point and the offset at that moment.
     */
    private int downOffset;
    /**
     * While true, onLayout leaves offset where the finger put it.
     */
    private boolean dragging;

    public SlideStackView(Context context) {
        this(context, null);
    }

    public SlideStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        edgeWidth = (int) (EDGE_DIP * density);
        minFlingVelocity = (int) (MIN_FLING_DIP * density);
        // Without this, getChildDrawingOrder is not consulted and children draw in the order they
        // were added, which could cover page 0.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * The pages are made at the next measure. A previous adapter's pages are only let go: they
     * leave with their activity.
     */
    public void setAdapter(ObservablePagerAdapter adapter) {
        this.adapter = adapter;
        pages = null;
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void showNextPage(boolean animate) {
        if (adapter != null && currentPage < adapter.getCount() - 1) {
            setCurrentPage(currentPage + 1, animate);
        }
    }

    public void showPreviousPage(boolean animate) {
        if (currentPage > 0) {
            setCurrentPage(currentPage - 1, animate);
        }
    }

    private void setCurrentPage(int page, boolean animate) {
        boolean changed = page != currentPage;
        currentPage = page;
        // Any page past 0 rests at the same fully open offset, since only page 0 moves.
        int target = page == 0 ? 0 : getMaxOffset();
        // Stops a running slide so the new one starts from the offset shown now.
        scroller.forceFinished(true);
        // Before the first layout there is no width to animate over, so the offset is set at once;
        // onLayout sets it again once the size is known.
        if (animate && getWidth() > 0) {
            scroller.startScroll(offset, 0, target - offset, 0, SLIDE_DURATION);
            postInvalidate();
        } else {
            setOffset(target);
        }
        if (changed) {
            // Without pages yet, populate marks the primary page itself when it makes them.
            if (pages != null) {
                adapter.setPrimaryItem(this, page, pages[page]);
            }
            if (listener != null) {
                listener.onPageSelected(page);
            }
        }
    }

    private int getMaxOffset() {
        // For a width of 1080 px this is round(1080 * 0.85) = 918, leaving a 162 px strip of page
        // 0 in sight.
        return Math.round(getWidth() * (1 - PEEK));
    }

    private void setOffset(int newOffset) {
        offset = Math.max(0, Math.min(newOffset, getMaxOffset()));
        View top = getPageView(0);
        if (top != null) {
            // Moves page 0 by the difference without a new layout; with its left edge at 0 and
            // offset 300, it shifts 300 px.
            top.offsetLeftAndRight(offset - top.getLeft());
            invalidate();
        }
        // The maximum is 0 before the view has a width, which this check keeps out of the
        // division.
        if (listener != null && getMaxOffset() > 0) {
            if (offset >= getMaxOffset()) {
                listener.onPageScrolled(1, 0f);
            } else {
                // With offset 459 and maximum 918 the listener gets (0, 0.5); at the maximum it
                // gets (1, 0) instead.
                listener.onPageScrolled(0, offset / (float) getMaxOffset());
            }
        }
    }

    private View getPageView(int page) {
        if (pages == null || page >= pages.length) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // The adapter decides which child belongs to a page object.
            if (adapter.isViewFromObject(getChildAt(i), pages[page])) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void populate() {
        if (restoredAdapterState != null) {
            // The restore runs before any instantiateItem, so the adapter holds its saved state
            // when the pages are made.
            adapter.restoreState(restoredAdapterState, getClass().getClassLoader());
            restoredAdapterState = null;
        }
        adapter.startUpdate(this);
        pages = new Object[adapter.getCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = adapter.instantiateItem(this, i);
        }
        // A restored page number beyond the adapter's count is pulled back to its last page.
        currentPage = Math.min(currentPage, pages.length - 1);
        adapter.setPrimaryItem(this, currentPage, pages[currentPage]);
        adapter.finishUpdate(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Making the pages here means the children exist before they are measured just below.
        if (pages == null && adapter != null) {
            populate();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View top = getPageView(0);
        // Pages other than 0 are only as wide as the part they can uncover; this matches
        // getMaxOffset.
        int belowWidth = Math.round(width * (1 - PEEK));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child == top ? width : belowWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (scroller.isFinished() && !dragging) {
            // At rest the offset snaps to the page's rest position, so a width change, such as on
            // rotation, moves page 0 to the new maximum.
            offset = currentPage == 0 ? 0 : getMaxOffset();
        }
        View top = getPageView(0);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = child == top ? offset : 0;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /** Page 0 is drawn last, so it lies over the others. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Swaps page 0 into the last drawing slot. With three children and page 0 at index 0, the
        // slots give 1, 2, 0.
        View top = getPageView(0);
        int topIndex = top == null ? -1 : indexOfChild(top);
        if (topIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return topIndex;
        }
        return i >= topIndex ? i + 1 : i;
    }

    @Override
    public void computeScroll() {
        // True while a slide is running; each frame moves page 0 and asks for the next frame.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                // On the page below, the strip of page 0 belongs to this view.
                return currentPage > 0 && downX >= offset;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // On the page below only a leftward drag counts; on page 0 only a rightward one
                // that starts in the edge zone, which is 64 px at density 2.
                boolean mayDrag = currentPage > 0 ? dx < 0 : dx > 0 && downX < edgeWidth;
                // The move must pass the touch slop and be more horizontal than vertical, so
                // vertical scrolling stays with the child pages.
                if (mayDrag && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            // Obtained on first use in a gesture, and recycled at up or cancel.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // A gesture taken at touch-down has not passed the direction check yet, so here
                // any horizontal move past the slop starts a drag.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scroller.forceFinished(true);
                    // Follows the finger from the offset at touch-down; setOffset clamps the
                    // result.
                    setOffset(downOffset + (int) (ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    // A fast fling wins by direction: 1200 px/s against a minimum of 800 opens. A
                    // slow release decides by position: offset 500 against a maximum of 918 is
                    // past the half (459), so it opens.
                    boolean open = Math.abs(velocity) > minFlingVelocity ? velocity > 0 : offset > getMaxOffset() / 2;
                    setCurrentPage(open ? 1 : 0, true);
                } else if (currentPage > 0) {
                    // A tap on the strip with no drag closes the page below.
                    showPreviousPage(true);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // A drag that is cancelled slides back to the rest position of the current page.
                if (dragging && ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    setCurrentPage(currentPage, true);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the page number and the adapter's own state, so the same pages can be rebuilt.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.page = currentPage;
        state.adapterState = adapter == null ? null : adapter.saveState();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        currentPage = saved.page;
        // Restored adapter state is only kept while the pages are not made yet; pages that already
        // exist stay as they are.
        if (pages == null) {
            restoredAdapterState = saved.adapterState;
        }
        // The layout that follows snaps the offset to the restored page.
        requestLayout();
    }

    /**
     * The constructor must read the fields in the order writeToParcel writes them: the page number
     * first, then the adapter state.
     */
    static class SavedState extends BaseSavedState {
        int page;
        Parcelable adapterState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            page = in.readInt();
            adapterState = in.readParcelable(SavedState.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(page);
            out.writeParcelable(adapterState, flags);
        }

        /**
         * Parcel needs this creator to rebuild the saved state during a restore.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
