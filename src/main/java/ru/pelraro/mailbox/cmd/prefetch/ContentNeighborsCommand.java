/*
 * Queues message fetches for the next and previous messages of a given content so that their
 * bodies are stored before they are opened. Only the public constructor adds subcommands. A
 * neighbour id that is null or "0" is skipped, so a message at an end of its list yields one fetch
 * or none.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Neighbour messages caching: querying for neighbours
 *
 */
public class ContentNeighborsCommand extends AuthorizedServerRequest {
    /**
     * Builds a request with no subcommands; the public constructor calls it and then adds the
     * fetches.
     */
    protected ContentNeighborsCommand(Context aContext, ApiHandler aApiHandler, MailboxContext aMailboxContext) {
        super(aContext, aApiHandler, aMailboxContext);
    }

    public ContentNeighborsCommand(CommonDataManager aManager, MailboxContext aMailboxContext, MailMessageContent content) {
        this(aManager.getApplicationContext(), aManager.getApiHandler(), aMailboxContext);

        // Next is queued before previous, and both fetches use the same false flags.
        if (content.getNextMessageId() != null && !content.getNextMessageId().equals("0")) {
            addCommand(new GetMailMessageCommand(aManager, aMailboxContext, content.getNextMessageId(),
                    false, false));
        }
        if (content.getPrevMessageId() != null && !content.getPrevMessageId().equals("0")) {
            addCommand(new GetMailMessageCommand(aManager, aMailboxContext, content.getPrevMessageId(),
                    false, false));
        }
    }
}
