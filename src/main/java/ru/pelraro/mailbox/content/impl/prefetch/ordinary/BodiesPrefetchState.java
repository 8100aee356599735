/*
 * Middle step of the ordinary chain, loading mail bodies for the mailbox context. On success it
 * hands over to an attachments step, but only when the network state allows attachment prefetch.
 * Any raw next state already queued runs before the attachments step.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.BodiesPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class BodiesPrefetchState extends OrdinaryPrefetchState {

	public BodiesPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext) {
		super(prefetcher, mailboxContext);
		setPrefetchCmd();
	}

	@Override
	protected BodiesPrefetch getPrefetchCmd() {
		return (BodiesPrefetch) prefetchCmd;
	} 

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new BodiesPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
	}

	@Override
	protected OrdinaryPrefetchState getState(MailboxContext mailboxContext) {
		return new BodiesPrefetchState(mPrefetcher, mailboxContext);
	}
	
	@Override
	protected PrefetcherState getNextState() {
		PrefetcherState retState = new AttachmentsPrefetchState(mPrefetcher, getMailboxContext());
		// Example: with a queued state R, R is linked to the attachments step and returned, so the
		// order is R, then attachments; without R the attachments step is returned directly.
		if(getRawNextState() != null) {
			getRawNextState().setNextState(retState);
			retState = getRawNextState();
		}
		return retState;
	}
	
	@Override
	protected void successufullyComplete() {
		// When attachment prefetch is not allowed, no transition is made from here.
		if (isAttachmentsPrefetchAllowed(mPrefetcher.getNetworkState())) {
            super.successufullyComplete();
        }
	}
}
