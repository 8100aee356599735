/*
 * Passes a battery state change to the Prefetcher. putBatteryState stores the state's enum name in
 * the sync extras, and handleEvent turns that name back into the enum.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class BatteryStatusEventHandler extends PrefetcherEventHandler {

    private static final String BATTERY_STATE_KEY = "EXTRA_KEY_BATTERY_STATE";

    public BatteryStatusEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // The extras must hold a name written by putBatteryState, because a missing entry makes
        // valueOf throw.
        getPrefetcher().onBatteryStateChanged(
                BatteryStateReceiver.BatteryState.valueOf(getExtras().getString(BATTERY_STATE_KEY)));
    }

    public static void putBatteryState(Bundle extras, BatteryStateReceiver.BatteryState state) {
        extras.putString(BATTERY_STATE_KEY, state.name());
    }
}
