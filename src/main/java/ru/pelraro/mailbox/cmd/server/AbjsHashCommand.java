/*
 * Requests cgi-bin/abjs and reads the AbjsHash string from the JSON reply into a field that
 * callers read after the command has run. extractBody returns the fixed string OK whatever the
 * body holds, and handleResponse parses the raw body taken from the HttpResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class AbjsHashCommand extends GzipServerCommand {

    private static final String OK_STATUS = "OK";
    private String abjsHash;

    public AbjsHashCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
    }

    @Override
    protected void handleResponse(HttpResult result) {
        try {
            // If the body is not valid JSON or has no AbjsHash key, the exception is printed and
            // abjsHash keeps its previous value, which is null on a new command.
            JSONObject rootElem = new JSONObject(result.getBodyString());
            abjsHash = rootElem.getString("AbjsHash");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // Appends cgi-bin/abjs to the builder's path and adds nojs=1 and now=TIMESTAMP as query
        // parameters.
        builder.appendPath("cgi-bin")
                .appendPath("abjs")
                .appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("now",
                        "TIMESTAMP");

        return builder.build();
    }

    @Override
    protected String extractBody(String body) {
        return OK_STATUS;
    }

    /**
     * Null until handleResponse has parsed a reply that contains AbjsHash.
     */
    public String getAbjsHash() {
        return abjsHash;
    }
}
