/*
 * Fetches one message by id from the server's readmsg endpoint and parses the reply into a
 * MailMessageContent. buildUri composes the query, and handleResponse reads element 2 of the
 * returned JSON array. That element is either an object with IsSecure, which records FolderId and
 * sets FOLDER_ACCESS_DENIED, or an array whose first object is a NoMSG marker or the message
 * itself. After a successful parse, the content is stored and, if error reporting is on, passed to
 * the dispatch handler. JSON and IO errors are swallowed, so a failed parse leaves the content and
 * status untouched.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MailMessageRequestCommand")
public class MailMessageRequestCommand extends GzipServerCommand {

    private static final Log LOG = Log.getLog(MailMessageRequestCommand.class);
    private MailMessageContent mMessageContent;
    private String mMessageId;
    private boolean mNeedBody;
    // Stays at this marker value until the server reports a secure folder
    private long mSecureFolderId = -1234567890L;

    public MailMessageRequestCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String messageId, boolean needBody, boolean reportErrors) {
        super(context, apiHandler, mailboxContext);
        // Besides its usual role, this flag decides whether handleResponse forwards a parsed
        // message to the dispatch handler.
        setReportErrors(reportErrors);
        setMessageId(messageId);
        setNeedBody(needBody);
    }

    /**
     * Returns the parsed message; null until handleResponse succeeds, and null after NO_MSG or a
     * secure-folder reply.
     */
    public MailMessageContent getMessageContent() {
        return this.mMessageContent;
    }

    public String getMessageId() {
        return this.mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public boolean isBodyNeeded() {
        return this.mNeedBody;
    }

    public void setNeedBody(boolean needBody) {
        this.mNeedBody = needBody;
    }

    /**
     * Returns the marker from the field initializer unless a reply carried IsSecure together with
     * a readable FolderId.
     */
    public long getSecureFolderId() {
        return mSecureFolderId;
    }

    @Override
    protected void handleResponse(HttpResult httpResult) {
        try {
            JSONArray jSONArray = new JSONArray(httpResult.getBodyString());
            // Index 2 holds the payload; a reply with fewer than three elements throws
            // JSONException here and nothing changes.
            Object obj = jSONArray.get(2);
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                if (jsonObject.has("IsSecure")) {
                    // If FolderId is absent, getLong throws before setStatus runs, so neither the
                    // folder id nor the status is updated.
                    mSecureFolderId = jsonObject.getLong("FolderId");
                    setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
                    mMessageContent = null;
                    return;
                }
            }
            // An object at index 2 without IsSecure makes getJSONArray throw, and that case ends
            // silently in the catch.
            JSONObject jSONObject = jSONArray.getJSONArray(2).getJSONObject(0);
            if (jSONObject.has("NoMSG")) {
                setStatus(ServerRequest.Status.NO_MSG);
                mMessageContent = null;
            } else {
                mMessageContent = new MailMessageContent(jSONObject);
                if (isReportErrors()) {
                    // Code 0 is sent with both the parsed object and the raw body text, which is
                    // read a second time from httpResult.
                    getDispatchHandler().onMessageContentLoaded(0, this.mMessageContent, httpResult.getBodyString());
                }
            }
        } catch (JSONException | IOException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        // encodedQuery replaces the whole query, so it must come before the appendQueryParameter
        // calls or it would wipe them out; it also keeps the commas in the let_body_type list
        // unencoded.
        builder.appendPath("cgi-bin").appendPath("readmsg").encodedQuery("let_body_type=let_body,let_body_converted,let_body,let_body_fw_plain,let_body_re_plain").appendQueryParameter("ajax_call", String.valueOf(1)).appendQueryParameter("func_name", "get_messages_by_id").appendQueryParameter("no_banner", "Y").appendQueryParameter("id", getMessageId()).appendQueryParameter("multi_msg_prev", String.valueOf(0)).appendQueryParameter("multi_msg_past", String.valueOf(0)).appendQueryParameter("mobile", String.valueOf(1));
        return builder.build();
    }
}
