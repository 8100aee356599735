/*
 * Passes a network state change to the Prefetcher. putNetworkState stores the state's enum name in
 * the sync extras, and handleEvent turns that name back into the enum.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class NetworkStatusEventHandler extends PrefetcherEventHandler {

    private static final String NETWORK_STATE_KEY = "EXTRA_KEY_NETWORK_STATE";

    public NetworkStatusEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // The extras must hold a name written by putNetworkState, because a missing entry makes
        // valueOf throw.
        getPrefetcher().onNetworkStateChanged(
                NetworkStateReceiver.NetworkState.valueOf(getExtras().getString(NETWORK_STATE_KEY)));
    }

    public static void putNetworkState(Bundle extras, NetworkStateReceiver.NetworkState state) {
        extras.putString(NETWORK_STATE_KEY, state.name());
    }
}
