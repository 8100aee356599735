/*
 * Runs an account sync by loading the mailbox profile whose id is the account name, making sure it
 * has an active session, and issuing a contacts load command for that profile. When the command
 * finishes with an OK status and a contact list, folders are synced from that result. If the
 * contacts setting allows it, contacts are also synced into the system account. The sync
 * framework's extras, provider and result object are not used.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "SyncAdapter")
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final Log LOG = Log.getLog(MailSyncAdapter.class);
    /**
     * Passed to the contacts load command when it is created.
     */
    private final Context context;
    public MailSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // Every sync request takes this same path, whatever its authority or extras.
        performAccountSync(account);
    }


    private void performAccountSync(final Account account) {
        SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider
                .getDataBaseHelper(getContext(), "com.my.mailbox.content");
        final MailboxProfile profile;
        try {
            // The profile table is keyed by account name, so queryForId returns null when the
            // account has no stored profile; a database error is printed and the sync ends with
            // nothing reported.
            profile = dataBaseHelper.<Dao<MailboxProfile, String>, MailboxProfile>getDao(MailboxProfile.class).queryForId(account.name);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        if (profile == null) {
            return;
        }

        // A profile without an active session gets a new one before the mailbox context is built
        // from it.
        if (profile.getActiveSession() == null) {
            Session session = new Session(profile, null);
            profile.setActiveSession(session);
        }
        BaseMailboxContext baseMailboxContext = new BaseMailboxContext(profile);
        new ru.pelraro.mailbox.cmd.contacts.ContactsLoadCommand(context, null, baseMailboxContext) {
            @Override
            protected void onDone() {
                super.onDone();
                // Folder sync always follows a successful load, while contact sync also needs the
                // user setting.
                if (getStatus() == ServerRequest.Status.OK && getContacts() != null) {
                    new SyncFoldersTask(mContext, profile.getLogin(), getContacts()).sync();
                    if (BaseSettingsActivity.isContactsSyncEnabled(mContext)) {
                        SyncContactsTask syncContactsTask = new SyncContactsTask(mContext, account, getContacts());
                        syncContactsTask.sync();
                    }
                }
            }
        }.execute();
    }
}
