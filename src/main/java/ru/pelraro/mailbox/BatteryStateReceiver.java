/*
 * Keeps the last reported state in each receiver instance and calls onBatteryStateChanged only
 * when it differs. The field starts null, so the first broadcast always reports.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Turns battery broadcasts into BatteryState values and reports each change. A level below 20%
 * counts as LOW.
 */
public abstract class BatteryStateReceiver extends BroadcastReceiver {

    public enum BatteryState {
        HIGH, LOW
    }

    private BatteryState mLastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryState state;
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            state = BatteryState.LOW;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            state = BatteryState.HIGH;
        } else {
            // Other broadcasts carry a level and a scale: 15 of 100 gives 0.15, which is LOW. If
            // both extras are missing, both default to -1, the ratio is 1 and the state is HIGH.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            state = level / (float) scale < 0.2f ? BatteryState.LOW : BatteryState.HIGH;
        }
        if (state != mLastState) {
            mLastState = state;
            onBatteryStateChanged(state);
        }
    }

    protected abstract void onBatteryStateChanged(BatteryState batteryState);
}
