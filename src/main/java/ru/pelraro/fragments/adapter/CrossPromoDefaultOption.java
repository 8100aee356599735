/*
 * Runs as the action of a cross-promo row. It logs the listener's launch event to Flurry when a
 * listener is given, then starts AllAppsPromoActivity from the stored context.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.fragments.mailbox.CrossPromoItem;
import ru.pelraro.ui.AllAppsPromoActivity;

/**
 * The cross-promo row without an app of its own: opens the page listing all the apps.
 */
public class CrossPromoDefaultOption implements Runnable {
    private final CrossPromoItem.StatsListener statsListener;
    private final Context context;

    public CrossPromoDefaultOption(CrossPromoItem.StatsListener statsListener, Context context) {
        this.statsListener = statsListener;
        this.context = context;
    }

    @Override
    public void run() {
        if (statsListener != null) {
            com.flurry.android.FlurryAgent.logEvent(statsListener.getLaunchEvent());
        }
        // This is an explicit intent to an activity of the app. Started from a context that is not
        // an Activity, it would need FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(context, AllAppsPromoActivity.class));
    }
}
