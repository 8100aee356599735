/*
 * Generic ListView adapter that shows a list of objects with a single row layout. It inflates a
 * row only when no recycled view is passed in, and hands both row setup and value binding to a
 * DataViewBinder built from the given field names and view ids.
 */
package ru.pelraro.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class DataAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> items;
    private DataViewBinder<T> binder;
    private int layoutId;


    public DataAdapter(Context context, List<T> items, int layoutId, String[] fields, int[] viewIds) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.binder = new DataViewBinder<T>(context, fields, viewIds);
    }

    public int getCount() {
        // A null list is shown as empty, although getItem, getView and addItem still need a real
        // list.
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows already carry the binder's ViewHolder tag, so only new rows are inflated
        // and prepared.
        if (convertView == null) {
            convertView = inflateView(parent);
        }
        bindItem(convertView, position);
        return convertView;
    }

    private void bindItem(View convertView, int position) {
        binder.bindView(convertView, items.get(position), position);
    }

    private View inflateView(ViewGroup parent) {
        View holderHolder = LayoutInflater.from(context).inflate(layoutId, parent, false);
        binder.initViewHolder(holderHolder);
        return holderHolder;
    }

    public void setItems(List<T> items) {
        this.items = items;
        // Invalidated rather than changed, because the whole backing list is replaced.
        notifyDataSetInvalidated();
    }

    public void addItem(T item) {
        // Adds to the caller's list in place, so the list must be non-null and modifiable.
        items.add(item);
        notifyDataSetChanged();
    }
}
