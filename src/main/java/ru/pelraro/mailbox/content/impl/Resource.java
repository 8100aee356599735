package ru.pelraro.mailbox.content.impl;

/**
 * A wrapper that hands out the item it holds.
 */
public interface Resource<T> {

    /**
     * Returns the wrapped item.
     */
    T getResource();
}
