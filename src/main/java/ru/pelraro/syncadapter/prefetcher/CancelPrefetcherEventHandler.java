/*
 * Turns a lock type stored in the sync extras into a lock, unlock or cancel call on the
 * Prefetcher. putCancelLockType writes the entry that handleEvent reads.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * The request queue was cancelled (LOCK), may run again (UNLOCK), or prefetching must stop
 * (CANCEL).
 */
public class CancelPrefetcherEventHandler extends PrefetcherEventHandler {

    public enum CancelLockType {
        LOCK, UNLOCK, CANCEL
    }

    private static final String CANCEL_LOCK_TYPE_KEY = "EXTRA_KEY_CANCEL_LOCK_TYPE";

    public CancelPrefetcherEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // The type travels as its enum name. A missing entry makes valueOf throw before any case
        // runs, and each case calls exactly one Prefetcher method.
        switch (CancelLockType.valueOf(getExtras().getString(CANCEL_LOCK_TYPE_KEY))) {
            case LOCK:
                getPrefetcher().lock();
                break;
            case UNLOCK:
                getPrefetcher().unlock();
                break;
            case CANCEL:
                getPrefetcher().cancel();
                break;
        }
    }

    public static void putCancelLockType(Bundle extras, CancelLockType type) {
        extras.putString(CANCEL_LOCK_TYPE_KEY, type.name());
    }
}
