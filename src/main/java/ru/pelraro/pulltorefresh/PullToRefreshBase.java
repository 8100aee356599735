package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.my.mail.R;

import ru.pelraro.pulltorefresh.loading.LoadingLayout;

/**
 * Wraps a scrolling view so that pulling it on past its end shows a loading layout; letting go
 * once the whole loading layout is out starts a refresh, which lasts until
 * {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** Pulled down at the top of the content. */
        PULL_DOWN_TO_REFRESH,
        /** Pulled up at the bottom of the content. */
        PULL_UP_TO_REFRESH
    }

    /** Pull-start listener: called when a pull begins. */
    public interface OnPullStartListener {
        void onPullStart();
    }

    /** Refresh listener: called when a refresh starts. */
    public interface OnRefreshListener {
        void onPullToRefresh();
    }

    /** The content moves half as far as the finger. */
    static final float FRICTION = 2.0f;
    private static final int SCROLL_DURATION = 250;

    /**
     * State goes RESET, then PULL_TO_REFRESH, then RELEASE_TO_REFRESH, then REFRESHING. It returns
     * to RESET on release without refresh or through onRefreshComplete.
     */
    static final int STATE_RESET = 0;
    static final int STATE_PULL_TO_REFRESH = 1;
    static final int STATE_RELEASE_TO_REFRESH = 2;
    static final int STATE_REFRESHING = 3;

    /**
     * Kept because updateLoadingLayout reads the styled attributes again each time the mode
     * changes.
     */
    private final AttributeSet attrs;
    private final T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final Scroller scroller;
    /**
     * Minimum travel in the pull direction before the gesture is taken from the content.
     */
    private final int touchSlop;

    private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
    private LoadingLayout loadingLayout;
    private int loadingLayoutSize;
    private int state = STATE_RESET;
    private boolean pullToRefreshEnabled = true;
    private boolean beingDragged;
    /**
     * Start of the pull. The scroll distance is always measured from here, while lastY follows the
     * finger.
     */
    private float initialY;
    private float lastY;
    private float lastX;
    /**
     * Kept so a loading layout rebuilt for a new mode gets the same texts.
     */
    private CharSequence subText;
    private String refreshingLabel;
    private OnRefreshListener refreshListener;
    private OnPullStartListener pullStartListener;
    private View emptyView;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Called from the constructor, so subclass field initializers have not run yet when it
        // executes.
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Height 0 with weight 1 lets the content take all the space the loading layout leaves.
        addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        if (a.hasValue(R.styleable.PullToRefresh_ptrAdapterViewBackground)) {
            refreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_ptrAdapterViewBackground));
        }
        a.recycle();
        // Runs after the wrapper is added, so index 0 can place a pull-down layout above it.
        updateLoadingLayout();
    }

    /**
     * Makes the view that is pulled; it fills this view apart from the loading layout.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the content shows its first line, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** True when the content shows its last line, so a pull up may start. */
    protected abstract boolean isReadyForPullUp();

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** Sets the mode. */
    public void setMode(Mode mode) {
        // The loading layout is only rebuilt when the mode actually changes.
        if (this.mode != mode) {
            this.mode = mode;
            updateLoadingLayout();
        }
    }

    /** Sets the refresh listener. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** Sets the listener told when a pull begins. */
    public void setOnPullStartListener(OnPullStartListener listener) {
        pullStartListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public void setRefreshingLabel(String label) {
        refreshingLabel = label;
        // loadingLayout is never null here, because the constructor already built it.
        loadingLayout.setRefreshingLabel(label);
    }

    /**
     * Sets the second line of the loading layout; empty hides it.
     */
    public void setSubText(CharSequence text) {
        subText = text;
        loadingLayout.setSubText(text);
    }

    boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /**
     * Shows the refreshing layout and starts a refresh, as a completed pull does.
     */
    public void setRefreshing() {
        // Does nothing while a refresh runs, so the listener is not called twice.
        if (!isRefreshing()) {
            startRefresh();
        }
    }

    /**
     * Ends the refresh: the loading layout scrolls away and is ready for the next pull.
     */
    public void onRefreshComplete() {
        // Also ends a drag still in progress and scrolls the content back to rest.
        if (state != STATE_RESET) {
            state = STATE_RESET;
            beingDragged = false;
            loadingLayout.reset();
            smoothScrollTo(0);
        }
    }

    /**
     * Puts the view shown instead of empty content into the frame of the refreshable view.
     */
    public void setEmptyView(View view) {
        // The old empty view is removed only if this wrapper holds it.
        if (emptyView != null && emptyView != view && emptyView.getParent() == refreshableViewWrapper) {
            refreshableViewWrapper.removeView(emptyView);
        }
        emptyView = view;
        // A view that already has a parent is recorded but not moved into the frame.
        if (view != null && view.getParent() == null) {
            refreshableViewWrapper.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void updateLoadingLayout() {
        if (loadingLayout != null) {
            // The old layout goes before the new one is added, so only one is ever attached.
            removeView(loadingLayout);
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        loadingLayout = new LoadingLayout(getContext(), mode, a);
        a.recycle();
        // While no label was set, the layout keeps its own default.
        if (refreshingLabel != null) {
            loadingLayout.setRefreshingLabel(refreshingLabel);
        }
        loadingLayout.setSubText(subText);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (mode == Mode.PULL_DOWN_TO_REFRESH) {
            // Index 0 places it above the content. Otherwise it is appended below.
            addView(loadingLayout, 0, params);
        } else {
            addView(loadingLayout, params);
        }
        // Measured unbounded because it has not been laid out yet. Its natural height becomes
        // loadingLayoutSize.
        loadingLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        loadingLayoutSize = loadingLayout.getMeasuredHeight();
        // The loading layout waits just outside the visible area until the content is pulled.
        if (mode == Mode.PULL_DOWN_TO_REFRESH) {
            // For example, a 60 px layout gets padding -60, which places it just above the top
            // edge.
            setPadding(0, -loadingLayoutSize, 0, 0);
        } else {
            setPadding(0, 0, 0, -loadingLayoutSize);
        }
        // Any scroll offset belonged to the previous layout, so it starts again from rest.
        scrollTo(0, 0);
    }

    private boolean isReadyForPull() {
        return mode == Mode.PULL_DOWN_TO_REFRESH ? isReadyForPullDown() : isReadyForPullUp();
    }

    /** Signed so that a pull in the mode's direction is positive. */
    private float pullDistance(float fromY, float toY) {
        // For example, a pull down from y 100 to 160 gives 60, and the same move in pull-up mode
        // gives -60.
        return mode == Mode.PULL_DOWN_TO_REFRESH ? toY - fromY : fromY - toY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or when disabled, every touch goes straight to the content.
        if (!pullToRefreshEnabled || isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down event is never intercepted. It only records the start point when a pull
                // could begin.
                beingDragged = false;
                if (isReadyForPull()) {
                    initialY = lastY = ev.getY();
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isReadyForPull()) {
                    float dy = pullDistance(lastY, ev.getY());
                    // The move must beat the slop and the sideways travel, so horizontal swipes
                    // and pulls the wrong way stay with the content.
                    if (dy > touchSlop && dy > Math.abs(ev.getX() - lastX)) {
                        lastY = ev.getY();
                        startDrag();
                    }
                }
                break;
            default:
                beingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the content, which then receives
        // ACTION_CANCEL.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullToRefreshEnabled || isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    initialY = lastY = ev.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves count only after the intercept has started a drag.
                if (beingDragged) {
                    lastY = ev.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // A refresh starts only on a real lift in the release state. A cancel or a
                    // short pull scrolls back.
                    if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        state = STATE_RESET;
                        loadingLayout.reset();
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void startDrag() {
        beingDragged = true;
        if (pullStartListener != null) {
            pullStartListener.onPullStart();
        }
    }

    /**
     * Moves the content with the finger and flips between "pull" and "release" as the loading
     * layout becomes wholly visible or not.
     */
    private void pullEvent() {
        // Backward moves clamp at 0, and the result is halved and rounded. For example, 121 px of
        // finger travel gives 61.
        int distance = Math.round(Math.max(pullDistance(initialY, lastY), 0) / FRICTION);
        // A negative scroll moves the content down, so the loading layout appears from above.
        scrollTo(0, mode == Mode.PULL_DOWN_TO_REFRESH ? -distance : distance);
        // The move must be strictly beyond the layout. With a 60 px layout, 61 is the first
        // distance that flips the state.
        if (distance > loadingLayoutSize) {
            if (state != STATE_RELEASE_TO_REFRESH) {
                state = STATE_RELEASE_TO_REFRESH;
                loadingLayout.releaseToRefresh();
            }
        } else if (state != STATE_PULL_TO_REFRESH) {
            // The pull look is restored only when coming back from release. After a reset the
            // layout already shows it.
            if (state == STATE_RELEASE_TO_REFRESH) {
                loadingLayout.pullToRefresh();
            }
            state = STATE_PULL_TO_REFRESH;
        }
    }

    private void startRefresh() {
        state = STATE_REFRESHING;
        loadingLayout.refreshing(subText);
        // Stops at exactly the layout's size, so it stays fully shown during the refresh.
        smoothScrollTo(mode == Mode.PULL_DOWN_TO_REFRESH ? -loadingLayoutSize : loadingLayoutSize);
        if (refreshListener != null) {
            // The state is already REFRESHING, so a setRefreshing call from the listener does
            // nothing.
            refreshListener.onPullToRefresh();
        }
    }

    private void smoothScrollTo(int y) {
        // Drops any running animation, so the new one starts from the current scroll.
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            // Each frame invalidates again until the scroller reports it is done.
            postInvalidate();
        }
    }
}
