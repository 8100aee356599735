/*
 * Fills the entry list once from the content provider, then grows it as the screen adds recent or
 * header addresses. The Filter matches typed text against a copy of that list and publishes the
 * matches into the shown list, which is all that getCount, getItem and getView read. Selected
 * emails are only checked while filtering, so changing them takes effect on the next filter pass.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;

/**
 * Address suggestions for the recipient fields: the current account's stored address book plus
 * addresses used in this screen. An entry matches when its address or a word of its name starts
 * with the typed text; addresses already added as recipients are left out.
 */
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable {

    public static class Entry {
        public final String name;
        public final String email;

        public Entry(String name, String email) {
            this.name = name;
            this.email = email;
        }

        @Override
        public String toString() {
            return email;
        }
    }

    private final Context context;
    /**
     * Holds all known entries in suggestion order: screen addresses in front, then contacts by
     * priority. Each email appears once, compared ignoring case.
     */
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Compared exactly, case included, unlike the duplicate check in add.
     */
    private final Set<String> selectedEmails = new HashSet<String>();
    /**
     * Replaced whole by publishResults; it starts empty, so nothing shows before the first filter
     * pass.
     */
    private List<Entry> shown = new ArrayList<Entry>();

    public AddressbookAutoCompleteAdapter(Context context) {
        this.context = context;
        // The contacts query runs on the calling thread, during construction.
        loadContacts();
    }

    private void loadContacts() {
        for (Contact contact : queryContacts(context)) {
            add(contact.getDisplayName(), contact.getEmail(), false);
        }
    }

    /**
     * The stored address book of the current account, highest priority first; empty without an
     * account.
     */
    public static List<Contact> queryContacts(Context context) {
        List<Contact> contacts = new ArrayList<Contact>();
        MailboxProfile profile = ((MailApplication) context.getApplicationContext()).getDataManager().getMailboxContext().getProfile();
        Cursor cursor = profile == null ? null : context.getContentResolver().query(Contact.CONTENT_URI, null, "account = ?",
                new String[]{profile.getLogin()}, "priority DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column indexes are looked up by name for each row, and every Contact is
                    // tagged with the profile's login.
                    contacts.add(new Contact(cursor.getString(cursor.getColumnIndex("email")),
                            cursor.getString(cursor.getColumnIndex("first_name")), cursor.getString(cursor.getColumnIndex("last_name")),
                            cursor.getString(cursor.getColumnIndex("nick")), cursor.getInt(cursor.getColumnIndex("priority")),
                            profile.getLogin()));
                }
            } finally {
                // Closed in finally, so a failing row read still releases the cursor.
                cursor.close();
            }
        }
        return contacts;
    }

    private void add(String name, String email, boolean first) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // If the email is already known in any case, the call is ignored, so a later header
        // address neither moves nor renames an existing entry.
        for (Entry entry : entries) {
            if (entry.email.equalsIgnoreCase(email)) {
                return;
            }
        }
        // With no name, the email doubles as the display name, so name matching also tests it.
        Entry entry = new Entry(TextUtils.isEmpty(name) ? email : name, email);
        // Screen addresses go in front: adding a and then b leaves b, a, then the contacts.
        if (first) {
            entries.add(0, entry);
        } else {
            entries.add(entry);
        }
    }

    public void addRecentEmail(String email) {
        add(null, email, true);
    }

    /**
     * Adds every address of a list such as a Reply-To header.
     */
    public void addAddress(String addresses) {
        if (addresses != null) {
            for (Address address : AddressParser.parse(addresses)) {
                add(address.getName(), address.getEmail(), true);
            }
        }
    }

    public void addSelectedEmail(String email) {
        selectedEmails.add(email);
    }

    public void removeSelectedEmail(String email) {
        selectedEmails.remove(email);
    }

    public Entry getEntry(int position) {
        return shown.get(position);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current shown list, so they change whenever results are
        // published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Entry entry = shown.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.email);
        return view;
    }

    private boolean matches(Entry entry, String prefix) {
        // The filter has already lowercased the prefix; "te" matches "Sales Team" through its
        // second word.
        if (entry.email.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            return true;
        }
        for (String word : entry.name.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (word.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Entry> found = new ArrayList<Entry>();
                // The recipient field keeps a zero-width space in front of the typed text.
                String prefix = constraint == null ? "" : constraint.toString().replace("\u200B", "").trim().toLowerCase(Locale.ROOT);
                // An empty or whitespace-only constraint gives no suggestions rather than all
                // entries.
                if (prefix.length() > 0) {
                    // Iterates over a copy because this runs on the Filter's worker thread, while
                    // add may change the list on the main thread.
                    for (Entry entry : new ArrayList<Entry>(entries)) {
                        if (!selectedEmails.contains(entry.email) && matches(entry, prefix)) {
                            found.add(entry);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapped in on the main thread; the notify makes the list re-read its count and
                // rows.
                shown = (List<Entry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts only its email into the field, not the name.
                return ((Entry) resultValue).email;
            }
        };
    }
}
