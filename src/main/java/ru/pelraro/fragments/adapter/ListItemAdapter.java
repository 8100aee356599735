package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInfo;

/**
 * The attachments of a message, one row each, showing the attachment's name.
 */
public class ListItemAdapter<T extends AttachInfo> extends ArrayAdapter<T> {

    public ListItemAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    public T getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
