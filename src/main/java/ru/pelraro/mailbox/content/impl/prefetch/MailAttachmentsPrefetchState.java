/*
 * Prefetcher state that downloads the attachments of one mail, identified by its id and sender.
 * The constructor builds an AttachmentsPrefetchCommand from those two values. getNextState is
 * unsupported, so the move to the next state is made here in successufullyComplete: it installs a
 * fresh HeadersPrefetchState, placed after any raw next state already queued on this one.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.prefetch.AttachmentsPrefetchCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;

@Log.LogConfig(level = Log.Level.I, tag = "MailAttachmentsPrefetchState")
public class MailAttachmentsPrefetchState extends PrefetcherState {
	
	private static final Log LOG = Log.getLog(MailAttachmentsPrefetchState.class);
	
	private final String mailId;
	private final String from;

	public MailAttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext, MailMessageContent mailMessageContent) {
		// Takes the sender and id out of the content object and delegates to the other
		// constructor.
		this(prefetcher, mailboxContext, mailMessageContent.getFrom(), mailMessageContent.getId());
	}

	public MailAttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext, String from,
			String id) {
		super(prefetcher, mailboxContext);
		mailId = id;
		this.from = from;
		// Must come after both fields are set, because the command is created from mailId and
		// from.
		setPrefetchCmd();
	}

	@Override
	protected AttachmentsPrefetchCommand getPrefetchCmd() {
		return (AttachmentsPrefetchCommand) prefetchCmd;
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new AttachmentsPrefetchCommand(mPrefetcher.getDataManager(), getMailboxContext(), mailId, from);
	}

	@Override
	protected PrefetcherState getNextState() {
		throw new UnsupportedOperationException("MailAttachmentsPrefetchState have not next state.");
	}
	
	@Override
	protected void successufullyComplete() {
		// Example: if a raw next state R is queued, R is linked to the new headers state and R
		// runs first; with no queued state the prefetcher goes straight to headers.
		PrefetcherState prefetchState = new HeadersPrefetchState(mPrefetcher, getMailboxContext());
		if(getRawNextState() != null) {
			getRawNextState().setNextState(prefetchState);
			mPrefetcher.setState(getRawNextState());
		} else {
			mPrefetcher.setState(prefetchState);
		}
	}
	
}
