/*
 * Extends MarkMessageCommand with isNew and isFlagged, which report the state of the first given
 * message after the mark. Each call runs a new CheckNewEmailsCommand on the folder of the
 * request's mailbox context and finds the message among the messages it lists.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The mark of MarkMessageCommandTest that also tells the marked message's state afterwards, read
 * from the folder's first page the way the app lists it.
 */
public class MarkStateCommand extends MarkMessageCommand {

    private final String mMessageId;

    public MarkStateCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, int flag, String... messageIds) {
        super(context, apiHandler, mailboxContext, flag, messageIds);
        // Only the first id is tracked. An empty id array throws here.
        mMessageId = messageIds[0];
    }

    public boolean isNew() {
        return message().isNew();
    }

    public boolean isFlagged() {
        return message().isFlagged();
    }

    private MailMessage message() {
        MailboxContext mailboxContext = getRequestMailboxContext();
        // execute runs before getMails is read, so the listing has finished by the time it is
        // searched.
        CheckNewEmailsCommand list = new CheckNewEmailsCommand(getContext(), new EmptyListener(), mailboxContext, mailboxContext.getFolderId(), 0, 60);
        list.execute();
        for (MailMessage message : list.getMails()) {
            if (message.getId().equals(mMessageId)) {
                return message;
            }
        }
        // Thrown when the message is not among the messages the listing returned.
        throw new AssertionError("no message " + mMessageId);
    }
}
