package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.mailbox.MailsFilterFactory;

/**
 * The message list. The adapter it is given is shown through a QuickActionsAdapter, so each row
 * can be swiped open to show its quick actions; the factory makes those actions. At most one row
 * is open at a time (getOpenedPosition, -1 for none).
 */
public class QAListView extends ListView implements QuickActionView.ActionSelectionListener {

    /**
     * The adapter the caller passed in, not the wrapper; getWrappedAdapter hands it back.
     */
    private ListAdapter wrappedAdapter;
    private MailsFilterFactory filterFactory;
    private View actionsLayout;
    private int openedPosition = -1;
    private QuickActionState openedState;
    /** The row the current gesture started on, if it has quick actions. */
    private QuickActionView touchedRow;
    private boolean swiping;

    public QAListView(Context context) {
        super(context);
    }

    public QAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterFactory(MailsFilterFactory filterFactory) {
        this.filterFactory = filterFactory;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrappedAdapter = adapter;
        // Positions and states from the previous adapter mean nothing for the new one, so no row
        // counts as open.
        openedPosition = -1;
        openedState = null;
        // A null adapter is passed on as is. The factory is read here, so call setFilterFactory
        // before setAdapter.
        super.setAdapter(adapter == null ? null
                : new QuickActionsAdapter(adapter, getContext(), this, scrollCallback, filterFactory));
    }

    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    public int getOpenedPosition() {
        return openedPosition;
    }

    /** Slides the open row's actions out; one that is scrolled away just closes. */
    public void closeQuickActions() {
        if (openedState != null) {
            QuickActionView row = findRow(openedState);
            if (row != null) {
                row.settle(false);
            } else {
                // The open row is scrolled off screen, so there is no view to animate. Only its
                // stored offset is reset, and it lays out closed when shown again.
                openedState.setDistance(0);
            }
        }
        openedPosition = -1;
        openedState = null;
    }

    private final ListScrollCallback scrollCallback = new ListScrollCallback() {
        @Override
        public boolean hasActionsLayout() {
            return actionsLayout != null;
        }

        @Override
        public void setActionsLayout(View layout) {
            actionsLayout = layout;
        }
    };

    /** An action button closes its row and runs the action its tag holds. */
    @Override
    public void onActionSelected(QuickActionView view, View action) {
        // Closes first, so the action runs with no row open. The button's tag must be an
        // OnClickListener, as bindAction sets it.
        closeQuickActions();
        ((View.OnClickListener) action.getTag()).onClick(action);
    }

    /**
     * A sideways drag that starts on a row goes to that row, and the list no longer sees the
     * gesture; everything else reaches the list as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The row is picked once per gesture, on the down event. Later events of the gesture go to
        // it even if the finger leaves it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swiping = false;
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // pointToPosition gives an adapter position, while getChildAt counts from the first
            // visible row.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            touchedRow = child instanceof QuickActionView ? (QuickActionView) child : null;
        }
        // Touches outside any row, or on a row without quick actions, reach only the list.
        if (touchedRow == null) {
            return super.dispatchTouchEvent(ev);
        }
        boolean swipe = touchedRow.onSwipeEvent(ev);
        // Runs once, on the first event the row claims as a swipe. The parent stops intercepting,
        // any other open row closes, and the list gets a cancel so it drops the press or scroll it
        // was tracking.
        if (swipe && !swiping) {
            swiping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            if (openedState != null && openedState != touchedRow.getState()) {
                closeQuickActions();
            }
            // A copy is cancelled so the original event still reaches the row and the checks below
            // unchanged.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        int action = ev.getActionMasked();
        // At the end of a swipe the row's result is recorded. An open row becomes the one open
        // row; closing the open row clears it.
        if (swiping && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            if (touchedRow.isOpened()) {
                openedPosition = touchedRow.getPosition();
                openedState = touchedRow.getState();
            } else if (openedState == touchedRow.getState()) {
                openedPosition = -1;
                openedState = null;
            }
            touchedRow = null;
        }
        // While swiping, the list sees nothing more of the gesture.
        return swiping || super.dispatchTouchEvent(ev);
    }

    /**
     * Matches by state identity. Returns null when no visible row holds that state.
     */
    private QuickActionView findRow(QuickActionState state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof QuickActionView && ((QuickActionView) child).getState() == state) {
                return (QuickActionView) child;
            }
        }
        return null;
    }

    /** Lets every row share the actions layout of the first one. */
    public interface ListScrollCallback {
        boolean hasActionsLayout();

        void setActionsLayout(View actionsLayout);
    }
}
