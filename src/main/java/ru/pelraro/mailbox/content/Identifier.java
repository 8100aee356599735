package ru.pelraro.mailbox.content;

/**
 * The server-side id of a stored item, which ContentMerger matches server and stored items by.
 */
public interface Identifier<T> {

    /**
     * The type is free. Collector uses its email address.
     */
    T getId();

    void setId(T id);
}
