/*
 * Base for the headers, bodies and attachments background states. Each subclass provides a
 * folder-aware command and a getState factory for its own type. changeState replaces the current
 * state when the profile changes or a check for new mail is requested; otherwise it only points
 * the running command at the new folder. onStateChanged starts the command on Wi-Fi with an OK
 * battery when the prefetcher is not locked, and cancels it when the network is missing or the
 * battery is not OK.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.prefetch.FolderAwareCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherState;

public abstract class OrdinaryPrefetchState extends PrefetcherState {

	public OrdinaryPrefetchState(Prefetcher prefetcher, MailboxContext mailboxContext) {
		super(prefetcher, mailboxContext);
	}

	@Override
	protected abstract FolderAwareCommand getPrefetchCmd();

	/**
	 * Must return a new instance of the same concrete state for the given context, so that a
	 * rebuild keeps the step of the chain that was running.
	 */
	protected abstract OrdinaryPrefetchState getState(MailboxContext mailboxContext);

	@Override
	public void changeState(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState,
			BatteryStateReceiver.BatteryState batteryState, boolean isCheckNew) {
		if (!mailboxContext.getProfile().equals(getMailboxContext().getProfile())) {
			// The new state is built from the incoming context, so it carries the new profile and
			// folder.
			OrdinaryPrefetchState state = getState(mailboxContext);
			setPrefetchCmd();
			mPrefetcher.setState(state);
		} else {
			// With the same profile, a check for new mail rebuilds the state; otherwise only the
			// folder of the running command is updated.
			if (isCheckNew) {
				setPrefetchCmd();
				OrdinaryPrefetchState state =  getState(getMailboxContext());
				mPrefetcher.setState(state);
			} else {
				getPrefetchCmd().setFolderId(mailboxContext.getFolderId());
			}
		}
	}

	@Override
	public void onStateChanged(NetworkStateReceiver.NetworkState networkState,
			BatteryStateReceiver.BatteryState batteryState) {
		// When the prefetcher is locked, good conditions neither execute nor cancel.
		if (isWiFi(networkState) && isBatteryOk(batteryState)) {
			if(!mPrefetcher.isLock()) {
				execute();
			}
		} else if(isNetMissing(networkState) || !isBatteryOk(batteryState)) {
			cancel();
		}
	}
}
