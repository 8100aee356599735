/*
 * Last step of the ordinary prefetch chain, loading attachments for the current mailbox context.
 * getNextState is unsupported, so successufullyComplete makes the transition itself: it sends the
 * prefetcher back to a fresh HeadersPrefetchState and restarts the cycle.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.AttachmentsPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class AttachmentsPrefetchState extends OrdinaryPrefetchState {

	public AttachmentsPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext) {
		super(prefetcher, mailboxContext);
		setPrefetchCmd();
	}

	@Override
	protected AttachmentsPrefetch getPrefetchCmd() {
		return (AttachmentsPrefetch) prefetchCmd;
	}
	
	@Override
	protected void successufullyComplete() {
		// The second argument, false, is passed to the prefetcher's setState overload.
		mPrefetcher.setState(new HeadersPrefetchState(mPrefetcher, getMailboxContext()), false);
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new AttachmentsPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
	}

	@Override
	protected PrefetcherState getNextState() {
		throw new UnsupportedOperationException("AttachmentsPrefetchState have not next state.");
	}   

	@Override
	protected OrdinaryPrefetchState getState(MailboxContext mailboxContext) {
		// Used by changeState to rebuild this step for a new context or a new-mail check.
		return new AttachmentsPrefetchState(mPrefetcher, mailboxContext);
	}
}
