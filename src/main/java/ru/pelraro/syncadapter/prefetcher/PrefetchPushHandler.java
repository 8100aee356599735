package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.gcm.NewMailPush;
import ru.pelraro.util.gcm.PushMessage;

/**
 * A push reached the device: a new-mail push prefetches that message; other pushes are ignored.
 */
public class PrefetchPushHandler extends PrefetcherEventHandler {

    private static final String PUSH_MESSAGE_KEY = "EXTRA_KEY_PUSH_MESSAGE";

    public PrefetchPushHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        Object push = getExtras().getSerializable(PUSH_MESSAGE_KEY);
        if (push instanceof NewMailPush) {
            getPrefetcher().onPush((NewMailPush) push);
        }
    }

    public static void putPushMessage(Bundle extras, PushMessage pushMessage) {
        extras.putSerializable(PUSH_MESSAGE_KEY, pushMessage);
    }
}
