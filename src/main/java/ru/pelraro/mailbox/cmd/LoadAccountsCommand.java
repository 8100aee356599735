/*
 * On execution, runs a query for all stored account profiles, printing the stack trace on a
 * database error; it reports no API handler.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

public class LoadAccountsCommand extends ServerCommandWithStatus {

    private final Dao<MailboxProfile, String> accountDao;

    public LoadAccountsCommand(Context context) {
        this.accountDao = MailContentProvider.getAccountDao(context);
    }

    @Override
    protected void onExecute() {
        try {
            accountDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ApiHandler getApiHandler() {
        // Null, as the command uses only the local database.
        return null;
    }
}
