package ru.pelraro.share;

import android.content.Intent;

/**
 * One kind of shared content; returns true when it took something from the intent.
 */
public interface ShareHandler {
    boolean handle(Intent intent);
}
