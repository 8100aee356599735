/*
 * Posts to the same signup confirm path as SignupConfirmCommand, with no form entity and no
 * cookie, and ignores whatever comes back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class SignupConfirmStubCommand extends PostServerCommand{

    private static final String confirmPath = "/api/v1/user/signup/confirm";


    public SignupConfirmStubCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
    }

    @Override
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {

    }

    @Override
    protected void handleResponse(HttpResult result) {

    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.encodedPath(confirmPath);
        return builder.build();
    }

    /**
     * Any body text collapses to "OK".
     */
    @Override
    protected String extractBody(String bodyString) {
        return "OK";
    }

    /**
     * Returns null instead of a form entity.
     */
    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        return null;
    }
}
