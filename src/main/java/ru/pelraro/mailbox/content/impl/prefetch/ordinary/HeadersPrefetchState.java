/*
 * First step of the ordinary chain, loading mail headers for the mailbox context. getNextState
 * leads to a bodies step, placed behind any raw next state queued on this one. getState lets
 * changeState rebuild this step for another context.
 */
package ru.pelraro.mailbox.content.impl.prefetch.ordinary;

import ru.pelraro.mailbox.cmd.prefetch.HeadersPrefetch;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.OrdinaryPrefetchState;

public class HeadersPrefetchState extends OrdinaryPrefetchState {

	public HeadersPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext) {
		super(prefetcher, mailboxContext);
		setPrefetchCmd();
	}

	@Override
	protected HeadersPrefetch getPrefetchCmd() {
		return (HeadersPrefetch) prefetchCmd;
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new HeadersPrefetch(mPrefetcher.getDataManager(), getMailboxContext());
	}

	@Override
	protected PrefetcherState getNextState() {
		// Example: with a queued state R the sequence becomes R, then bodies; without R the bodies
		// step follows directly.
		PrefetcherState retState = new BodiesPrefetchState(mPrefetcher, getMailboxContext());
		if(getRawNextState() != null) {
			getRawNextState().setNextState(retState);
			retState = getRawNextState();
		}
		return retState;
	}

	@Override
	protected OrdinaryPrefetchState getState(MailboxContext mailboxContext) {
		return new HeadersPrefetchState(mPrefetcher, mailboxContext);
	}
}
