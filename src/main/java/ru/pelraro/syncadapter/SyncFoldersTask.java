/*
 * Replaces, in one ORMLite batch, every stored contact row of one login with a list handed in at
 * construction, then tells content observers of the contact URI that the table changed. The
 * context, login and list are fixed when the task is built. sync() does the whole job and reports
 * failure only through the log.
 */
package ru.pelraro.syncadapter;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Replaces the stored address book of one login (the contact table the autocomplete reads) with
 * the one just fetched from the server.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SyncFoldersTask")
public class SyncFoldersTask {

    private static final Log LOG = Log.getLog(SyncFoldersTask.class);

    private final Context mContext;
    private final String mLogin;
    private final List<Contact> mContacts;

    public SyncFoldersTask(Context context, String login, List<Contact> contacts) {
        mContext = context;
        mLogin = login;
        mContacts = contacts;
    }

    public void sync() {
        try {
            final Dao<Contact, Integer> dao = MailContentProvider
                    .getDataBaseHelper(mContext, MailContentProvider.AUTHORITY).getDao(Contact.class);
            dao.callBatchTasks(new java.util.concurrent.Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DeleteBuilder<Contact, Integer> delete = dao.deleteBuilder();
                    // Only rows whose account column equals the login are removed, so the contacts
                    // of other logins stay.
                    delete.where().eq("account", mLogin);
                    delete.delete();
                    for (Contact contact : mContacts) {
                        dao.create(contact);
                    }
                    return null;
                }
            });
            // Reached only when the batch finished without an exception.
            mContext.getContentResolver().notifyChange(Contact.CONTENT_URI, null);
        } catch (Exception e) {
            // Any failure is only logged, and sync() returns normally.
            LOG.i("address book of " + mLogin + " not stored: " + e);
        }
    }
}
