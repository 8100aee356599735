package ru.pelraro.fragments.mailbox;

/**
 * A row of the folder menu that promotes another app.
 */
public class CrossPromoItem {

    /** Names of the analytics events sent when the row opens the app or its store page. */
    public interface StatsListener {
        /**
         * Both return the whole event name, not a part of it.
         */
        String getLaunchEvent();

        String getMarketEvent();
    }
}
