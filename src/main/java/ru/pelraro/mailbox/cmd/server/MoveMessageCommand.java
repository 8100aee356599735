/*
 * Moves messages into a folder with a POST to movemsg. The target folder, ajax flags and move
 * security tokens go in the URL query. The message ids go in a UTF-8 url-encoded form body that
 * buildEntity builds and PostServerCommand writes to the connection. A folder id of -1 adds
 * removal fields to the body. The response body is not read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.I, tag = "MoveMessage")
public class MoveMessageCommand extends PostServerCommand {

    private static final Log LOG = Log.getLog(MoveMessageCommand.class);
    private final long folderId;
    private final String[] messageIds;

    public MoveMessageCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, long folderId, String... messageIds) {
        super(context, apiHandler, mailboxContext);
        this.folderId = folderId;
        this.messageIds = messageIds;
    }

    @Override
    public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
        // Each id becomes a separate "id" form pair, in the order given.
        List arrayList = new ArrayList();
        for (String messageId : this.messageIds) {
            arrayList.add(new BasicNameValuePair("id", messageId));
        }
        // Folder id -1 means the messages are removed rather than moved
        if (this.folderId == -1) {
            arrayList.add(new BasicNameValuePair("remove", "1"));
            arrayList.add(new BasicNameValuePair("confirm", "on"));
        }
        // UTF-8 is passed explicitly so that non-ASCII values are percent-encoded as UTF-8.
        return new UrlEncodedFormEntity(arrayList, "UTF-8");
    }

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        SecurityTokens moveSecurityTokens = new MoveSecurityTokens();
        // MoveToSpamCommand passes 0 as the folder id here and adds its own parameter afterwards.
        builder.appendPath("cgi-bin").appendPath("movemsg").appendQueryParameter("ajax_call", String.valueOf(1)).appendQueryParameter("ajaxmode", String.valueOf(1)).appendQueryParameter("noredir", String.valueOf(1)).appendQueryParameter("folder", String.valueOf(this.folderId));
        moveSecurityTokens.appendTo(builder);
        return builder.build();
    }

    @Override
    protected void handleResponse(HttpResult httpResult) {
    }
}
