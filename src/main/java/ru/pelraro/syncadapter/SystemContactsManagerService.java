package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import ru.pelraro.Log;

/**
 * Merges the mail address books into the system contacts or takes them out again, as the
 * address-book sync setting says: enabling asks for a contacts sync of every mail account (the
 * sync adapter writes the contacts while the setting is on), disabling removes the mail accounts'
 * contacts from the system address book.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SystemContactsManagerService")
public class SystemContactsManagerService extends IntentService {

    public static final String ACTION_ENABLE = "enable_merge_local_contacts";
    public static final String ACTION_DISABLE = "disable_merge_local_contacts";

    private static final String ACCOUNT_TYPE = "com.my.mail";
    private static final Log LOG = Log.getLog(SystemContactsManagerService.class);

    public SystemContactsManagerService() {
        super("SystemContactsManagerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no action, or any other action, does nothing.
        if (ACTION_ENABLE.equals(intent.getAction())) {
            for (Account account : AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE)) {
                Bundle extras = new Bundle();
                // A manual request runs even when automatic sync is off for the account.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                // This only asks the sync manager. The sync adapter writes the contacts later, on
                // its own thread.
                ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
            }
        } else if (ACTION_DISABLE.equals(intent.getAction())) {
            // Removes the raw contacts of every account of this type, not of one login. As sync
            // adapter the rows go at once rather than being flagged as deleted.
            int removed = getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    RawContacts.ACCOUNT_TYPE + "=?", new String[] {ACCOUNT_TYPE});
            LOG.d("removed contacts: " + removed);
        }
    }
}
