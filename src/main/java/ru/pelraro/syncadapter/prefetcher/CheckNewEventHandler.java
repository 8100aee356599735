package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * A check for new mail ran; the account's headers are prefetched again.
 */
public class CheckNewEventHandler extends PrefetcherEventHandler {

    private static final String ID_KEY = "EXTRA_KEY_CHECK_NEW_ID";

    public CheckNewEventHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // With no mailbox context (for example no usable account) the check is dropped silently.
        MailboxContext mailboxContext = getMailboxContext();
        if (mailboxContext != null) {
            getPrefetcher().onCheckNew(mailboxContext);
        }
    }

    /**
     * The id makes each request's extras differ, so the sync manager does not fold two checks into
     * one.
     */
    public static void putId(Bundle extras, long id) {
        extras.putLong(ID_KEY, id);
    }
}
