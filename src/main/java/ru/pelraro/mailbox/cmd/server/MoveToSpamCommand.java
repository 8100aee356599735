/*
 * Reports messages as spam by reusing MoveMessageCommand with folder 0 and form ids, and adding
 * nospam=1 to the request URL.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class MoveToSpamCommand extends MoveMessageCommand {

    public MoveToSpamCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String[] messageIds) {
        super(context, apiHandler, mailboxContext, 0L, messageIds);
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // The parameter is added to the finished URI with buildUpon, so it follows the security
        // tokens that the parent appended.
        return super.buildUri(builder).buildUpon().appendQueryParameter("nospam", String.valueOf(1)).build();
    }
}
