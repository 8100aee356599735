/*
 * Moves the given messages to the spam folder constant through the shared move-to-folder command.
 * The server call is built by createCommand as a spam abuse request, while ImmediateServerCommand
 * uses a plain spam move request.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.server.SpamAbuseCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class DelayedServerCommand extends MoveMessageToFolderCommand {
    /**
     * Same move as ImmediateServerCommand but to folder 950 rather than 0, using the spam abuse
     * request.
     */
    public DelayedServerCommand(Context context, ApiHandler api, MailboxContext params, String... emails) {
        super(context, api, params, MailBoxFolder.FOLDER_ID_SPAM, emails);
    }

    /**
     * Supplies the request object: a SpamAbuseCommand built from this command's own context,
     * handler and mailbox context, carrying only the emails passed in.
     */
    @Override
    protected Command createCommand(String... emails) {
        return new SpamAbuseCommand(mContext, mHandler, getMailboxContext(), emails);
    }

}
