package ru.pelraro;

import android.app.Activity;

/**
 * Tells whether the application went to the background: true once an activity stops while none
 * of the application's activities is resumed, false again when one resumes.
 */
public class LifecycleHandler {

    /**
     * Counts activities resumed and not yet paused.
     */
    private int mResumed;
    private boolean mInBackground;

    public void onActivityResumed(Activity activity) {
        mResumed++;
        mInBackground = false;
    }

    public void onActivityPaused(Activity activity) {
        mResumed--;
    }

    public void onActivityStopped() {
        // The check is made at stop, not at pause. When switching activities the next one resumes
        // before the last one stops, so the count stays above 0.
        mInBackground = mResumed == 0;
    }

    public boolean isInBackground() {
        return mInBackground;
    }
}
