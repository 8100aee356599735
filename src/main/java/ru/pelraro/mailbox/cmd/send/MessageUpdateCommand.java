/*
 * Adds a post-send step for replies and forwards. Once the send reports OK, onSendComplete queues
 * MarkMessagesCommand, which loads the local copy of the original message, lets the subclass set a
 * flag on it and writes it back.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public abstract class MessageUpdateCommand extends SendMessageCommand {

    public MessageUpdateCommand(Context context, ApiHandler apiHandler,  MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, apiHandler, mailboxContext, sendMailParameters);
    }

    @Override
    protected void onSendComplete() {
        addCommand(new MarkMessagesCommand());
    }

    protected abstract void updateMessage(MailMessage m);

    protected class MarkMessagesCommand extends Command {

        @Override
        protected void onExecute() {
            try {
                // The query matches on both the profile login and the sending-mode message id, so
                // only the current account's copy changes. An empty result updates nothing.
                List<MailMessage> messages = messagesDao.queryBuilder()
                        .where().eq("account", getMailboxContext().getProfile().getLogin())
                        .and().eq("_id", sendParameters.getSendingModeMessageId())
                        .query();
                for(MailMessage m : messages) {
                    updateMessage(m);
                    messagesDao.update(m);
                }
            } catch (SQLException e) {
            }
        }

    }
}
