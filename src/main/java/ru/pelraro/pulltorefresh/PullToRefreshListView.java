/*
 * Plugs a list into the pull-to-refresh base. On each touch the base asks the two readiness checks
 * whether a pull may start, and they answer from the list's adapter and the positions of its edge
 * children.
 */
package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelraro.fragments.view.quickactions.QAListView;

/**
 * A list that refreshes when pulled past its first (or last) item.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new QAListView(context, attrs);
        // The layout's id belongs to this view, not to the inner list.
        list.setId(android.R.id.list);
        return list;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * The view also becomes the list's empty view, shown while the list has no items.
     */
    @Override
    public void setEmptyView(View view) {
        // The base puts the view into the list's frame, and the list then shows or hides it by its
        // item count.
        super.setEmptyView(view);
        getRefreshableView().setEmptyView(view);
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView list = getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        // With no adapter or no items there is nothing to scroll, so a pull may start.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        View first = list.getChildAt(0);
        // Ready only when the first item is the top child and its top sits at or below the top
        // padding; a first child scrolled up by even one pixel gives false.
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView list = getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // Mirrors the top check: the last item must be showing, and its bottom must lie within the
        // height minus the bottom padding.
        return list.getLastVisiblePosition() == adapter.getCount() - 1 && last != null
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
