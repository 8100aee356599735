/*
 * Loads a list of FolderLabel items in two queued steps. First an AbjsHashCommand fetches a hash.
 * When it completes, a FolderListLoader is added to this command's queue with that hash, and the
 * loader stores its result items for getContacts to return.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.FolderLabel;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AbjsHashCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.SearchContactsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderListCmd extends AuthorizedServerRequest {
    /**
     * Null until the loader's onDone has run.
     */
    private List<FolderLabel> contacts;

    public FolderListCmd(final Context context, ApiHandler apiHandler,
                         MailboxContext mailboxContext) {
        super(context, apiHandler, mailboxContext);
        addCommand(new AbjsHashCommand(context, apiHandler, mailboxContext) {
            @Override
            protected void onDone() {
                // Queued from onDone, so the loader only starts once getAbjsHash has a value to
                // pass on.
                FolderListCmd.this.addCommand(new FolderListLoader(context, apiHandler, mailboxContext,
                        getAbjsHash()));
            }
        });
    }

    public List<FolderLabel> getContacts() {
        return contacts;
    }

    private class FolderListLoader extends SearchContactsCommand {

        public FolderListLoader(Context context, ApiHandler apiHandler,
                                MailboxContext mailboxContext, String hash) {
            super(context, apiHandler, mailboxContext, hash);
        }

        @Override
        protected void onDone() {
            // Writes the outer command's field, since this is an inner class.
            contacts = getItems();
        }
    }
}
