package ru.pelraro.mailbox.content;

import android.content.Context;

/**
 * An entry of the account list: a real account or a collector shown as an account of its own.
 */
public abstract class VirtualAccount<T> {
    /**
     * The wrapped account or collector, fixed at construction.
     */
    private final T mItem;

    public VirtualAccount(T item) {
        mItem = item;
    }

    public T getItem() {
        return mItem;
    }

    public abstract String getLogin();

    public abstract String getAvatarUrl(Context context, int size);

    public abstract int getUnreadCount();

    public abstract MailboxProfile getMailboxProfile();

    public abstract Long getCollectorId();

    /**
     * Makes this entry the current account and folder of the data manager.
     */
    public abstract void switchVirtualAccount(DataManager dataManager);

    public abstract String getVirtualLogin();

    /**
     * The base entry shows no extra text. Subclasses return true to show it.
     */
    public boolean showVitrualText() {
        return false;
    }
}
