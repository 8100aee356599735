/*
 * Presents a MailboxProfile itself as a virtual account entry, passing login, avatar and unread
 * count straight to the profile. The collector id is 0, the same value that switchVirtualAccount
 * passes to setFolderId. Switching always cancels and clears pending command callbacks before it
 * sets the account.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;

public class VirtualAccountMailboxProfile extends VirtualAccount<MailboxProfile> {

    public VirtualAccountMailboxProfile(MailboxProfile mailboxProfile) {
        super(mailboxProfile);
    }

    @Override
    public String getLogin() {
        return getItem().getLogin();
    }

    @Override
    public String getAvatarUrl(Context context, int size) {
        return getItem().getAvatarUrl(context, size);
    }

    @Override
    public int getUnreadCount() {
        return getItem().getUnreadCount();
    }

    @Override
    public MailboxProfile getMailboxProfile() {
        return getItem();
    }

    @Override
    public Long getCollectorId() {
        return 0L;
    }

    @Override
    public void switchVirtualAccount(DataManager dataManager) {
        // Runs even when this profile is already active, unlike the collector variant, which skips
        // it for the same profile.
        CommandCallbacks.getInstance().cancelAll();
        CommandCallbacks.getInstance().clearAll();
        dataManager.setAccount(getMailboxProfile());
        dataManager.setFolderId(0L);
    }

    @Override
    public String getVirtualLogin() {
        return getItem().getLogin();
    }
}
