package ru.pelraro.fragments.view.quickactions;

import android.view.View;

/**
 * The actions of one list row: how many buttons it shows and what each button does.
 */
public interface QuickActions {

    /**
     * The list's callback, through which rows share one actions layout.
     */
    QAListView.ListScrollCallback getScrollCallback();

    int getCount();

    /**
     * Sets up the button for the given slot; its tag becomes the click listener that runs the
     * action.
     */
    void bindAction(View v, int position);
}
