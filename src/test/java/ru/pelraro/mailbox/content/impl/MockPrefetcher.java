package ru.pelraro.mailbox.content.impl;

/**
 * The prefetcher MockDataManager hands out: no battery or network state is known.
 */
public class MockPrefetcher extends Prefetcher {

    public MockPrefetcher(CommonDataManager dataManager) {
        // No battery or network state is passed, so both are null.
        super(dataManager, null, null);
    }
}
