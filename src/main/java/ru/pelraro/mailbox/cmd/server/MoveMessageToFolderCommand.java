/*
 * Moves messages on the server and then mirrors the move in the local database, as a
 * MassOperationCmd. addChunkedCommands first lets the parent queue its own commands, which use
 * createCommand to build a MoveMessageCommand for a group of ids. It then queues an
 * UpdateMessagesFolderRequest that rewrites the folder of the stored rows, followed by a
 * CheckNewEmailsCommand. folderId, login and messageIds are shared fields read by both the server
 * commands and the database request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MoveMessageToFolder")
public class MoveMessageToFolderCommand extends ru.pelraro.mailbox.cmd.MassOperationCmd {

    private static final Log LOG = Log.getLog(MoveMessageToFolderCommand.class);
    Dao<MailMessage, Integer> messagesDao;
    AsyncDbHandler dbHandler;
    String login;
    long folderId;
    String[] messageIds;

    public MoveMessageToFolderCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, long folderId, final String... messageIds) {
        super(context, apiHandler, mailboxContext, messageIds);
        messagesDao = MailContentProvider.getMailsDao(context);
        dbHandler = new AsyncDbHandler();

        this.folderId = folderId;
        this.login = mailboxContext.getProfile().getLogin();
        // addChunkedCommands is called only after folderId, login and messageIds are assigned,
        // because the commands it queues read those fields.
        this.messageIds = messageIds;
        addChunkedCommands();
    }

    @Override
    protected void addChunkedCommands() {
        super.addChunkedCommands();

        addCommand(new UpdateMessagesFolderRequest());
        addCommand(new CheckNewEmailsCommand(mContext, getApiHandler(), getMailboxContext(), 0, 5));

    }

    @Override
    protected Command createCommand(final String... ids) {
        // Each server command is an anonymous subclass, so that a denied folder can be reported
        // back to the outer command.
        return new MoveMessageCommand(mContext, getApiHandler(), getMailboxContext(), folderId, ids) {
            @Override
            protected void onDone() {
                super.onDone();
                if (getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
                    // On FOLDER_ACCESS_DENIED, the target folder id is passed to the outer
                    // command's setFolderIDforLoginRequest.
                    MoveMessageToFolderCommand.this.setFolderIDforLoginRequest(MoveMessageToFolderCommand.this.folderId);
                }
                if (ids.length > 0) {
                }
            }
        };
    }

    private class UpdateMessagesFolderRequest extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

        @Override
        protected void onExecute() {
            try {
                // Blocks this command until the database request finishes; an interrupt only
                // prints the stack trace and the command ends without a result.
                dbHandler.customRequestBlocking(messagesDao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request
                (Dao<MailMessage, Integer> dao) {
            AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
            try {
                // Selects only rows whose _id is among messageIds and whose account equals this
                // login; ids with no stored row are skipped. For example, three ids with two
                // matching rows give two updates and a count of 2.
                List<MailMessage> messages = dao
                        .queryBuilder()
                        .where().in("_id", (Object[]) messageIds).and().eq("account", login).query();

                for (MailMessage mail: messages) {
                    mail.setmFolder(folderId);
                    // Rows are written one at a time, so a failure partway leaves the earlier rows
                    // already changed.
                    dao.update(mail);
                }
                response = new AsyncDbHandler.CommonResponse<>(messages.size());

            } catch (SQLException e) {
                e.printStackTrace();
                // Any SQL failure reports a count of 0, even if some rows were updated before it.
                response = new AsyncDbHandler.CommonResponse<>(0);

            }
            return response;
        }
    }


}
