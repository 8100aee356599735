package ru.pelraro.mailbox.content.impl;

/**
 * Filter for SimpleCacheImpl.getElements.
 */
public interface SelectCondition<T> {

    /**
     * Called once per cached element. Return true to keep it.
     */
    boolean suits(T candidate);
}
