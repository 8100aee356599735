/*
 * Marks messages as spam by posting their ids with fixed form fields to cgi-bin/spamabuse in ajax
 * mode with noredir set. Whatever the reply holds, handleResponse asks the dispatch handler to
 * refresh the folder.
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

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SpamAbuse")
public class SpamAbuseCommand extends PostServerCommand {

    private final static Log LOG = Log.getLog(SpamAbuseCommand.class);
    /**
     * Message ids from the varargs; each becomes its own form field.
     */
    private final String[] ids;

    public SpamAbuseCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String... ids) {
        super(context, apiHandler, mailboxContext);
        this.ids = ids;
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        return builder.appendPath("cgi-bin").appendPath("spamabuse").appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("ajaxmode", String.valueOf(1)).appendQueryParameter("noredir", String.valueOf(1)).build();
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        final List<NameValuePair> scriptParams = new ArrayList<NameValuePair>();
        scriptParams.add(new BasicNameValuePair("confirm", "on"));
        scriptParams.add(new BasicNameValuePair("spam", "1"));
        scriptParams.add(new BasicNameValuePair("spamabuse", "1"));
        scriptParams.add(new BasicNameValuePair("delorig", "N"));
        scriptParams.add(new BasicNameValuePair("toblacklist", ""));
        scriptParams.add(new BasicNameValuePair("folder", "500002"));
        // One "id" pair per id, in the given order: ids "a" and "b" give ...&id=a&id=b, and no ids
        // leave only the fixed fields.
        for (String id : ids) {
            scriptParams.add(new BasicNameValuePair("id", id));
        }
        return new UrlEncodedFormEntity(scriptParams, "UTF-8");
    }

    @Override
    protected void handleResponse(HttpResult result) {
        // The body is not read, so any reply that gets here leads to a folder refresh.
        getDispatchHandler().onFolderRefresh();
    }
}
