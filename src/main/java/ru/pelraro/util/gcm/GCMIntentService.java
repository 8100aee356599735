/*
 * Receives GCM callbacks for the app. It supplies the sender id from resources and turns each
 * incoming push into a sync request plus a follow-up service start. Once a registration id is
 * issued, it passes the current mailbox profile to GcmRegistrar. The error and unregistration
 * callbacks do nothing.
 */
package ru.pelraro.util.gcm;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;
import ru.pelraro.syncadapter.prefetcher.PrefetchPushHandler;

@Log.LogConfig(level = Log.Level.V, tag = "GCMIntentService")
public class GCMIntentService extends GCMBaseIntentService {

    private static final Log log = Log.getLog(GCMIntentService.class);

    @Override
    protected String[] getSenderIds(Context context) {
        // GCMUtil.setupGcm registers with the same resource string, so both sides name the same
        // sender.
        return new String[] { context.getString(R.string.push_sender_id) };
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // PushProcessor decides the concrete message type; a null result means the intent is not
        // handled and nothing else runs.
        PushMessage pushMessage = PushProcessor.parse(this, intent);
        if (pushMessage != null) {
            // The service intent is built before the sync request but started after it; a null
            // intent still lets the sync go ahead.
            Intent msg = pushMessage.createServiceIntent(context);
            // request a prefetch sync for the account the push belongs to
            if (PrefetcherStateListener.isAccountExistInAccountManager(context, pushMessage.login)) {
                // The sync is requested only when AccountManager knows the login, so a push for a
                // removed account starts no sync. The bundle carries the PUSH event type and the
                // message itself for PrefetchPushHandler to read back.
                Account account = new Account(pushMessage.login, "com.my.mail");
                Bundle bundle = new Bundle();
                PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, bundle);
                PrefetchPushHandler.putPushMessage(bundle, pushMessage);
                ContentResolver.requestSync(account, "com.my.mailbox.content", bundle);
            }

            if (msg != null ) {
                context.startService(msg);
            }
        }

    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // With no profile loaded yet, the new registration id is not passed on here.
        MailboxProfile profile = ((MailApplication) getApplicationContext()).getMailboxContext()
                .getProfile();
        if (profile != null) {
            GcmRegistrar.registerAccount(context, profile);
        }
    }
}
