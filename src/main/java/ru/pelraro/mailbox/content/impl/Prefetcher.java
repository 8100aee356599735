/*
 * Keeps the current prefetch state along with the latest battery and network readings, and passes
 * each event (check-new, push, context change, body loaded, battery or network change) to one of
 * that state's onStateChanged overloads. States replace themselves by calling setState, so this
 * object is the context of a state machine. A lock flag is set by lock or onCommandCancelled and
 * cleared by unlock or onReadyRestart; while it is set, a newly set state is stored but not
 * executed. The stateExecuted flag is written by the states and marks that a prefetch request has
 * been submitted.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.Log;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "Prefetcher")
public class Prefetcher {

    private final static Log LOG = Log.getLog(Prefetcher.class);

    protected BatteryStateReceiver.BatteryState mBatteryState;
    protected NetworkStateReceiver.NetworkState mNetworkState;

    private final CommonDataManager mDataManager;

    /**
     * When true, setState stores a new state without running it.
     */
    private boolean isLock;
    private boolean isStateExecuted;

    public boolean isLock() {
        return isLock;
    }

    private void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    private PrefetcherState mState;

    public void setState(PrefetcherState state) {
        setState(state, true);
    }

    /**
     * If isExecuted is false or the lock is set, the state is only stored and the executed flag is
     * cleared, so a later execute goes on to submit its request. The constructor passes false, so
     * the first headers state waits for the first event.
     */
    public void setState(PrefetcherState state, boolean isExecuted) {
        mState = state;
        if(!isLock && isExecuted) {
            mState.execute();
        } else {
            setStateExecuted(false);
        }
    }

    public boolean isStateExecuted() {
        return isStateExecuted;
    }

    public void setStateExecuted(boolean isStateExecuted) {
        this.isStateExecuted = isStateExecuted;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    public Prefetcher(CommonDataManager dataManager, BatteryStateReceiver.BatteryState batteryState, NetworkStateReceiver.NetworkState networkState) {
        mBatteryState = batteryState;
        mNetworkState = networkState;
        // This check comes before the initial state is built, because that state needs the data
        // manager's mailbox context.
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager == null");
        }
        mDataManager = dataManager;
        setState(new HeadersPrefetchState(this, dataManager.getMailboxContext()), false);
    }

    public NetworkStateReceiver.NetworkState getNetworkState() {
        return mNetworkState;
    }

    public BatteryStateReceiver.BatteryState getBatteryState() {
        return mBatteryState;
    }

    public void onCheckNew(MailboxContext mailboxContext) {
        mState.onStateChanged(mailboxContext, mNetworkState, mBatteryState, true);
    }

    public void onBatteryStateChanged(BatteryStateReceiver.BatteryState state) {
        // The state is told only when the reading differs from the stored one, and it receives the
        // stored network reading with the new battery reading. The field is updated either way, so
        // repeated identical broadcasts are ignored.
        if (mState != null && !state.equals(mBatteryState)) {
            mState.onStateChanged(mNetworkState, state);
        }
        mBatteryState = state;
    }

    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState state) {
        if (mState != null && !state.equals(mNetworkState)) {
            mState.onStateChanged(state, mBatteryState);
        }
        mNetworkState = state;
    }

    /**
     * Works like onNetworkStateChanged, in the same order: compare, notify, then store.
     */
    void setNetworkState(NetworkStateReceiver.NetworkState networkState) {
        if (mState != null && !networkState.equals(mNetworkState)) {
            mState.onStateChanged(networkState, mBatteryState);
        }
        mNetworkState = networkState;
    }

    void setBatteryState(BatteryStateReceiver.BatteryState batteryState) {
        if (mState != null && !batteryState.equals(mBatteryState)) {
            mState.onStateChanged(mNetworkState, batteryState);
        }
        mBatteryState = batteryState;
    }

    public void onPush(NewMailPush push) {
        if (push != null) {
            // A push whose login matches no known account is dropped. Otherwise a context for that
            // account and the push's folder is built and passed to the state.
            MailboxProfile profile = getDataManager().getAccount(push.login);
            if (profile != null) {
                BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
                mailboxContext.setFolder(push.folderId);
                mState.onStateChanged(mailboxContext, mNetworkState, mBatteryState, push);
            }
        }
    }

    public void onContextChanged(MailboxContext mailboxContext) {
        mState.onStateChanged(mailboxContext, mNetworkState, mBatteryState, false);
    }

    public void onEmailBodyLoaded(MailMessageContent mailContent) {
        mState.onStateChanged(mNetworkState, mBatteryState, mailContent);
    }

    /**
     * Once the lock is set, any state set later is only stored and not run, until onReadyRestart
     * or unlock clears the lock.
     */
    void onCommandCancelled() {
        setLock(true);
        mState.cancel();
    }

    void onReadyRestart() {
        // Clearing the lock and replaying the current readings lets the state run again when
        // network and battery allow it.
        setLock(false);
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    public void unlock() {
        setLock(false);
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    /**
     * Locks first, so the cancel that follows cannot be followed by a state that runs at once.
     */
    public void lock() {
        setLock(true);
        cancel();
    }

    public void cancel() {
        mState.cancel();
    }

    protected PrefetcherState getState() {
        return mState;
    }
}
