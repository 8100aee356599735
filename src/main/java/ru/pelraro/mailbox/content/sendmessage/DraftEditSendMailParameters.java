/*
 * Configures editing an existing draft, keeping the draft parent's draft_msg field and
 * DirectSendCommand while switching the request to func_name=message_to_draft with draft=1 and
 * progress action 5.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class DraftEditSendMailParameters extends DraftSendMailParameters
{
	protected DraftEditSendMailParameters(Builder builder, Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		super(builder, context, apiHandler, mailboxContext);
	}

	@Override
	protected void setSendingModeFields()
	{
		// Super runs first so these three values overwrite the base send defaults instead of being
		// overwritten by them.
		super.setSendingModeFields();

		mFuncFiledValue = "message_to_draft";
		mSendingModeFiledName = "draft";
		progressHandlerAction = 5;
	}

	public static class Builder extends DraftSendMailParameters.Builder
	{
		@Override
		public SendMailParameters build(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
		{
			return new DraftEditSendMailParameters(this, context, apiHandler, mailboxContext);
		}
	}
}
