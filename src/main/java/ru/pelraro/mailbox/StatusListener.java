package ru.pelraro.mailbox;

/**
 * Loads the next page of a list; the argument is the caller's current offset.
 */
public interface StatusListener {
    void loadNextPage(int offset);
}
