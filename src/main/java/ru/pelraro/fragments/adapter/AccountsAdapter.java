/*
 * Gives a spinner the account list, taken from the application's data manager once, at
 * construction. It also listens to that spinner's selections: each one stores the position and
 * notifies observers, so the drop-down redraws with the check mark on the new row. The closed view
 * and the drop-down rows share one bind step that puts the login into a text view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

import org.holoeverywhere.widget.AdapterView;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The signed-in accounts by login, for choosing one; the chosen one is checked in the drop-down.
 */
public class AccountsAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

    private final LayoutInflater inflater;
    private final List<MailboxProfile> accounts;
    /**
     * Starts at 0, so the first account is checked until a selection arrives.
     */
    private int selected;

    public AccountsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        accounts = ((MailApplication) context.getApplicationContext()).getDataManager().getAccounts();
    }

    public int getPosition(MailboxProfile profile) {
        // Returns -1 when the profile is not in the list; the match uses List.indexOf and so the
        // profile's equals.
        return accounts.indexOf(profile);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public MailboxProfile getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not account ids.
        return position;
    }

    /** The chosen login, small and light, to fit under the title of the top bar. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) bind(position, convertView, parent, android.R.layout.simple_spinner_item);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        ((CheckedTextView) view).setChecked(position == selected);
        return view;
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused without checking which layout it came from; both layouts are
        // treated as a single TextView here.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) view).setText(getItem(position).getLogin());
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
