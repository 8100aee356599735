/*
 * Base for paged loaders: keeps the MailBoxManager and sets PAGE_SIZE; subclasses implement
 * StatusListener.loadNextPage.
 */
package ru.pelraro.mailbox;

public abstract class LoadingStrategy implements StatusListener {
    @SuppressWarnings("unused")
    protected static final String TAG = LoadingStrategy.class.getSimpleName();
    public static final int PAGE_SIZE = 60;

    protected final MailBoxManager manager;

    LoadingStrategy(MailBoxManager manager) {
        this.manager = manager;
    }
}
