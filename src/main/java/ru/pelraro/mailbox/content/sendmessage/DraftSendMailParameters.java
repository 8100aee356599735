/*
 * Configures sending from a draft: the request keeps the base send function and mode flag but
 * names the source draft with a draft_msg pair. The send is carried out by a DirectSendCommand
 * instead of the base SendMessageCommand. The draft-edit subclass reuses both overrides and
 * changes only part of the mode fields.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.send.DirectSendCommand;
import ru.pelraro.mailbox.cmd.send.SendMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftSendMailParameters extends SendMailParameters
{
	protected DraftSendMailParameters(Builder builder, Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		super(builder, context, apiHandler, mailboxContext);
	}

	@Override
	protected void setSendingModeFields()
	{
		super.setSendingModeFields();

		// Names the pair that carries the builder's sending-mode message id; when that id is null,
		// toNameValuePairList omits the pair.
		mMessageFieldName = "draft_msg";
	}

	@Override
	protected SendMessageCommand createCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		return new DirectSendCommand(context, apiHandler, mailboxContext, this);
	}

	public static class Builder extends SendMailParameters.Builder
	{
		@Override
		public SendMailParameters build(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
		{
			return new DraftSendMailParameters(this, context, apiHandler, mailboxContext);
		}
	}
}
