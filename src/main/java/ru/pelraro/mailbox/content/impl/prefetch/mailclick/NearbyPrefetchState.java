/*
 * State that prefetches the content of mails next to a clicked mail through
 * ContentNeighborsCommand. When withAttachments is true, completion follows the base transition,
 * and getNextState supplies an attachments prefetch for that same mail; when it is false,
 * completion makes no transition.
 */
package ru.pelraro.mailbox.content.impl.prefetch.mailclick;

import ru.pelraro.mailbox.cmd.prefetch.ContentNeighborsCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;

public class NearbyPrefetchState extends PrefetcherState {

	private final MailMessageContent mailMessageContent;
	private final boolean withAttachments;

	public NearbyPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext,
			MailMessageContent mailMessageContent, boolean withAttachments) {
		super(prefetcher, mailboxContext);
		this.mailMessageContent = mailMessageContent;
		this.withAttachments = withAttachments;
		// Called after both fields are assigned, since the command is built from the stored mail
		// content.
		setPrefetchCmd();
	}

	@Override
	protected ContentNeighborsCommand getPrefetchCmd() {
		return (ContentNeighborsCommand) prefetchCmd;
	}
	
	@Override
	protected void successufullyComplete() {
		// With false the base transition is skipped, so getNextState is not used from here.
		if(withAttachments) {
			super.successufullyComplete();
		}
	}

	@Override
	protected void setPrefetchCmd() {
		prefetchCmd = new ContentNeighborsCommand(mPrefetcher.getDataManager(), getMailboxContext(),	mailMessageContent);
	}
	
	@Override
	protected PrefetcherState getNextState() {
		return new MailAttachmentsPrefetchState(mPrefetcher, getMailboxContext(), mailMessageContent);
	}

}
