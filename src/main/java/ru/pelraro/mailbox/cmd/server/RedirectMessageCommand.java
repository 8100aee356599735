/*
 * Redirects (bounces) one message to another address through the cgi-bin/bouncemsg endpoint as an
 * ajax-style form POST. buildUri adds the sent-message security tokens to the query, and
 * buildEntity sends the message id and target address. The response body is not parsed.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "RedirectMessage")
public class RedirectMessageCommand extends PostServerCommand {
    private static final Log log = Log.getLog(RedirectMessageCommand.class);
    private final String messageId;
    /**
     * Public and read only when buildEntity runs, so assigning it before execution changes the
     * target that is sent.
     */
    public String redirectTo;
    public String bounceMessage;

    public RedirectMessageCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext,
                                  String messageId, String redirectTo) {
        super(context, apiHandler, mailboxContext);
        this.messageId = messageId;
        this.redirectTo = redirectTo;
    }

    /**
     * The response body is ignored.
     */
    @Override
    protected void handleResponse(HttpResult httpResult) {
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        ServerCommandBase.SecurityTokens tokens = new SentSecurityTokens();
        // The ajax_call flag is sent both in the query string here and again as a form field in
        // buildEntity.
        builder.appendPath("cgi-bin").appendPath("bouncemsg").appendQueryParameter("ajax_call", String.valueOf(1));
        // The query becomes ajax_call=1 followed by whatever the tokens append.
        tokens.appendTo(builder);
        return builder.build();
    }

    /**
     * Example body for the test values:
     * id=13833125390000000443&ab=1&RedirectTo=user.one%40test.example&func_name=ajax_bounce_msg&ajax_call=1,
     * form-encoded as UTF-8.
     */
    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", messageId));
        params.add(new BasicNameValuePair("ab", "1"));
        params.add(new BasicNameValuePair("RedirectTo", redirectTo));
        params.add(new BasicNameValuePair("func_name", "ajax_bounce_msg"));
        params.add(new BasicNameValuePair("ajax_call", "1"));
        return new UrlEncodedFormEntity(params, "UTF-8");
    }

}
