package ru.pelraro.mailbox;

/**
 * Receives an integer status code from a loader.
 */
public interface StatusListener {
    void onStatus(int message);
}
