/*
 * Fetches search suggestions by queuing one SuggestCommand inside this authorized request. When
 * that child completes, its list is copied into a field. The child's override stores the list but
 * does not call its own base completion.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.SuggestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Wraps SuggestCommand and keeps its result for getSuggestions.
 */
public class FolderListCommand extends AuthorizedServerRequest {
    /**
     * Written only from the child's completion callback.
     */
    private List<SearchSuggestion> suggestions;

    public FolderListCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String charset) {
        super(context, apiHandler, mailboxContext);
        SuggestCommand suggestCommand = new SuggestCommand(context, apiHandler, mailboxContext, charset){
            @Override
            protected void onDone() {
                // getSuggestions returns null until this runs.
                FolderListCommand.this.suggestions = getSuggestions();
            }
        };
        // The child is queued in the constructor, so the request carries it from creation.
        addCommand(suggestCommand);
    }

    public List<SearchSuggestion> getSuggestions() {
        return suggestions;
    }
}
