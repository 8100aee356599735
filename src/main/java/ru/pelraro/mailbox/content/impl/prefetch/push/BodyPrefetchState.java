package ru.pelraro.mailbox.content.impl.prefetch.push;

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

    private final NewMailPush mPush;

    public BodyPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext, NewMailPush push) {
        super(prefetcher, mailboxContext);
        mPush = push;
        setPrefetchCmd();
    }

    @Override
    protected GetMailMessageCommand getPrefetchCmd() {
        return (GetMailMessageCommand) prefetchCmd;
    }

    @Override
    protected void setPrefetchCmd() {
        prefetchCmd = new GetMailMessageCommand(mPrefetcher.getDataManager(), getMailboxContext(), mPush.messageId, false, false);
    }
}
