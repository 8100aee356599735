/*
 * Runs a folder login with the given auth result and, when it completes, copies its login data and
 * status onto this request.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class ProfileLoaderCommand extends AuthorizedServerRequest{
    /**
     * Null until the child completes, and then set from its login data.
     */
    private AuthResult authResult;
    
    public ProfileLoaderCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, AuthResult newResult) {
        super(context, apiHandler, mailboxContext);
        addCommand(new FolderLoginCommand(context, apiHandler, mailboxContext, newResult){
            @Override
            protected void onDone() {
                // The child's base completion runs first, then its login data and status are
                // copied to the outer command.
                super.onDone();
                ProfileLoaderCommand.this.authResult = getLoginData();
                ProfileLoaderCommand.this.setStatus(getStatus());
            }
        });

    }

    public AuthResult getAuthResult() {
        return authResult;
    }
}
