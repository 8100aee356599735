/*
 * Base for server commands that ask for gzip-compressed responses. Both constructors forward to
 * ServerCommandBase, and the connection setup adds Accept-Encoding gzip after the base
 * configuration has run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class GzipServerCommand extends ServerCommandBase {
    public GzipServerCommand(Context context, ApiHandler dispatchHandler, MailboxContext mailboxContext) {
        super(context, dispatchHandler, mailboxContext);
    }

    public GzipServerCommand(Context context, ApiHandler dispatchHandler, MailboxContext mailboxContext, AuthUrlBuilder builder) {
        super(context, dispatchHandler, mailboxContext, builder);
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        // Base setup runs first, so a BadSessionException from it stops the request before the
        // header is added. Subclasses that override this must call super to keep the header.
        super.configureConnection(connection);
        connection.addRequestProperty("Accept-Encoding", "gzip");
    }
}
