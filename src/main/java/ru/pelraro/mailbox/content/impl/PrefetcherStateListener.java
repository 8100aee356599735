/*
 * Turns app callbacks and system broadcasts into sync requests. Each callback packs its data and
 * an event code into a Bundle and asks the ContentResolver to sync the account for that login.
 * PrefetcherEvent maps the code back to the handler that drives the Prefetcher. Network and
 * battery receivers are registered in the constructor and stay registered until release is called.
 * A request is dropped silently when no login is known or when the login is not an account of the
 * mail type in AccountManager.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import ru.pelraro.Log;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.syncadapter.prefetcher.BatteryStatusEventHandler;
import ru.pelraro.syncadapter.prefetcher.CancelPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.CheckNewEventHandler;
import ru.pelraro.syncadapter.prefetcher.EmailBodyLoadedPrefetchHandler;
import ru.pelraro.syncadapter.prefetcher.MailContextEventHandler;
import ru.pelraro.syncadapter.prefetcher.NetworkStatusEventHandler;
import ru.pelraro.syncadapter.prefetcher.PrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.PrefetchPushHandler;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherStateListener")
public class PrefetcherStateListener implements CommandCallbacks.CancelListener, DataManager.ContextChangedListener {

	/**
	 * Bundle key under which setEventType stores the event's integer code.
	 */
	public static final String EXTRA_EVENT_TYPE_KEY = "EXTRA_EVENT_TYPE_KEY";
    
    /**
     * Each event has a fixed integer code, so it can travel inside a sync Bundle and be restored
     * on the other side.
     */
    public enum PrefetcherEvent {

		PUSH(100),
		CHECK_NEW(101),
		BATTERY_STATUS_CHANGED(102),
		NETWORK_STATUS_CHANGED(103),
		MAIL_CONTEXT_CHANGED(104),
		MAIL_BODY_LOADED(105),
		CANCEL(106);

		final int mValue;

		PrefetcherEvent(int val) {
			mValue = val;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Reverse of getValue. For example, 103 gives NETWORK_STATUS_CHANGED, and any code outside
		 * 100 to 106 throws IllegalArgumentException.
		 */
		public static PrefetcherEvent fromInt(int value) {
			switch (value) {
			case 100:
				return PrefetcherEvent.PUSH;
			case 101:
				return PrefetcherEvent.CHECK_NEW;
			case 102:
				return PrefetcherEvent.BATTERY_STATUS_CHANGED;
			case 103:
				return PrefetcherEvent.NETWORK_STATUS_CHANGED;
			case 104:
				return PrefetcherEvent.MAIL_CONTEXT_CHANGED;
			case 105:
				return PrefetcherEvent.MAIL_BODY_LOADED;
			case 106:
				return PrefetcherEvent.CANCEL;
			default:
				throw new IllegalArgumentException("error value ="
						+ String.valueOf(value));
			}
		}

		@SuppressWarnings("incomplete-switch")
		public PrefetcherEventHandler getEventHandler(Prefetcher prefetcher, Account account, Bundle extras) {
			PrefetcherEventHandler prefetcherEventHandler = null;
			switch (this) {
			case PUSH:
				prefetcherEventHandler = new PrefetchPushHandler(account, prefetcher, extras);
				break;
			case CHECK_NEW:
				prefetcherEventHandler = new CheckNewEventHandler(account, prefetcher, extras);
				break;
			case NETWORK_STATUS_CHANGED:
				prefetcherEventHandler = new NetworkStatusEventHandler(account, prefetcher, extras);
				break;
			case BATTERY_STATUS_CHANGED:
				prefetcherEventHandler = new BatteryStatusEventHandler(account, prefetcher, extras);
				break;
			case MAIL_BODY_LOADED:
				prefetcherEventHandler = new EmailBodyLoadedPrefetchHandler(account, prefetcher, extras);
				break;
			case MAIL_CONTEXT_CHANGED:
				prefetcherEventHandler = new MailContextEventHandler(account, prefetcher, extras);
				break;
			case CANCEL:
				prefetcherEventHandler = new CancelPrefetcherEventHandler(account, prefetcher, extras);
				break;
            default:
                throw new IllegalArgumentException("unknow event type");
			}
			return prefetcherEventHandler;
		}

    }


    private final static Log LOG = Log.getLog(PrefetcherStateListener.class);

    private final Context mContext;
    private final CommonDataManager mDataManager;
    protected NetworkStateReceiver.NetworkState mNetworkState;

    private final ChangeableNetworkState mNetworkStateReceiver;

    private final ChangeableBatteryState mBatteryStateReceiver;

    /**
     * Receivers are registered here, so each instance must be paired with a call to release, which
     * unregisters both.
     */
    public PrefetcherStateListener(CommonDataManager dataManager) {
        mDataManager = dataManager;
        mContext = dataManager.getApplicationContext();
        mNetworkStateReceiver = new ChangeableNetworkState();
        mBatteryStateReceiver = new ChangeableBatteryState();
        registerReceivers();
    }

    private void registerReceivers() {
        // CONNECTIVITY_ACTION feeds the network receiver; the battery receiver listens to low,
        // okay and changed battery broadcasts.
        mContext.registerReceiver(mNetworkStateReceiver, new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        android.content.IntentFilter iFilter = new android.content.IntentFilter(Intent.ACTION_BATTERY_LOW);
        iFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatteryStateReceiver, iFilter);
    }

    public void release() {
        mContext.unregisterReceiver(mNetworkStateReceiver);
        mContext.unregisterReceiver(mBatteryStateReceiver);
    }

	/**
	 * Returns null when there is no current mailbox context or it has no profile. requestSync does
	 * nothing for a null login.
	 */
	String getCurrentLogin() {
		MailboxContext mail = mDataManager.getMailboxContext();
		String login = null;
		if (mail != null) {
			MailboxProfile profile = mail.getProfile();
			if (profile != null) {
				login = profile.getLogin();
			}
		}
		return login;
	}

    @Override
    public void onContextChanged(MailboxContext context) {
        final Bundle bundle = new Bundle();
        PrefetcherEventHandler.putFolderId(bundle, context.getFolderId());
        MailboxProfile profile = context.getProfile();
        // This event uses the login of the changed context's own profile, not the current login,
        // and carries that context's folder id.
        requestSync(PrefetcherEvent.MAIL_CONTEXT_CHANGED, profile != null ? profile.getLogin() : null, bundle);
    }

    public void onEmailBodyLoaded(MailMessageContent mailContent) {
        if (mailContent != null) {
            final Bundle bundle = new Bundle();
            EmailBodyLoadedPrefetchHandler.putMailContent(bundle, mailContent);
            requestSync(PrefetcherEvent.MAIL_BODY_LOADED, getCurrentLogin(), bundle);
        }
    }

    public void onCheckNew(MailboxContext context, long time) {
        final Bundle bundle = new Bundle();
        // The time value is stored as the id extra of the check-new event.
        CheckNewEventHandler.putId(bundle, time);
        MailboxProfile profile = context.getProfile();
        requestSync(PrefetcherEvent.CHECK_NEW, profile != null ? profile.getLogin() : null, bundle);
    }

    @Override
    public void onCommandCancelled(Command cmd) {
        final Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.LOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    @Override
    public void onReadyRestart() {
        final Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.UNLOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    public void cancel() {
        final Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putCancelLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.CANCEL);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    private void requestSync(PrefetcherEvent eventType, String currentLogin, Bundle bundle) {
        // A null bundle is a caller error and throws. An unknown or null login is ignored without
        // an error.
        if (bundle != null) {
            if (currentLogin != null && isAccountExistInAccountManager(mContext, currentLogin)) {
                Account account = new Account(currentLogin, "com.my.mail");
                // The event code is written into the same bundle just before the request, so
                // callers only add the event's own data.
                setEventType(eventType, bundle);
                ContentResolver.requestSync(account, "com.my.mailbox.content", bundle);
            }
        } else {
            throw new IllegalArgumentException("bundle == null");
        }
    }

	public static void setEventType(PrefetcherEvent eventType, Bundle bundle) {
		bundle.putInt(EXTRA_EVENT_TYPE_KEY, eventType.getValue());
	}

    /**
     * Turns each network reading into a NETWORK_STATUS_CHANGED sync request for the current login.
     */
    private class ChangeableNetworkState extends NetworkStateReceiver {

        @Override
        protected void onNetworkStateChanged(NetworkState networkState) {
        	Bundle bundle = new Bundle();
        	NetworkStatusEventHandler.putNetworkState(bundle, networkState);
        	requestSync(PrefetcherEvent.NETWORK_STATUS_CHANGED, getCurrentLogin(), bundle);
        }
    }

    /**
     * Turns each battery reading into a BATTERY_STATUS_CHANGED sync request for the current login.
     */
    private class ChangeableBatteryState extends BatteryStateReceiver {

        @Override
        protected void onBatteryStateChanged(BatteryState batteryState) {
			Bundle bundle = new Bundle();
			BatteryStatusEventHandler.putBatteryState(bundle, batteryState);
			requestSync(PrefetcherEvent.BATTERY_STATUS_CHANGED, getCurrentLogin(), bundle);

        }
    }

    /**
     * Scans the accounts of the mail type with an exact, case-sensitive name match. A null name
     * matches none of them and gives false.
     */
    public static boolean isAccountExistInAccountManager(Context context, String accountName) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
