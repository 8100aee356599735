/*
 * Points the account's mailbox context at the folder given with the event and hands that context
 * to the Prefetcher.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * The user moved to another account or folder; prefetching starts over there.
 */
public class MailContextEventHandler extends PrefetcherEventHandler {

    public MailContextEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // The cast requires a BaseMailboxContext. With no context, nothing happens.
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        if (mailboxContext != null) {
            // The folder is set first, so onContextChanged sees the new folder.
            mailboxContext.setFolder(getFolderId());
            getPrefetcher().onContextChanged(mailboxContext);
        }
    }
}
