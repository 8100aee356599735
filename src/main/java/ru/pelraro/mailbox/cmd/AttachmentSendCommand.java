/*
 * Sends one attachment as a step of an authorized server request: the constructor builds an
 * AttachRequestCommand from its arguments and registers it through addCommand, and getCommand
 * returns that same instance so callers can read its result afterwards.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Handler;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachmentSendCommand extends AuthorizedServerRequest
{
	private AttachRequestCommand command;
	public AttachmentSendCommand(Context context, ApiHandler handler, MailboxContext mailboxContext, Handler progressHandler, Attach attach, String attachmentStorage, String messageId, String mailMessageId) {
		super(context, handler, mailboxContext);
		// Built after super(...) so getMailboxContext() already returns the context just passed
		// up.
		command = new AttachRequestCommand(context, progressHandler, getMailboxContext(), attach, attachmentStorage, messageId, mailMessageId);
		addCommand(command);
	}

	public AttachRequestCommand getCommand()
	{
		return command;
	}
}
