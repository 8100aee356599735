/*
 * Configures replying: the request keeps the base send function and mode flag but adds an re_msg
 * pair holding the sending-mode message id. Sending is delegated to a ReplySendCommand created
 * during construction.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.send.ReplySendCommand;
import ru.pelraro.mailbox.cmd.send.SendMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplySendMailParameters extends SendMailParameters
{
	protected ReplySendMailParameters(Builder builder, Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		super(builder, context, apiHandler, mailboxContext);
	}

	@Override
	protected void setSendingModeFields()
	{
		super.setSendingModeFields();
		// Set after super so the base defaults stay; if the builder's sending-mode message id is
		// null, toNameValuePairList leaves this pair out.
		mMessageFieldName = "re_msg";
	}

	@Override
	protected SendMessageCommand createCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		return new ReplySendCommand(context, apiHandler, mailboxContext, this);
	}

	public static class Builder extends SendMailParameters.Builder
	{
		@Override
		public SendMailParameters build(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
		{
			return new ReplySendMailParameters(this, context, apiHandler, mailboxContext);
		}
	}
}
