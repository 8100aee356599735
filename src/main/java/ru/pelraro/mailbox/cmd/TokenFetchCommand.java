/*
 * Fetches a token by queuing an AbjsHashCommand and storing its hash when that child completes;
 * getToken returns null until then.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AbjsHashCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;

public class TokenFetchCommand extends AuthorizedServerRequest {

    private String token;

    public TokenFetchCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
        AbjsHashCommand abjsHashCommand = new AbjsHashCommand(context, apiHandler, mailboxContext){
            @Override
            protected void onDone() {
                // The override replaces the child's completion without calling its base, and
                // copies no status to the outer command.
                TokenFetchCommand.this.token = getAbjsHash();
            }
        };
        addCommand(abjsHashCommand);
    }


    public String getToken() {
        return token;
    }
}
