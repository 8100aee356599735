/*
 * Base class for server commands that send a url-encoded form body by POST. configureConnection
 * runs the parent setup, switches the connection to POST with output enabled and caching off, and
 * then writeBody streams whatever buildEntity returns. Subclasses supply the form through
 * buildEntity; a null result sends no body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class PostServerCommand extends ServerCommandBase {
    public PostServerCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
    }

    public PostServerCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, AuthUrlBuilder authUrlBuilder) {
        super(context, apiHandler, mailboxContext, authUrlBuilder);
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        // The parent configuration runs first, so the POST settings and the body come after it.
        super.configureConnection(connection);
        try {
            // The method and output flag must be set before writeBody calls getOutputStream, which
            // opens the connection; after that HttpURLConnection rejects such settings.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            writeBody(connection);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected void writeBody(HttpURLConnection connection) throws UnsupportedEncodingException {
        UrlEncodedFormEntity entity = buildEntity();
        // A null entity skips the body entirely, but the request is still a POST.
        if (entity != null) {
            OutputStream outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                entity.writeTo(outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Flush and close run in finally, so the stream is closed even when writeTo fails.
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called from writeBody during connection setup; may return null to send an empty POST.
     */
    public abstract UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException;

}
