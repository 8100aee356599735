package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.Log;
import ru.pelraro.fragments.view.FlingScroller;

/**
 * A list row: the message view as its first child, with the row's quick actions (a
 * QuickActionLayout) as its second. Swiping the row to the left slides the content away and
 * brings the actions in from the right edge. The swipe offset lives in a QuickActionState, which
 * the adapter keeps per position so a recycled row shows the offset of the item it now shows.
 */
@Log.LogConfig(level = Log.Level.D, tag = "QuickActionView")
public class QuickActionView extends ViewGroup {

    private static final Log LOG = Log.getLog(QuickActionView.class);

    private FlingScroller touchHelper;
    private GestureDetector gestureDetector;
    private GestureHandler gestureListener;
    private ActionBounceAnimator animator;
    private QuickActionState state;
    private ActionSelectionListener actionSelectionListener;
    private int position = -1;
    /** 0 until the first move of a gesture tells a swipe (1) from a vertical scroll (-1). */
    private int gestureDirection;

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionSelectionListener != null) {
                actionSelectionListener.onActionSelected(QuickActionView.this, v);
            }
        }
    };

    public QuickActionView(Context context) {
        this(context, null);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHelper = new FlingScroller(context);
        gestureListener = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureListener);
        animator = new ActionBounceAnimator();
        // setState swaps in the state's own helpers in place of those made above.
        setState(new QuickActionState(this));
    }

    public QuickActionState getState() {
        return state;
    }

    /**
     * Takes over the state with its offset and helpers; they now act on this view.
     */
    public void setState(QuickActionState state) {
        if (this.state != null) {
            // A pending frame of the old state's animator would otherwise still move this view.
            removeCallbacks(animator);
        }
        this.state = state;
        touchHelper = state.getTouchHelper();
        gestureDetector = state.getGestureDetector();
        gestureListener = state.getGestureListener();
        animator = state.getAnimator();
        // A recycled state may have driven another row, so the state and its helpers are pointed
        // at this view.
        state.setView(this);
        gestureListener.view = this;
        animator.view = this;
        // scrollerMsg is -1 at rest, 0 while closing, 1 while opening. A settle that was under way
        // goes on in this view.
        if (state.getScrollerMsg() != -1) {
            post(animator);
        }
        requestLayout();
    }

    public FlingScroller getTouchHelper() {
        return touchHelper;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public GestureHandler getGestureListener() {
        return gestureListener;
    }

    public ActionBounceAnimator getAnimator() {
        return animator;
    }

    public void setActionSelectionListener(ActionSelectionListener listener) {
        actionSelectionListener = listener;
    }

    public View getActionsLayout() {
        return getChildAt(1);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setQuickActions(QuickActions actions) {
        ((QuickActionLayout) getActionsLayout()).setActions(actions, actionClickListener);
        requestLayout();
    }

    /**
     * Positive directions reveal the actions, negative ones hide them.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // The offset stays within 0 and the actions width.
        return direction > 0 ? state.getDistance() < getMaxDistance() : state.getDistance() > 0;
    }

    /** True when the actions are open or opening. */
    boolean isOpened() {
        // While animating, the target counts; at rest, any offset above 0 counts as open.
        return state.getScrollerMsg() == -1 ? state.getDistance() > 0 : state.getScrollerMsg() == 1;
    }

    /**
     * Feeds one event of a touch gesture that started on this row. Returns true while the gesture
     * is a sideways swipe, which this row then owns.
     */
    boolean onSwipeEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new touch stops any running settle, so the finger catches the row where it is.
        if (action == MotionEvent.ACTION_DOWN) {
            gestureDirection = 0;
            state.setCurX(event.getX());
            state.setCurY(event.getY());
            removeCallbacks(animator);
            state.setScrollerMsg(-1);
        }
        state.setLastX(event.getX());
        // True only when onFling settled a swipe, since onDown and onScroll return false.
        boolean flung = gestureDetector.onTouchEvent(event);
        boolean swiping = gestureDirection > 0;
        // A release without a fling settles to the nearer end. With actions 300 px wide, 151 opens
        // and 150 closes.
        if (swiping && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            settle(state.getDistance() > getMaxDistance() / 2);
        }
        return swiping;
    }

    /** Slides the actions fully in or out. */
    void settle(boolean open) {
        int target = open ? getMaxDistance() : 0;
        removeCallbacks(animator);
        // scrollerMsg is set before the animation starts, so isOpened already reports the target.
        state.setScrollerMsg(open ? 1 : 0);
        // The delta may be negative: closing from 120 scrolls by -120.
        touchHelper.startScroll(state.getDistance(), 0, target - state.getDistance(), 0);
        post(animator);
    }

    /** Closes the actions at once. */
    void close() {
        removeCallbacks(animator);
        state.setScrollerMsg(-1);
        // Jumps straight to closed, with no animation.
        setDistance(0);
    }

    private int getMaxDistance() {
        View actions = getActionsLayout();
        return actions == null ? 0 : actions.getMeasuredWidth();
    }

    void setDistance(int distance) {
        // Clamped to 0..max. For example, a drag to -40 gives 0, and one to 350 with 300 px
        // actions gives 300.
        state.setDistance(Math.max(0, Math.min(distance, getMaxDistance())));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        View actions = getActionsLayout();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The content gets the full width, and the row takes the content's height.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();
        if (actions != null) {
            // Actions get at most the row width and exactly the content's height.
            actions.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The content is shifted left by the swipe offset, and the actions follow right behind its
     * right edge.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Clamped again, because a stored offset may exceed a width measured since.
        int distance = Math.min(state.getDistance(), getMaxDistance());
        View content = getChildAt(0);
        // Width 720, offset 200: content spans -200..520, actions start at 520.
        content.layout(-distance, 0, width - distance, height);
        View actions = getActionsLayout();
        if (actions != null) {
            actions.layout(width - distance, 0, width - distance + actions.getMeasuredWidth(), height);
        }
    }

    /**
     * Turns a sideways drag into the row's offset and a fling into opening or closing.
     */
    public static class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private QuickActionView view;

        public GestureHandler() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false keeps the detector's result limited to a fling.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The direction is decided once, on the first scroll of the gesture.
            if (view.gestureDirection == 0) {
                boolean sideways = Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
                view.gestureDirection = sideways && view.getMaxDistance() > 0 ? 1 : -1;
            }
            if (view.gestureDirection > 0) {
                // distanceX is positive when the finger moves left, which opens the actions.
                view.setDistance(view.state.getDistance() + Math.round(distanceX));
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (view.gestureDirection > 0) {
                // A fling to the left (negative velocity) opens; one to the right closes.
                view.settle(velocityX < 0);
                return true;
            }
            return false;
        }
    }

    /**
     * Moves the row's offset along the scroller, frame by frame, until it rests open or closed.
     */
    public static class ActionBounceAnimator implements Runnable {

        private QuickActionView view;

        public ActionBounceAnimator() {
        }

        @Override
        public void run() {
            FlingScroller scroller = view.touchHelper;
            if (scroller.computeScrollOffset()) {
                view.setDistance(scroller.getCurrX());
            }
            // Once the scroller finishes, the state returns to rest (-1); until then another frame
            // is posted.
            if (scroller.isFinished()) {
                view.state.setScrollerMsg(-1);
            } else {
                view.postOnAnimation(this);
            }
        }
    }

    /** Told when one of the row's action buttons is pressed. */
    public interface ActionSelectionListener {
        void onActionSelected(QuickActionView view, View action);
    }
}
