/*
 * Moves the given messages to folder id 0 through the shared move-to-folder command. The server
 * call is built by createCommand as a spam move request.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.server.MoveToSpamCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ImmediateServerCommand extends MoveMessageToFolderCommand {
    /**
     * Moves the messages to folder 0, using the spam move request.
     */
    public ImmediateServerCommand(Context context, ApiHandler api, MailboxContext params, String... emails) {
        super(context, api, params, 0L, emails);
    }

    /**
     * Supplies the request object: a MoveToSpamCommand that reuses this command's context, handler
     * and mailbox context for the given emails.
     */
    @Override
    protected Command createCommand(String... emails) {
        return new MoveToSpamCommand(mContext, mHandler, getMailboxContext(), emails);
    }
}
