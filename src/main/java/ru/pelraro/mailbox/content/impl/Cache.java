package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

/**
 * One entity type's part of the UI cache. Every change returns the content URI whose observers
 * must be told.
 */
public interface Cache<T, ID> {

    T get(ID id);

    /**
     * Returns the URI whose observers must be told, or null when there is none, as in
     * SimpleCacheImpl.
     */
    Uri put(ID id, T value);

    Uri remove(ID id);

    Uri clear();

    int size();
}
