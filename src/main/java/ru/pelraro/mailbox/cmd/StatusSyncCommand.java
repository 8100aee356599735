/*
 * Queues a FolderLogoutCommand inside this authorized request and, after that child's base
 * completion, copies the child's status onto this command, so callers read the logout outcome
 * here.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.FolderLogoutCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class StatusSyncCommand extends AuthorizedServerRequest {
    public StatusSyncCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
        FolderLogoutCommand logoutCommand = new FolderLogoutCommand(context, apiHandler,  mailboxContext){
            @Override
            protected void onDone() {
                super.onDone();
                StatusSyncCommand.this.setStatus(getStatus());
            }
        };
        addCommand(logoutCommand);
    }
}
