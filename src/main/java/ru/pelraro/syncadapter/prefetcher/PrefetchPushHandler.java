package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.gcm.NewMailPush;
import ru.pelraro.util.gcm.PushMessage;

/**
 * A push reached the device: a new-mail push prefetches that message; other pushes are ignored.
 * Sync extras take only plain values, so the push travels serialized in a string.
 */
@Log.LogConfig(level = Log.Level.I, tag = "PrefetchPushHandler")
public class PrefetchPushHandler extends PrefetcherEventHandler {

    private static final Log LOG = Log.getLog(PrefetchPushHandler.class);
    private static final String PUSH_MESSAGE_KEY = "EXTRA_KEY_PUSH_MESSAGE";

    public PrefetchPushHandler(Account account, Prefetcher prefetcher, Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // A push that cannot be read, or one of any other type, is dropped. Only a warning is
        // logged.
        Object push = null;
        try {
            push = deserialize(getExtras().getString(PUSH_MESSAGE_KEY));
        } catch (IOException e) {
            LOG.i("push not read: " + e);
        } catch (ClassNotFoundException e) {
            LOG.i("push not read: " + e);
        }
        // instanceof is false for null, so a failed read ends here too.
        if (push instanceof NewMailPush) {
            getPrefetcher().onPush((NewMailPush) push);
        }
    }

    public static void putPushMessage(Bundle extras, PushMessage pushMessage) {
        // If serializing fails, the key is not put and the request carries no push.
        try {
            extras.putString(PUSH_MESSAGE_KEY, serialize(pushMessage));
        } catch (IOException e) {
            LOG.i("push not passed on: " + e);
        }
    }
}
