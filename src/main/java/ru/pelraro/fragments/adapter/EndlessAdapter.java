/*
 * Wraps a list adapter and appends a footer row while more data may exist. The first time the
 * footer is shown, a background task calls loadMore, and its result decides whether the footer
 * stays. After success onLoadComplete runs on the main thread; after failure onLoadError decides
 * whether more is still offered. In both cases the footer is dropped, so the next display creates
 * a new one and starts another load. hasMore is atomic because the background thread writes it.
 */
package ru.pelraro.fragments.adapter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "EndlessAdapter")
public abstract class EndlessAdapter extends AdapterWrapper {
    private View footer = null;
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    protected boolean autoLoad = true;
    public final int footerViewType;
    private static final Log log = Log.getLog(EndlessAdapter.class);

    public EndlessAdapter(BaseAdapter adapter) {
        super(adapter);
        // The footer takes the first type id after the base count; for example, a base count of 2
        // gives the footer id 2, and getViewTypeCount reports 3.
        footerViewType = super.getViewTypeCount();
    }

    protected void setHasMore(boolean hasMore) {
        this.hasMore.set(hasMore);
    }

    protected boolean hasMore() {
        return hasMore.get();
    }

    public View getFooter() {
        return footer;
    }

    public void setFooter(View footer) {
        this.footer = footer;
    }

    /**
     * Adds one row while hasMore holds, so 20 messages give 21 rows.
     */
    @Override
    public int getCount() {
        if (hasMore.get()) {
            return super.getCount() + 1;
        }
        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position == getWrappedAdapter().getCount() ? footerViewType : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * The footer view is kept and reused instead of going through convertView. A non-null footer
     * means a load is already running, so no second task starts.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (position == super.getCount() && hasMore.get()) {
            // showing the footer for the first time starts loading the next portion
            if (footer == null) {
                footer = createFooterView(parent);
                new LoadMoreTask().execute();
            }
            result = footer;
        } else {
            result = super.getView(position, convertView, parent);
        }
        return result;
    }

    protected boolean onLoadError(View v, Exception e) {
        return false;
    }

    /**
     * Runs on a background thread; the return value says whether further data remains.
     */
    protected abstract boolean loadMore();

    protected abstract void onLoadComplete();

    protected abstract  View createFooterView(ViewGroup parent);

    /**
     * Turning auto-load off refreshes the list; turning it on does not.
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        if (!this.autoLoad) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns false for any wrapped adapter that is not a BaseMailMessageAdapter.
     */
    public boolean hasCheckedItems() {
        BaseAdapter adapter = (BaseAdapter) getWrappedAdapter();
        if (adapter instanceof BaseMailMessageAdapter) {
            return ((BaseMailMessageAdapter) adapter).getSelection().size() > 0;
        }
        return false;
    }

    class LoadMoreTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;
            try {
                hasMore.set(loadMore());
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                onLoadComplete();
            } else {
                // The error handler's return value becomes hasMore, so the default false removes
                // the footer row.
                hasMore.set(onLoadError(footer, e));
            }
            // Clearing the footer lets the next display of the last row create a new one and start
            // the next load.
            footer = null;
            notifyDataSetChanged();
        }

    }
}
