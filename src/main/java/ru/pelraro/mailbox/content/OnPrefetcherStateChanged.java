package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * Callbacks for prefetch conditions. Each overload adds context: the mailbox and whether it is a
 * check for new mail, a push, or a message.
 */
public interface OnPrefetcherStateChanged {
	public void onStateChanged(NetworkStateReceiver.NetworkState newNetState, BatteryStateReceiver.BatteryState batState);
	public void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState newNetState, BatteryStateReceiver.BatteryState batState, boolean isCheckNew);
	public void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState newNetState, BatteryStateReceiver.BatteryState batState, NewMailPush mailPush);
	void onStateChanged(NetworkStateReceiver.NetworkState netState, BatteryStateReceiver.BatteryState batState, MailMessageContent mailMessage);
}
