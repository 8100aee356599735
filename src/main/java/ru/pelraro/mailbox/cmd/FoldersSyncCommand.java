/*
 * Syncs the folder list for the current account, loading it from the server only when the local
 * cache holds none for that login. The constructor queues two children in order: a cache check,
 * then a directories list request. The cache check clears the queued commands when any folder row
 * matches the login. When the request finishes with status OK, it queues a MergeFoldersCmd with
 * the received folders and the login. That command shares this object's folder DAO and async DB
 * handler.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.DirectoriesListRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase.HttpResult;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;

public class FoldersSyncCommand extends AuthorizedServerRequest {

    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final AsyncDbHandler dbHandler;

    public FoldersSyncCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
        foldersDao = MailContentProvider.getFoldersDao(context);
        dbHandler = new AsyncDbHandler();
        // Queue order matters: the cache check must come first so it can drop the server request
        // before that request runs.
        addCommand(new CachedFoldersCheckCommand());
        addCommand(new AddFolderSyncCommand(mContext, apiHandler, mailboxContext));
    }

    private class AddFolderSyncCommand extends DirectoriesListRequest {

        public AddFolderSyncCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
            super(context, apiHandler, mailboxContext);
        }

        @Override
        protected void handleResponse(HttpResult result) {
            super.handleResponse(result);
            if (getStatus() == ServerRequest.Status.OK) {
                // The merge is queued on the outer command rather than on this inner request, and
                // only after a successful response.
                FoldersSyncCommand.this.addCommand(new MergeFoldersCmd(dbHandler, foldersDao, getFolders(), this.getRequestMailboxContext().getProfile().getLogin()));
            }
        }
    }

    private class CachedFoldersCheckCommand extends Command {

        @Override
        protected void onExecute() {
            try {
                QueryBuilder<MailBoxFolder, Integer> query = foldersDao.queryBuilder();
                query.where().eq("account", getMailboxContext().getProfile().getLogin());
                List<MailBoxFolder> folders = dbHandler.queryBlocking(foldersDao, query);
                // Any stored folder for this login counts as a usable cache. On an interruption, a
                // database error or an illegal state the trace is printed and the queued request
                // is kept.
                if (folders.size() != 0) {
                    //we have folders in cache so there is no need
                    removeAllCommands();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }
}
