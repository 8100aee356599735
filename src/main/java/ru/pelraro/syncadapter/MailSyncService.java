/*
 * Creates one sync adapter under a lock and returns that adapter's binder on every bind, so each
 * bind shares the same adapter.
 */
package ru.pelraro.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's sync manager the contacts sync adapter (res/xml/syncadapter_contacts.xml).
 */
public class MailSyncService extends Service {

    private static final Object LOCK = new Object();
    private static MailSyncAdapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            // A new adapter is made when none exists or the stored one holds a different
            // application context.
            if (sAdapter == null || sAdapter.getContext() != getApplicationContext()) {
                sAdapter = new MailSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
