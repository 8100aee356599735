package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostSyncManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;

import static org.junit.Assert.assertEquals;

/**
 * The contacts sync, as the system's sync manager runs it (twice, as it does over time): the
 * stand-in's address book of the account reaches the app's contact table and the system contacts
 * under that account, once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AddressBookSyncTest {

    /** The system contacts: raw contacts and their data rows, kept in lists. */
    public static class SystemContacts extends ContentProvider {
        final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
        final List<ContentValues> data = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = uri.getPath().startsWith("/raw_contacts") ? rawContacts : data;
            table.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(table.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rawContacts.size();
            for (ContentValues raw : new ArrayList<ContentValues>(rawContacts)) {
                if (raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME).equals(args[0])) {
                    rawContacts.remove(raw);
                    data.clear();
                }
            }
            return before - rawContacts.size();
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private MailServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = new MailServer(0).start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort())
                .putBoolean("addressbook_sync", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addressBookReachesContactTableAndSystemContacts() throws Exception {
        SystemContacts contacts = Robolectric.setupContentProvider(SystemContacts.class, ContactsContract.AUTHORITY);
        Account account = new Account("ivan@mail.example", "com.my.mail");
        AccountManager.get(context).addAccountExplicitly(account, "secret1", null);
        MailboxProfile profile = new MailboxProfile(account.name, "secret1");
        profile.setType(Authenticator.Type.DEFAULT);
        MailContentProvider.getAccountDao(context).create(profile);

        for (int run = 0; run < 2; run++) {
            HostSyncManager.sync(account, ContactsContract.AUTHORITY, new Bundle());
        }

        TreeSet<String> emails = new TreeSet<String>();
        for (ContentValues row : contacts.data) {
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                emails.add(row.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));
            }
        }
        assertEquals("[anna@mail.example, boris@mail.example, olga@gmail.com]", emails.toString());
        assertEquals(3, contacts.rawContacts.size());
        assertEquals(account.name, contacts.rawContacts.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
        assertEquals("Anna Smirnova", contacts.data.get(0).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

        Cursor stored = context.getContentResolver().query(Contact.CONTENT_URI, null, "account = ?",
                new String[] { account.name }, "priority DESC");
        assertEquals(3, stored.getCount());
        stored.moveToFirst();
        assertEquals("anna@mail.example", stored.getString(stored.getColumnIndex("email")));
        stored.close();
    }
}
