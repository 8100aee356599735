/*
 * Delivers change and invalidation notices to the ResourceObservers whose MIME types match the
 * URI's specific or general type from the UriMapper. lockObservation and unlockObservation are
 * paired per priority. While any lock is held, notify calls only queue URIs, and an unlock that
 * leaves no lock at its own level or above flushes the queue, invalidations first. The counters
 * and queues are guarded by the observer list's monitor, and callbacks run outside it.
 */
package ru.pelraro.mailbox.content.impl;

import android.database.Observable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells ResourceObservers about changed or invalidated content URIs, matched through the
 * UriMapper's MIME types. While observation is locked at some priority (0 highest, 2 lowest) the
 * notifications are held, each URI once, and delivered when no lock of that or a higher priority
 * is left.
 */
public abstract class ResourceObservable extends Observable<ResourceObserver> {

    private static final int PRIORITIES = 3;

    private UriMapper mUriMapper;
    private final int[] mLocks = new int[PRIORITIES];
    private final Set<Uri> mPendingChanged = new LinkedHashSet<Uri>();
    private final Set<Uri> mPendingInvalidated = new LinkedHashSet<Uri>();

    public void setUriMapper(UriMapper uriMapper) {
        mUriMapper = uriMapper;
    }

    public void notifyResourceChanged(Uri uri) {
        synchronized (mObservers) {
            // PRIORITIES - 1 checks every level, so a lock at any priority holds the notice back;
            // the set keeps each URI once, in order of first arrival.
            if (isLocked(PRIORITIES - 1)) {
                mPendingChanged.add(uri);
                return;
            }
        }
        dispatch(uri, false);
    }

    public void notifyResourceInvalidated(Uri uri) {
        synchronized (mObservers) {
            if (isLocked(PRIORITIES - 1)) {
                mPendingInvalidated.add(uri);
                return;
            }
        }
        dispatch(uri, true);
    }

    public void lockObservation(int priority) {
        synchronized (mObservers) {
            mLocks[priority]++;
        }
    }

    public void unlockObservation(int priority) {
        List<Uri> changed;
        List<Uri> invalidated;
        synchronized (mObservers) {
            // A count already at 0 stays at 0, so an extra unlock cannot go negative, although it
            // still flushes when nothing blocks.
            if (mLocks[priority] > 0) {
                mLocks[priority]--;
            }
            // Only levels 0 to priority block the flush: with locks at 0 and 2, unlocking 0
            // delivers the queue even though 2 is still held.
            if (isLocked(priority)) {
                return;
            }
            // The queues are copied and cleared under the monitor and dispatched after it is
            // released, so notices raised during callbacks go into fresh sets.
            changed = new ArrayList<Uri>(mPendingChanged);
            invalidated = new ArrayList<Uri>(mPendingInvalidated);
            mPendingChanged.clear();
            mPendingInvalidated.clear();
        }
        for (Uri uri : invalidated) {
            dispatch(uri, true);
        }
        for (Uri uri : changed) {
            dispatch(uri, false);
        }
    }

    private boolean isLocked(int lowestPriority) {
        for (int i = 0; i <= lowestPriority; i++) {
            if (mLocks[i] > 0) {
                return true;
            }
        }
        return false;
    }

    private void dispatch(Uri uri, boolean invalidated) {
        String type = mUriMapper.getContentType(uri);
        String generalType = mUriMapper.getGeneralContentType(uri);
        List<ResourceObserver> observers;
        synchronized (mObservers) {
            // A snapshot of the list lets observers register or unregister during their callbacks.
            observers = new ArrayList<ResourceObserver>(mObservers);
        }
        for (ResourceObserver observer : observers) {
            if (observer.observes(type) || observer.observes(generalType)) {
                if (invalidated) {
                    observer.onInvalidated();
                } else {
                    observer.onChanged();
                }
            }
        }
    }
}
