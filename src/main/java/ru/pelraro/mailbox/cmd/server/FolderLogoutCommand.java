/*
 * Calls cgi-bin/folderlogin with logout_all_folders=1 and ajax=1. extractBody is not overridden,
 * so the inherited handling decides the result. Folder passwords that FolderLoginCommand stored in
 * the mailbox context are not removed here.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "FolderLogoutCommand")
public class FolderLogoutCommand extends GzipServerCommand {

    private static final Log LOG = Log.getLog(FolderLogoutCommand.class);

    public FolderLogoutCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
    }

    /**
     * Nothing is parsed from the reply.
     */
    @Override
    protected void handleResponse(HttpResult result) {}

    @Override
    protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
        builder.appendPath("cgi-bin")
                .appendPath("folderlogin")
                        .appendQueryParameter("ajax", String.valueOf(1))
                        .appendQueryParameter("logout_all_folders", String.valueOf(1));

        return builder.build();
    }
}
