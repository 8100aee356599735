/*
 * Sends a message along the sending-mode path. The inherited constructor calls startSending, and
 * the override below queues a SendModeCommand, whose reply decides which attachments are removed
 * and uploaded before the send.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

/**
 * Starts sending by requesting the sending mode parameters first.
 */
public class DirectSendCommand extends SendMessageCommand {

    public DirectSendCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, apiHandler, mailboxContext, sendMailParameters);
    }

    @Override
    protected void startSending() {
        addSendCommand();
    }
}
