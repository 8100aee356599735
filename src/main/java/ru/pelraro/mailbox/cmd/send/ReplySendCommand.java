/*
 * Sends a reply through the default path, uploading any new attachments and then the message.
 * After an OK send, it sets the replied flag on the original message's local copies found by
 * MarkMessagesCommand.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

/**
 * Sends a reply and marks the original message as replied.
 */
public class ReplySendCommand extends MessageUpdateCommand {

    public ReplySendCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, apiHandler, mailboxContext, sendMailParameters);
    }

    @Override
    protected void updateMessage(MailMessage m) {
        m.setReplied(true);
    }
}
