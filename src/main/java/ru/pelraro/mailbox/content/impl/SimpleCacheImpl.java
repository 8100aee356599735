package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map-backed cache. It knows no content URI, so its changes return null; subclasses return the
 * URI of their entity.
 */
public class SimpleCacheImpl<T, ID> implements Cache<T, ID> {

    /**
     * ConcurrentHashMap rejects null ids and values. Reads and getElements may run while other
     * threads write.
     */
    private final Map<ID, T> mElements = new ConcurrentHashMap<ID, T>();

    @Override
    public T get(ID id) {
        return mElements.get(id);
    }

    @Override
    public Uri put(ID id, T value) {
        mElements.put(id, value);
        return null;
    }

    @Override
    public Uri remove(ID id) {
        mElements.remove(id);
        return null;
    }

    @Override
    public Uri clear() {
        mElements.clear();
        return null;
    }

    @Override
    public int size() {
        return mElements.size();
    }

    /**
     * Returns a new list, in no particular order, of the elements the condition accepts.
     */
    public List<T> getElements(SelectCondition<T> condition) {
        List<T> result = new ArrayList<T>();
        // The iteration sees a weakly consistent view, so elements changed meanwhile may or may
        // not be included.
        for (T element : mElements.values()) {
            if (condition.suits(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
