package ru.pelraro.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's contacts provider (com.android.contacts) under Robolectric, which has none: raw
 * contacts and their data rows, kept in lists. Sync adapters write into it; a delete takes the raw
 * contacts whose columns named in the selection ("column=? AND ...") equal the arguments, with
 * their data rows.
 */
public class HostContacts extends ContentProvider {
    /**
     * Public so tests can inspect what the sync adapter wrote.
     */
    public final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
    public final List<ContentValues> data = new ArrayList<ContentValues>();
    private long lastId;

    /** Registers the provider for the contacts authority, as a device has it. */
    public static HostContacts install() {
        return Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // One counter serves raw contacts and data rows, so ids are unique across both and start
        // at 1. The id is written into the caller's values.
        values.put(ContactsContract.RawContacts._ID, ++lastId);
        (uri.getPath().startsWith("/raw_contacts") ? rawContacts : data).add(values);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // "account_name=? AND account_type=?" splits into ["account_name", "account_type"], and
        // args are matched to these columns by position.
        String[] columns = selection.split("\\s*=\\s*\\?\\s*(AND\\s*)?");
        int before = rawContacts.size();
        // Iterates over a copy so matches can be removed from the list.
        for (ContentValues raw : new ArrayList<ContentValues>(rawContacts)) {
            boolean matches = true;
            for (int i = 0; i < columns.length; i++) {
                // Values are compared as strings. A column missing from the row never matches.
                matches &= args[i].equals(raw.getAsString(columns[i].trim()));
            }
            if (matches) {
                rawContacts.remove(raw);
                for (ContentValues row : new ArrayList<ContentValues>(data)) {
                    // Data rows of a removed raw contact go with it.
                    if (raw.getAsLong(ContactsContract.RawContacts._ID).equals(row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))) {
                        data.remove(row);
                    }
                }
            }
        }
        // Only raw contacts are counted, not the data rows removed with them.
        return before - rawContacts.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
