/*
 * Presents a Collector as a virtual account entry. The login and the profile come from the
 * collector's owning profile. The virtual login and the avatar come from the collector email, and
 * the folder to show is the collector's folder id. switchVirtualAccount changes the active account
 * only when it differs, and it always selects the collector folder.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

public class VirtualAccountCollector extends VirtualAccount<Collector> {

    public VirtualAccountCollector(Collector collector) {
        super(collector);
    }

    @Override
    public String getLogin() {
        return getItem().getMailboxProfile().getLogin();
    }

    @Override
    public String getAvatarUrl(Context context, int size) {
        final String collectorEmail = getItem().getCollectorEmail();
        final String url = AvatarUrlCreator.createAvatarUrl(context, collectorEmail, null, size);
        // For the two listed domains the plain avatar URL is used; every other address, including
        // one without '@', gets version and name parameters appended.
        return isKnownDomain(collectorEmail) ? url : url + "&version=4&name=" + collectorEmail;
    }

    @Override
    public int getUnreadCount() {
        return getItem().getUnreadMessagesCount();
    }

    @Override
    public MailboxProfile getMailboxProfile() {
        return getItem().getMailboxProfile();
    }

    @Override
    public Long getCollectorId() {
        return getItem().getCollectorFolderId();
    }

    @Override
    public boolean showVitrualText() {
        return true;
    }

    @Override
    public void switchVirtualAccount(DataManager dataManager) {
        // When the collector belongs to the active profile, pending callbacks are kept and only
        // the folder changes.
        if (!dataManager.getMailboxContext().getProfile().equals(getMailboxProfile())) {
            CommandCallbacks.getInstance().cancelAll();
            CommandCallbacks.getInstance().clearAll();
            dataManager.setAccount(getMailboxProfile());
        }
        dataManager.setFolderId(getCollectorId());
    }

    @Override
    public String getVirtualLogin() {
        return getItem().getCollectorEmail();
    }

    private static String getDomain(String email) {
        int atPosition = email.indexOf('@');
        return atPosition > -1 ? email.substring(atPosition) : null;
    }

    private static boolean isKnownDomain(String email) {
        final String domain = getDomain(email);
        return Arrays.asList("@yandex.ru", "@rambler.ru").contains(domain);
    }
}
