/*
 * Changes the mark on one or more messages with a GET to movemsg. The chosen mark type is sent as
 * markmessage, each id is added as its own repeated id parameter, and the move security tokens
 * come last. handleResponse only checks that the reply parses with an object at index 2 and
 * ignores its contents.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MarkMessageCommand")
public class MarkMessageCommand extends GzipServerCommand {

    /**
     * Values sent as markmessage: mark unread, mark read, flag and unflag.
     */
    public static final int FLAG_UNREAD = 1;
    public static final int FLAG_READ = 2;
    public static final int FLAG_FLAGGED = 6;
    public static final int FLAG_UNFLAGGED = 7;
    private static final Log LOG = Log.getLog(MarkMessageCommand.class);
    /**
     * Public and read only when buildUri runs, so a change made before execution changes the
     * request.
     */
    public int markType;
    /**
     * Kept as the caller's varargs array; every entry is sent.
     */
    private final String[] messageIds;

    public MarkMessageCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, int flag, String... messageIds) {
        super(context, apiHandler, mailboxContext);
        this.markType = flag;
        this.messageIds = messageIds;
    }

    @Override
    protected void handleResponse(HttpResult httpResult) {
        try {
            // The parsed object is discarded, and a malformed reply is silently ignored.
            new JSONArray(httpResult.getBodyString()).getJSONObject(2);
        } catch (JSONException e) {
        }
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        SecurityTokens moveSecurityTokens = new MoveSecurityTokens();
        builder.appendPath("cgi-bin").appendPath("movemsg").appendQueryParameter("mark", String.valueOf(1)).appendQueryParameter("markmessage", String.valueOf(this.markType)).appendQueryParameter("noredir", String.valueOf(1));
        // For ids "a" and "b" this yields id=a&id=b, in array order.
        for (String messageId : this.messageIds) {
            builder.appendQueryParameter("id", messageId);
        }
        moveSecurityTokens.appendTo(builder);
        return builder.build();
    }
}
