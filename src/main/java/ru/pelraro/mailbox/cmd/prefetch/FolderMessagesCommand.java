/*
 * For every folder of the current account, takes the ids of the first 20 messages by descending
 * _id and collects those that also pass a subclass filter. onExecute clears the list, then for
 * each folder from getFolders builds an id subquery and joins it to the filter through an in
 * clause. Results are appended in folder order. A failing folder query is printed and skipped, and
 * a failing folder lookup gives no folders.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Queries top 20 messages from the each folder. Subclass provides filtering
 *
 */
public abstract class FolderMessagesCommand extends Command {
    /**
     * Result of the latest execute, protected so subclasses and same-package tests can read it.
     */
    protected List<MailMessage> messages = new LinkedList<MailMessage>();
    /**
     * One builder serves every folder, and each loop pass starts a new where clause on it.
     */
    private final QueryBuilder<MailMessage, Integer> messagesQuery;
    private final Dao<MailMessage, Integer> messagesDao;
    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final MailboxContext mailboxContext;
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    /**
     * Maximum number of ids the subquery takes from each folder.
     */
    protected static final long PAGE_SIZE = 20l;

    FolderMessagesCommand(Context aContext, MailboxContext aMailboxContext) {
        messagesDao = MailContentProvider.getMailsDao(aContext);
        messagesQuery = messagesDao.queryBuilder();
        foldersDao = MailContentProvider.getFoldersDao(aContext);
        mailboxContext = aMailboxContext;
    }


    @Override
    protected void onExecute() {
        messages.clear();

        for (MailBoxFolder folder:getFolders()) {
            try {
                QueryBuilder<MailMessage, Integer> nested = messagesDao.queryBuilder();
                // Subquery for the id column of at most PAGE_SIZE rows in this folder and account,
                // in descending _id order. With 3 folders, at most 60 ids are considered in total.
                nested.selectColumns("id").limit(PAGE_SIZE).orderBy("_id", false).where()
                        .eq("mFolder", folder.getId()).and().eq("account", mailboxContext.getProfile().getLogin());

                Where<MailMessage, Integer> where = messagesQuery.where();
                // applyFilter writes the first term and and() then joins the id restriction, so
                // the filter has to leave exactly one complete condition.
                applyFilter(where);
                where.and().in("id", nested);

                messages.addAll(dbHandler.queryBlocking(messagesDao, messagesQuery));
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the subclass's selection condition, for example has_attach equal to true in the tests.
     */
    protected abstract void applyFilter(Where <MailMessage, Integer> where);

    /**
     * Returns the folders stored for the profile login. On any failure it returns an empty list,
     * so onExecute then only clears messages.
     */
    protected List<MailBoxFolder> getFolders() {
        List<MailBoxFolder> folders = null;
        try {
            QueryBuilder<MailBoxFolder, Integer> foldersQueryBuilder = foldersDao.queryBuilder();
            foldersQueryBuilder.where().
                    eq("account", mailboxContext.getProfile().getLogin());
            folders = dbHandler.queryBlocking(foldersDao, foldersQueryBuilder);
        } catch (InterruptedException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        } catch (SQLException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        }
        return folders;
    }
}
