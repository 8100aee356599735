/*
 * On execution, queries stored collectors whose account_id equals the given account id, printing
 * the stack trace on a database error; it reports no API handler.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailContentProvider;

public class LoadCollectorCommand extends ServerCommandWithStatus {

    private final Dao<Collector, Integer> collectorDao;
    /**
     * Set once in the constructor and used only as the account_id filter.
     */
    private String accountId;

    public LoadCollectorCommand(Context context, String accountId) {
        this.collectorDao = MailContentProvider.getCollectorDao(context);
        this.accountId = accountId;
    }

    @Override
    protected void onExecute() {
        try {
            collectorDao.queryBuilder().where().eq("account_id", accountId).query();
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
