/*
 * Merges server messages into the local table through an ORMLite DAO. Every query and delete is
 * limited to one folder and one account, except the lookups by message id. The base delegate's
 * callbacks are routed to typed helpers that query ranges, insert, update and delete rows. They
 * also bump the counters mAdded, mChanged and mRemoved. SQL errors are printed and swallowed, so
 * callers get 0 or false rather than an exception.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(level = Log.Level.V, tag = "MailsMerger")
public class MailMessagesMerger extends DbMergerDelegate {
    private final static Log log = Log.getLog(MailMessagesMerger.class);
    /**
     * Scopes the count, range and delete queries below, but not exists or updateExisting.
     */
    private final long folderId;
    private final String accountName;

    /**
     * The delegate methods cast Identifier to MailMessage, so any other Identifier type throws
     * ClassCastException here.
     */
    @Override
    public boolean hasElement(Identifier element) {
        return exists((MailMessage) element);
    }

    @Override
    public void onElementAdded(Identifier element, int position) {
        insertMessage((MailMessage) element, position);
    }

    @Override
    public void onElementChanged(Identifier oldElement, Identifier element, int position) {
        updateMessage((MailMessage) oldElement, (MailMessage) element, position);
    }

    @Override
    protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier start,
                                         Identifier end) throws SQLException {
        return prepareRangeQuery(builder, (MailMessage) start, (MailMessage) end);
    }

    @Override
    public int removeBottom(Identifier element) {
        return deleteBelow((MailMessage) element);
    }

    @Override
    public int removeTop(Identifier element) {
        return deleteAbove((MailMessage) element);
    }

    public MailMessagesMerger(Dao<MailMessage, Integer> dao, long folderId, String accountName) {
        super(dao);
        this.folderId = folderId;
        this.accountName = accountName;
    }

    /**
     * Orders by _id descending and keeps ids from end up to start, with both ends included. With
     * start id 120 and end id 100, it returns rows 120 down to 100 of this folder and account. The
     * start element must therefore hold the larger id.
     */
    protected PreparedQuery<MailMessage> prepareRangeQuery(
            QueryBuilder<MailMessage, Integer> queryBuilder, MailMessage start, MailMessage end) throws SQLException {
        return queryBuilder.orderBy("_id", false).where().eq("mFolder", folderId)
                .and().eq("account", accountName).and().le("_id", start.getId()).and()
                .ge("_id", end.getId()).prepare();
    }

    /**
     * Counts only this folder and account. If the query fails, it falls back to the base class's
     * own size.
     */
    @Override
    public long getWholeDatasetSize() {
        long result = 0;
        try {
            result = getDao().countOf(getDao().queryBuilder().setCountOf(true).where().eq("mFolder", folderId).
                    and().eq("account", accountName).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            result = super.getWholeDatasetSize();
        }
        return result;
    }

    /**
     * A null element clears the whole folder for this account. Otherwise it deletes rows whose id
     * is strictly greater than the element's. With stored ids 40, 50 and 60 and element 50, only
     * 60 goes and the method returns 1. It returns 0 on SQL failure.
     */
    public int deleteAbove(MailMessage element) {
        int result = 0;
        try {
            result = (element == null) ? deleteAll() : getDao().delete(getDao().queryBuilder().orderBy("_id", false)
                    .where().eq("mFolder", folderId).and().eq("account", accountName).
                    and().gt("_id", element.getId()).and().ne("_id", element.getId()).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private int deleteAll() {
        int result = 0;
        try {
            result = getDao().delete(getDao().queryBuilder().where().eq("mFolder", folderId).
                    and().eq("account", accountName).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mirrors deleteAbove: null clears the folder for this account, otherwise ids strictly below
     * the element's are deleted. With ids 40, 50 and 60 and element 50, only 40 is removed.
     */
    public int deleteBelow(MailMessage element) {
        int result = 0;
        try {
            result = (element == null) ? deleteAll() : getDao().delete(getDao().queryBuilder().orderBy("_id", false)
                    .where().eq("mFolder", folderId).and().eq("account", accountName).and()
                    .lt("_id", element.getId()).and().ne("_id", element.getId()).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matches on id and account only, so a message stored under another folder of the same account
     * still counts as existing.
     */
    public boolean exists(MailMessage element) {
        boolean result = false;
        try {
            result = getDao().queryBuilder().where().eq("_id", element.getId()).
                    and().eq("account", accountName).query().size() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes by id within the account, regardless of folder. mRemoved grows by the number of
     * elements passed, not by the number of rows the DAO reports as deleted.
     */
    @Override
    public void onElementsDeleted(List elements, int index) {
        List idList = new ArrayList();
        for (MailMessage message : (List<MailMessage>) elements) {
            idList.add(message.getId());
        }
        try {
            getDao().delete(getDao().queryBuilder().where().in("_id", idList).
                    and().eq("account", accountName).query());
            mRemoved += elements.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the server message's generated id onto the local message before handing both to the
     * base implementation.
     */
    public void updateMessage(MailMessage localMessage, MailMessage serverMessage, int position) {
        localMessage.setGeneratedId(serverMessage.getGeneratedId());
        super.onElementChanged(localMessage, serverMessage, position);
    }

    /**
     * Counts an insert only when create succeeds. If create throws and a row with this id and
     * account exists, the message is written over that row instead.
     */
    public void insertMessage(MailMessage element, int position) {
        try {
            getDao().create(element);
            mAdded++;
        } catch (SQLException e) {
            try {
                getDao().queryBuilder().where().eq("_id", element.getId()).
                        and().eq("account", accountName).query();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
            // Falls back to updating the existing row; if none exists, the message is dropped
            // without further action.
            if (exists(element)) {
                updateExisting(element);
            }
        }

    }

    /**
     * Copies the first stored match's generated id onto the incoming message before update. This
     * makes the update hit that stored row, and mChanged counts it. If no row matches, nothing is
     * written.
     */
    private void updateExisting(MailMessage element) {
        try {
            List<MailMessage> messages = getDao().queryBuilder().where().eq("_id", element.getId()).
                    and().eq("account", accountName).query();
            if (messages.size() > 0) {
                element.setGeneratedId(messages.get(0).getGeneratedId());
                getDao().update(element);
                mChanged++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
