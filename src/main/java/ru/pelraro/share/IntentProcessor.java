package ru.pelraro.share;

import android.content.Intent;

/**
 * Turns an intent from another app (or a mailto link) into the parameters of a new mail.
 */
public interface IntentProcessor {
    /**
     * NewMailActivity passes the result straight to a draft compose screen.
     */
    NewMailParameters process(Intent intent);
}
