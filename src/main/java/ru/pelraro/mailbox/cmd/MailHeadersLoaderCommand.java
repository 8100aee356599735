/*
 * Loads one page of mail headers for a folder and account, skipping the network load when that
 * page is already cached. It extends the new-mail check. After the base queues its folder query, a
 * cache check is put at the front of the queue. The check reads up to one page of headers at the
 * current offset, highest id first. It clears all queued commands when any header is found.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "MailHeadersLoader")
public class MailHeadersLoaderCommand extends CheckNewEmailsCommand {
    private static final Log LOG = Log.forClass(MailHeadersLoaderCommand.class);
    private final DataManager.CacheEmptyObserver cacheEmptyObserver;
    String account;
    private final int offset;
    private final long folderId;

    public MailHeadersLoaderCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, DataManager.CacheEmptyObserver cacheEmptyObserver, int offset, int pageSize) {
        super(context, apiHandler, mailboxContext, offset, pageSize);
        folderId = mailboxContext.getFolderId();
        account = mailboxContext.getProfile().getLogin();
        this.cacheEmptyObserver = cacheEmptyObserver;
        this.offset = offset;
    }

    @Override
    protected void queryCurrentFolder() {
        super.queryCurrentFolder();
        // Added after the base call, and at the front, so it is ahead of what that call queued.
        addCommandAtFront(new CacheEmptyCheckCommand());
    }


    private class CacheEmptyCheckCommand extends Command {

        @Override
        protected void onExecute() {
            try {
                QueryBuilder<MailMessage, Integer> queryBuilder = getMessagesDao().queryBuilder();
                // Example: with pageSize 20 and offset 40, rows 41 to 60 are read in descending
                // _id order for this folder and account.
                queryBuilder.orderBy("_id", false).limit((long) getPageSize()).offset((long) getOffset()).where().eq("mFolder", folderId).and().eq("account", account);
                int cacheSize = getDbHandler().queryBlocking(getMessagesDao(), queryBuilder).size();
                // A cached page cancels the network load. An empty cache tells the observer only
                // when the offset is positive, i.e. past the first page.
                if (cacheSize > 0) {
                    removeAllCommands();
                } else if (offset > 0 && cacheEmptyObserver != null) {
                    cacheEmptyObserver.onCacheBecameEmpty();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                // A database error also clears the queue, so no network load follows; interruption
                // and an illegal state leave it queued.
                removeAllCommands();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
