package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MarkMailsAndUpdateLocal")
public class MarkMailsCommand extends MassOperationCmd {
    private final static Log log = Log.getLog(MarkMailsCommand.class);
    private final int actionType;

    public MarkMailsCommand(Context context, ApiHandler api, MailboxContext params, int actionType, String... emails) {
        super(context, api, params, emails);
        this.actionType = actionType;
        addChunkedCommands();
    }

    @Override
    protected void addChunkedCommands() {
        super.addChunkedCommands();
    }

    /**
     * Each chunk of ids becomes one server mark request. Only after the server answers OK are the
     * local rows updated and a new-mail check queued.
     */
    @Override
    protected Command createCommand(String... params) {
        return new MarkMessageCommand(mContext, getApiHandler(), getMailboxContext(), actionType, params) {
            @Override
            protected void onDone() {
                if (getStatus() == ServerRequest.Status.OK) {
                    MarkMailsCommand.this.addCommand(new MarkMailsRequest());
                    MarkMailsCommand.this.addCommand(new CheckNewEmailsCommand(context, getApiHandler(),
                            getRequestMailboxContext(), 0, 0));
                }
            }
        };
    }

    /**
     * Applies the same mark to the local rows whose _id is in this command's ids, so the local
     * state matches what the server now holds.
     */
    private class MarkMailsRequest extends Command implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {
        private final AsyncDbHandler dbHandler = new AsyncDbHandler();
        private final Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(MarkMailsCommand.this.mContext);

        public MarkMailsRequest() {
        }

        @Override
        protected void onExecute() {
            try {
                // Blocks until the database work is done. An interrupt is only printed, and the
                // command finishes anyway.
                dbHandler.customRequestBlocking(dao, this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
            // Always returns null. A SQL error stops the loop, and rows already updated keep their
            // new flags.
            try {
                for (MailMessage message : dao.queryBuilder().where().in("_id",
                        (Object[]) MarkMailsCommand.this.ids).query()) {
                    applyFlag(message);
                    dao.update(message);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        // action codes 1 and 2 set the new state, 6 and 7 the flagged state
        private void applyFlag(MailMessage message) {
            // Any other action code leaves the message unchanged but it is still written back.
            switch (actionType) {
                case 1:
                    message.setIsNew(true);
                    break;
                case 2:
                    message.setIsNew(false);
                    break;
                case 6:
                    message.setFlagged(true);
                    break;
                case 7:
                    message.setFlagged(false);
                    break;
            }
        }
    }
}
