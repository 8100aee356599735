/*
 * Offers a fixed list of address suggestions in the drop-down layout. A row whose text equals the
 * show-more string gets the given click listener, and every other row has its listener cleared.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.my.mail.R;

import java.util.List;

/**
 * Free addresses offered under the login field. The list does not narrow as the user types; the
 * "show more" row runs the given listener.
 */
public class EmailSuggestionAdapter extends ArrayAdapter<String> {
    private final List<String> mSuggestions;
    private final View.OnClickListener mMoreListener;

    public EmailSuggestionAdapter(Context context, List<String> suggestions, View.OnClickListener moreListener) {
        super(context, R.layout.reg_spinner_dropdown, suggestions);
        mSuggestions = suggestions;
        mMoreListener = moreListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the listener and clickability are set on every bind; this clears a
        // show-more listener left on a reused row.
        View view = super.getView(position, convertView, parent);
        boolean more = getItem(position).equals(getContext().getString(R.string.show_more));
        view.setOnClickListener(more ? mMoreListener : null);
        view.setClickable(more);
        return view;
    }

    @Override
    public Filter getFilter() {
        // Whatever is typed, the filter returns the whole suggestion list and its size, and
        // publishing only asks the list to redraw.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = mSuggestions;
                results.count = mSuggestions.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
