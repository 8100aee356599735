package ru.pelraro.mailbox.content.impl.prefetch.push;

import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * Loads the body of the message a push announced; the chain then goes on with the state set as
 * next.
 */
public class BodyPrefetchState extends PrefetcherState {

    /** The first page of the push's folder, as the headers prefetch loads it. */
    private static final int PAGE_SIZE = 20;

    private final NewMailPush mPush;

    public BodyPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext, NewMailPush push) {
        super(prefetcher, mailboxContext);
        mPush = push;
        // Runs after mPush is assigned, because the command it builds reads the push's message id.
        setPrefetchCmd();
    }

    @Override
    protected GetMailMessageCommand getPrefetchCmd() {
        // The cast holds because setPrefetchCmd here only ever stores a GetMailMessageCommand.
        return (GetMailMessageCommand) prefetchCmd;
    }

    /**
     * The announced message is new, so its header is not stored yet and the body could not be
     * stored against it: the first page of its folder (the context's, set from the push) comes
     * first.
     */
    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new GetMailMessageCommand(mPrefetcher.getDataManager(), getMailboxContext(), mPush.messageId, false, false);
        // Queued at the front so the folder page, offset 0 and PAGE_SIZE long, loads before the
        // message body.
        prefetchCmd.addCommandAtFront(new CheckNewEmailsCommand(mPrefetcher.getDataManager().getApplicationContext(),
                mPrefetcher.getDataManager().getApiHandler(), getMailboxContext(), 0, PAGE_SIZE));
    }
}
