/*
 * Forwards a message and then flags the forwarded original. When the draft still carries the
 * original message's attachments, it takes the sending-mode path, which fetches them from the
 * server. Otherwise it only uploads new attachments and sends.
 */
package ru.pelraro.mailbox.cmd.send;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public class ForwardSendCommand extends MessageUpdateCommand {

    public ForwardSendCommand(Context context, ApiHandler apiHandler,  MailboxContext mailboxContext, SendMailParameters sendMailParameters) {
        super(context, apiHandler, mailboxContext, sendMailParameters);
    }

    @Override
    protected void startSending() {
        if(sendParameters.getAttachmentsEditor().hasOriginalAttachments()) {
            addSendCommand();
        } else {
            super.startSending();
        }
    }

    @Override
    protected void updateMessage(MailMessage m) {
        m.setForwarded(true);
    }
}
