/*
 * Base class for one step of prefetching. Each subclass supplies a server request through
 * setPrefetchCmd and getPrefetchCmd, and this class decides from the network, the battery and the
 * event whether to run, cancel, or hand over to another state. An opened mail body, a check-new, a
 * context change or a push cancels the current state and installs a nearby, headers or body state
 * through the Prefetcher. A body state is chained back to the state it interrupted, optionally
 * through an attachments state. Running a state submits its request to the data manager with this
 * object as the completion listener, and a completed request that was not cancelled moves the
 * Prefetcher to the next state in the chain.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.OnPrefetcherStateChanged;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherState")
public abstract class PrefetcherState implements CommandCallbacks.CommandCompleteListener, OnPrefetcherStateChanged {

    private final static Log LOG = Log.getLog(PrefetcherState.class);

    /**
     * Head of a singly linked chain of states to run after this one succeeds; see setNextState.
     */
    private PrefetcherState mNextState;

    private final MailboxContext mContext;
    protected final Prefetcher mPrefetcher;
    /**
     * Subclasses create this in setPrefetchCmd. cancel calls it directly, so it must exist before
     * the state can be cancelled.
     */
    protected AuthorizedServerRequest prefetchCmd;

    private boolean isCancelled;

    protected PrefetcherState getRawNextState() {
        return mNextState;
    }

    public PrefetcherState(Prefetcher prefetcher, MailboxContext context) {
        mPrefetcher = prefetcher;
        mContext = context;
    }

    protected boolean isWiFi(NetworkStateReceiver.NetworkState networkState) {
        return networkState == NetworkStateReceiver.NetworkState.WIFI;
    }

    /**
     * Only a HIGH battery reading counts as fine; every other reading blocks new work.
     */
    protected boolean isBatteryOk(BatteryStateReceiver.BatteryState batteryState) {
        return batteryState == BatteryStateReceiver.BatteryState.HIGH;
    }

    protected boolean is3G(NetworkStateReceiver.NetworkState networkState) {
        return networkState == NetworkStateReceiver.NetworkState.MOBILE;
    }

    public void cancel() {
        prefetchCmd.cancel();
        mPrefetcher.setStateExecuted(false);
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * An opened mail body switches to nearby prefetching on mobile or Wi-Fi with a high battery.
     * Any other network reading leaves the current state as it is.
     */
    @Override
    public void onStateChanged(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, MailMessageContent mailContent) {
        if (isBatteryOk(batteryState)) {
            if (is3G(networkState)) {
                changeState(networkState, batteryState, mailContent);
            } else if (isWiFi(networkState)) {
                changeState(networkState, batteryState, mailContent);
            }
        }
    }

    /**
     * Check-new and context changes restart header prefetching only on Wi-Fi with a high battery.
     */
    @Override
    public void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, boolean isCheckNew) {
        if (isBatteryOk(batteryState)) {
            if (isWiFi(networkState)) {
                changeState(mailboxContext, networkState, batteryState, isCheckNew);
            }
        }
    }

    /**
     * A push starts body prefetching on any network if the battery is high. The network only
     * decides whether attachments are fetched as well.
     */
    @Override
    public void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, NewMailPush newMailPush) {
        if (isBatteryOk(batteryState)) {
            changeState(mailboxContext, networkState, batteryState, newMailPush, isAttachmentsPrefetchAllowed(networkState));
        }
    }

    /**
     * Reads the user's attachment preference on every call. For example, with WIFI chosen and a
     * MOBILE reading, the result is false.
     */
    protected boolean isAttachmentsPrefetchAllowed(NetworkStateReceiver.NetworkState networkState) {
        final BaseSettingsActivity.PrefetchAttach attachmentsPrefetch = BaseSettingsActivity.getPrefetchAttach(mPrefetcher.getDataManager().getApplicationContext());
        switch (attachmentsPrefetch) {
            case NEVER:
                return false;
            case ALWAYS:
                return true;
            case WIFI:
                return isWiFi(networkState);
            default:
                throw new IllegalArgumentException("Unknown Prefetch attach preference " + attachmentsPrefetch);
        }
    }

    @Override
    public void onStateChanged(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState) {
        // Runs the state when the device is on mobile or Wi-Fi with a high battery, unless the
        // Prefetcher is locked. A missing network or a low battery cancels it. Any other network
        // reading with a high battery does nothing.
        if ((is3G(networkState) || isWiFi(networkState)) && isBatteryOk(batteryState)) {
            if (!mPrefetcher.isLock()) {
                execute();
            }
        } else if (isNetMissing(networkState) || !isBatteryOk(batteryState)) {
            cancel();
        }
    }

    protected boolean isNetMissing(NetworkStateReceiver.NetworkState networkState) {
        return networkState == NetworkStateReceiver.NetworkState.NONE;
    }

    protected void changeState(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, MailMessageContent mailContent) {
        boolean isAttachPrefetchAllowed = isAttachmentsPrefetchAllowed(networkState);
        // The nearby state uses the data manager's current mailbox context, not this state's own
        // context.
        NearbyPrefetchState state = new NearbyPrefetchState(mPrefetcher, mPrefetcher.getDataManager().getMailboxContext(), mailContent, isAttachPrefetchAllowed);
        changeState(state);
    }

    protected void changeState(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, boolean isCheckNew) {
        HeadersPrefetchState state = new HeadersPrefetchState(mPrefetcher, mailboxContext);
        changeState(state);
    }

    protected void changeState(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, NewMailPush newMailPush, boolean isAttachPrefetchAllowed) {
        BodyPrefetchState state = new BodyPrefetchState(mPrefetcher, mailboxContext, newMailPush);
        // With attachments allowed, the chain becomes body, then attachments, then this state;
        // otherwise it is body, then this state. Either way, the interrupted state is put back
        // after the push has been handled.
        if (isAttachPrefetchAllowed) {
            MailAttachmentsPrefetchState attachmentsPrefetchState = new MailAttachmentsPrefetchState(mPrefetcher, mailboxContext, newMailPush.from, newMailPush.messageId);
            state.setNextState(attachmentsPrefetchState);
            attachmentsPrefetchState.setNextState(this);
        } else {
            state.setNextState(this);
        }
        changeState(state);
    }

    private void changeState(PrefetcherState nextState) {
        // The current request is cancelled before the new state is set. setState then runs the new
        // state at once unless the Prefetcher is locked.
        cancel();
        mPrefetcher.setState(nextState);
    }

    protected void execute() {
        // If the profile is missing, its password is empty, or no API handler exists, nothing is
        // submitted and the executed flag stays false.
        if (checkContextConditions()) {
            mPrefetcher.setStateExecuted(false);
            return;
        }
        // A cancelled command is rebuilt and sent even when a request is marked as submitted. A
        // command that was not cancelled is not sent again while the executed flag is set.
        if (getPrefetchCmd().isCancelled()) {
            setPrefetchCmd();
        } else if (mPrefetcher.isStateExecuted()) {
            return;
        }
        // The flag is set before submission, so a second execute call returns early while this
        // request is pending.
        mPrefetcher.setStateExecuted(true);
        getPrefetchCmd().setApiHandler(mPrefetcher.getDataManager().getApiHandler());
        mPrefetcher.getDataManager().submitPrefetchRequest(getPrefetchCmd(), this);
    }



    private boolean checkContextConditions() {
        if (mContext.getProfile() == null
                || mContext.getProfile().isEmptyPassword()
                || mPrefetcher.getDataManager().getApiHandler() == null) {
            mPrefetcher.setStateExecuted(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Clears the executed flag and installs the next state without running it. It then gives that
     * state the current readings, so the state's own onStateChanged decides whether it runs or is
     * cancelled.
     */
    protected void successufullyComplete() {
        mPrefetcher.setStateExecuted(false);
        PrefetcherState nextState = getNextState();
        mPrefetcher.setState(nextState, false);
        nextState.onStateChanged(mPrefetcher.getNetworkState(), mPrefetcher.getBatteryState());
    }

    /**
     * Throws IllegalStateException when no next state has been chained.
     */
    protected PrefetcherState getNextState() {
        if (mNextState == null) {
            throw new IllegalStateException("Next Prefetcher state is null. Did you ");
        } else {
            return mNextState;
        }
    }

    @Override
    public void onCommandComplete(Command cmd) {
        // A cancelled command never moves the chain forward.
        if (!cmd.isCancelled()) {
            successufullyComplete();
        }
    }

    public MailboxContext getMailboxContext() {
        return mContext;
    }

    protected abstract void setPrefetchCmd();

    protected abstract AuthorizedServerRequest getPrefetchCmd();

    /**
     * Inserts the given state directly after this one. If the given state has no successor of its
     * own, a chain of this, then S becomes this, then the given state, then S, because the given
     * state receives S through its own setNextState.
     */
    public void setNextState(PrefetcherState state) {
        if (mNextState == null) {
            mNextState = state;
        } else {
            PrefetcherState oldNextState = mNextState;
            mNextState = state;
            state.setNextState(oldNextState);
        }
    }
}
