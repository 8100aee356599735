package ru.pelraro.fragments.view.quickactions;

/**
 * Makes the quick actions of the row at a position from that row's item.
 */
public interface QuickActionsProvider {

    /**
     * The returned actions set how many buttons the row shows.
     */
    QuickActions createActions(int position, Object item);
}
