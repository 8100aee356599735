/*
 * On each broadcast, asks the ConnectivityManager for the active network and ignores the intent's
 * extras. It calls onNetworkStateChanged only when the result differs from the last one; the last
 * state starts null, so the first broadcast always reports.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns connectivity broadcasts into NetworkState values and reports each change.
 */
public abstract class NetworkStateReceiver extends BroadcastReceiver {

    public enum NetworkState {
        WIFI, MOBILE, NONE
    }

    private NetworkState mLastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkState state = getNetworkState(context);
        // A repeated result, such as two broadcasts while still on the same wifi, is dropped here.
        if (state != mLastState) {
            mLastState = state;
            onNetworkStateChanged(state);
        }
    }

    /**
     * Mobile and bluetooth connections count as MOBILE, any other connection as WIFI.
     */
    private static NetworkState getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, no active network, or a network that is not yet
        // connected all give NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkState.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_BLUETOOTH
                ? NetworkState.MOBILE : NetworkState.WIFI;
    }

    protected abstract void onNetworkStateChanged(NetworkState networkState);
}
