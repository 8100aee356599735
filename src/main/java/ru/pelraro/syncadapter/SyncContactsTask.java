/*
 * Builds one batch of content provider operations and applies it at once: first a delete of every
 * raw contact of the account, then three inserts per contact. Each contact's name and address
 * inserts refer back to the raw contact inserted just before them, so the batch order must be
 * kept. A failing batch is only logged.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Writes an account's address book into the system contacts under that account: its old raw
 * contacts go, and each contact comes back as a raw contact with a name and an e-mail address.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SyncContactsTask")
public class SyncContactsTask {

    private static final Log LOG = Log.getLog(SyncContactsTask.class);

    private final Context mContext;
    private final Account mAccount;
    private final List<Contact> mContacts;

    public SyncContactsTask(Context context, Account account, List<Contact> contacts) {
        mContext = context;
        mAccount = account;
        mContacts = contacts;
    }

    /**
     * Marks a URI as coming from a sync adapter, so the contacts provider removes deleted rows
     * outright and does not treat these writes as changes to sync back.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    public void sync() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Matches on both account name and type, so raw contacts of another account type with the
        // same name are kept.
        ops.add(ContentProviderOperation.newDelete(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI))
                .withSelection(ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                        new String[] { mAccount.name, mAccount.type })
                .build());
        Uri data = asSyncAdapter(ContactsContract.Data.CONTENT_URI);
        for (Contact contact : mContacts) {
            // Index of the raw contact insert about to be added; both data rows use its result as
            // their raw contact id. For the first contact this is 1, because the delete sits at 0;
            // for the second contact it is 4.
            int back = ops.size();
            // Allowing a yield lets the provider commit between contacts in a long batch.
            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(data)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName())
                    .build());
            ops.add(ContentProviderOperation.newInsert(data)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, back)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.getEmail())
                    .build());
        }
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            LOG.i("contacts of " + mAccount.name + " not written: " + e);
        }
    }
}
