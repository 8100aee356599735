package ru.pelraro.syncadapter.prefetcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's sync manager the prefetch sync adapter (res/xml/syncadapter_prefetcher.xml).
 * One adapter, and so one Prefetcher, serves the application for as long as it lives.
 */
public class PrefetcherSyncService extends Service {

    private static final Object LOCK = new Object();
    private static PrefetcherSyncAdapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            // A new adapter, and with it a new Prefetcher, is built only when the application
            // context changes. Other instances reuse it.
            if (sAdapter == null || sAdapter.getContext() != getApplicationContext()) {
                sAdapter = new PrefetcherSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so sAdapter is set here.
        return sAdapter.getSyncAdapterBinder();
    }
}
