/*
 * Runs the contacts sync against a local MailServer the way the system sync manager would, twice.
 * It checks the result both in the system contacts and in the app's contact table. Before each
 * test the server's port goes into preferences with address-book sync switched on. The account
 * exists in the account manager and in the app's account table before syncing. Counting raw
 * contacts after both runs shows the second run added no duplicates.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TreeSet;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostContacts;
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

    private MailServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // The server starts on port 0 and its port is read back with getPort, so the preference
        // points at wherever it actually listens.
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
        HostContacts contacts = HostContacts.install();
        Account account = new Account("ivan@mail.example", "com.my.mail");
        AccountManager.get(context).addAccountExplicitly(account, "secret1", null);
        MailboxProfile profile = new MailboxProfile(account.name, "secret1");
        profile.setType(Authenticator.Type.DEFAULT);
        // The account is stored in the app's account table under the same name as the system
        // account, with the default authenticator type.
        MailContentProvider.getAccountDao(context).create(profile);

        for (int run = 0; run < 2; run++) {
            HostSyncManager.sync(account, ContactsContract.AUTHORITY, new Bundle());
        }

        // A TreeSet sorts and deduplicates the addresses, so this check alone would not catch a
        // contact written twice; the raw contact count below does.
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
