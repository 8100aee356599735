/*
 * Keeps the stored mailbox profiles in step with a given collection of cached profiles, and makes
 * sure each stored profile has a platform account. onExecute hands this object to AsyncDbHandler
 * and blocks until request(dao) finishes on the account DAO. request first reloads every stored
 * profile and its active session from the database. It then inserts each cached profile that has
 * no row yet, or reloads it if it does. Last, it registers with AccountManager any stored profile
 * whose login has no account of the fixed type. Callers read the combined outcome through
 * getAllAccountsInAccountManager after execution.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.ServerCommandWithStatus;
import ru.pelraro.mailbox.api.handler.ApiHandler;

public class RefreshAccounts extends ServerCommandWithStatus implements AsyncDbHandler.CustomRequest<MailboxProfile, String> {
    private final AsyncDbHandler mHandler;
    private final Dao<MailboxProfile, String> mDao;
    private final Dao<Session, String> mSessionDao;
    private final Collection<MailboxProfile> mProfilesFromMailCache;
    private final Context mContext;
    /**
     * Starts true and is only reassigned at the end of request, so it stays true if the blocking
     * call is interrupted before that point.
     */
    private boolean mAllAccountsInAccountManager;

    public RefreshAccounts(Context context, Collection<MailboxProfile> profilesFromMailCache) {
        mAllAccountsInAccountManager = true;
        mHandler = new AsyncDbHandler();
        mDao = MailContentProvider.getAccountDao(context);
        mSessionDao = MailContentProvider.getSessionDao(context);
        mProfilesFromMailCache = profilesFromMailCache;
        mContext = context;
    }

    @Override
    protected void onExecute() {

        try {
            // Runs request(mDao) through the handler and waits for it; an interrupt is only
            // logged, and the command then returns without the refresh having run.
            mHandler.customRequestBlocking(mDao, this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ApiHandler getApiHandler() {
        // No ApiHandler is supplied, since this command touches only the local database and
        // AccountManager.
        return null;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        try {
            // If queryForAll throws, stored profiles are not reloaded, but the merge and the
            // account check below still run.
            refreshProfiles(dao, dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Order matters: existing rows are reloaded first, then cached profiles are merged, so the
        // account check below also sees rows inserted here.
        refreshOrInsertProfile(dao);
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);

        // The response always carries 0; failures show up only through the flag that
        // getAllAccountsInAccountManager returns.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    private void refreshOrInsertProfile(final Dao<MailboxProfile, String> dao) {
        for (MailboxProfile profile : mProfilesFromMailCache) {
            try {
                // The login is the profile's key in the "_id" column, so an empty result means
                // this cached profile is new.
                if (dao.queryForEq("_id", profile.getLogin()).size() == 0) {
                    dao.create(profile);
                    // The active session gets its own row in the session table; it is written only
                    // for new profiles.
                    mSessionDao.create(profile.getActiveSession());
                } else {
                    // For an existing row, ORMLite refresh overwrites the in-memory profile's
                    // fields with the stored values.
                    refreshProfile(dao, profile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfiles(final Dao<MailboxProfile, String> dao, Collection<MailboxProfile> profilesFromDb) {
        for (MailboxProfile profile : profilesFromDb) {
            refreshProfile(dao, profile);
        }
    }

    private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile profile) {
        try {
            dao.refresh(profile);
            mSessionDao.refresh(profile.getActiveSession());
            // Marks the profile as refreshed only if both the profile and its session reloaded
            // without an SQLException.
            profile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {
        List<MailboxProfile> missedAccounts = new ArrayList<MailboxProfile>();
        List<MailboxProfile> dbProfiles = null;
        try {
            dbProfiles = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        for (MailboxProfile mailboxProfile : dbProfiles) {
            // A stored profile counts as missing when no platform account of the fixed type has
            // its login as the account name.
            if (!isAccountExistInAccountManager(mailboxProfile.getLogin())) {
                missedAccounts.add(mailboxProfile);
            }
        }
        return addAccountsToAccountManager(missedAccounts);
    }

    private boolean addAccountsToAccountManager(List<MailboxProfile> missedAccounts) {
        // Starts true, so an empty list of missing accounts reports success.
        boolean result = true;
        for (MailboxProfile missedAccount : missedAccounts) {
            // every account is added, even after a failure
            result = addAccountToAccountManager(missedAccount) && result;
        }
        return result;
    }

    private boolean isAccountExistInAccountManager(String name) {
        boolean result = false;
        AccountManager aAccountManager = AccountManager.get(mContext);
        // Fetches every account of this type on each call, so the check costs one AccountManager
        // query per stored profile.
        Account[] accounts = aAccountManager.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            // The match is exact and case-sensitive, so logins that differ only in case count as
            // different accounts.
            if (account.name.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean addAccountToAccountManager(MailboxProfile p) {
        boolean result = true;
        AccountManager aAccountManager = AccountManager.get(mContext);
        // The login becomes the account name under the same type that
        // isAccountExistInAccountManager searches, so a later check finds it.
        Account account = new Account(p.getLogin(), "com.my.mail");
        Bundle bundle = new Bundle();
        // Order number and type are stored as string user data on the account.
        bundle.putString("order_number", String.valueOf(p.getOrderNumber()));
        bundle.putString("type", p.getType().toString());

        // addAccountExplicitly returns false when the account already exists or cannot be added;
        // the auth token and sync are then left untouched.
        if (!aAccountManager.addAccountExplicitly(account, p.getPassword(), bundle)) {
            result = false;
        } else {
            final Session activeSession = p.getActiveSession();
            // The active session's cookie value is stored as the auth token under the given token
            // type.
            aAccountManager.setAuthToken(account, "ru.pelraro", activeSession.getCookieValue());

            // Turns on automatic contacts sync for the new account and requests an immediate
            // manual sync right away.
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            Bundle syncExtras = new Bundle();
            syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, syncExtras);
        }
        return result;
    }

    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }
}
