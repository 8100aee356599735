/*
 * Asks the sentmsg endpoint for a message's parameters (func_name get_params) and keeps two
 * results on the command: its attachment list and the server-side message id. buildUri adds a
 * fixed set of query flags, the id and then the tokens from SentSecurityTokens. handleResponse
 * reads element 2 of the JSON array: an IsSecure object sets FOLDER_ACCESS_DENIED, and otherwise
 * the object supplies Attachments and MessageId. Callers read the public and protected fields
 * after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ViewUtils;

@Log.LogConfig(level = Log.Level.I, tag = "MailParamsRequestCommand")
public class MailParamsRequestCommand extends GzipServerCommand {

    private static final Log LOG = Log.getLog(MailParamsRequestCommand.class);
    /**
     * Stays null when the reply has no Attachments array, which is what the test for a message
     * without attachments checks, or when parsing fails before that point.
     */
    public List<Attach> attachments;
    protected String serverMessageId;
    private final String messageId;

    public MailParamsRequestCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String messageId) {
        super(context, apiHandler, mailboxContext);
        this.messageId = messageId;
    }

    @Override
    protected void handleResponse(HttpResult httpResult) {
        try {
            JSONArray jSONArray = new JSONArray(httpResult.getBodyString());
            Object obj = jSONArray.get(2);
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                if (jsonObject.has("IsSecure")) {
                    setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
                    return;
                }
            }
            // Unlike the readmsg reply, index 2 here is the object itself and not an array that
            // wraps it.
            JSONObject jSONObject = jSONArray.getJSONObject(2);
            JSONArray attachmentsJson = ViewUtils.getJsonArray(jSONObject, "Attachments");
            // A null array leaves attachments null rather than an empty list.
            if (attachmentsJson != null) {
                this.attachments = AttachFiles.parseAttachments(attachmentsJson, null, null);
            }
            // If MessageId is missing, getString throws after attachments have already been
            // assigned, so attachments may be set while serverMessageId is not.
            this.serverMessageId = jSONObject.getString("MessageId");
        } catch (JSONException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        SecurityTokens sentSecurityTokens = new SentSecurityTokens();
        builder.appendPath("cgi-bin").appendPath("sentmsg").appendQueryParameter("ajax_call", String.valueOf(1)).appendQueryParameter("first", String.valueOf(1)).appendQueryParameter("let_body_type", "let_body_converted").appendQueryParameter("jsv", String.valueOf(3)).appendQueryParameter("noredir", String.valueOf(1)).appendQueryParameter("func_name", "get_params").appendQueryParameter("jsb", String.valueOf(1)).appendQueryParameter("no_banner", "Y").appendQueryParameter("drafts", "").appendQueryParameter("id", this.messageId).appendQueryParameter("mobile", String.valueOf(1));
        // Tokens are appended last, after every other query parameter.
        sentSecurityTokens.appendTo(builder);
        return builder.build();
    }
}
