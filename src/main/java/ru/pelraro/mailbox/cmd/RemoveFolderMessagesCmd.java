/*
 * Empties one mail folder on the server and then in the local database. The constructor queues a
 * CleanFolderCommand. If that ends with status OK, a FolderMessagesDeleter removes the folder's
 * local messages for the current login, and a CheckNewEmailsCommand that shares the same
 * AsyncDbHandler is queued after it. A FOLDER_ACCESS_DENIED status only records the folder id for
 * a login request.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.CleanFolderCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "RemoveFolderMessages")
public class RemoveFolderMessagesCmd extends AuthorizedServerRequest {
    private static final Log LOG = Log.getLog(RemoveFolderMessagesCmd.class);
    Dao<MailMessage, Integer> messagesDao;
    final AsyncDbHandler asyncHandler;
    long folderId;
    String accountLogin;

    public RemoveFolderMessagesCmd(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, long folderId) {
        super(context, apiHandler, mailboxContext);
        messagesDao = MailContentProvider.getMailsDao(context);
        asyncHandler = new AsyncDbHandler();
        this.folderId = folderId;
        // Captured once at construction, so the deleter matches rows against this login even if
        // the profile changes later.
        this.accountLogin = mailboxContext.getProfile().getLogin();
        addCommand(new CleanFolderCommand(context, apiHandler, getMailboxContext(), folderId) {
            @Override
            protected void onDone() {
                // The base completion runs before the status is inspected.
                super.onDone();
                if (getStatus() == ServerRequest.Status.OK) {
                    // Order matters: the local messages are deleted before the new-mail check
                    // queued behind it runs.
                    RemoveFolderMessagesCmd.this.addCommand(new FolderMessagesDeleter());
                    RemoveFolderMessagesCmd.this.addCommand(new CheckNewEmailsCommand(mContext, apiHandler,
                            getRequestMailboxContext(), getRequestMailboxContext().getFolderId(), 0, 60,
                            RemoveFolderMessagesCmd.this.asyncHandler));
                } else if (getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
                    // Any status other than OK and FOLDER_ACCESS_DENIED queues nothing further.
                    RemoveFolderMessagesCmd.this.setFolderIDforLoginRequest(folderId);
                }
            }
        });
    }

    private class FolderMessagesDeleter extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {
        @Override
        protected void onExecute() {
            try {
                // Blocks until the handler has run request; the response with the deleted count is
                // discarded.
                asyncHandler.customRequestBlocking(messagesDao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
            AsyncDbHandler.CommonResponse<MailMessage, Integer> res;
            try {
                // Matches on both mFolder and account, so messages with the same folder id under
                // another login are kept.
                int deleted = dao.delete(dao.queryBuilder().where()
                        .eq("mFolder", Long.valueOf(RemoveFolderMessagesCmd.this.folderId)).and()
                        .eq("account", RemoveFolderMessagesCmd.this.accountLogin).query());
                res = new AsyncDbHandler.CommonResponse<>(deleted);
            } catch (SQLException e) {
                e.printStackTrace();
                // On SQL errors the response reports zero deletions.
                res = new AsyncDbHandler.CommonResponse<>(0);
            }
            return res;
        }
    }
}
