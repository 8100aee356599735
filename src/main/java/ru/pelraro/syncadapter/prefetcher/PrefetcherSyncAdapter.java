/*
 * Sync adapter that drives the Prefetcher, which is built once with the application's data manager
 * and a snapshot of battery and network state. Each sync either dispatches the prefetcher event
 * named in the extras to its handler or, when no event type is given, asks the prefetcher to check
 * for new mail. Accounts are matched to mailbox profiles by comparing the account name with each
 * profile's login.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;

import java.util.Iterator;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherSyncAdapter")
public class PrefetcherSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final Log LOG = Log.getLog(PrefetcherSyncAdapter.class);
    private final Context context;
    Prefetcher prefetcher;
    DataManager dataManager;

    public PrefetcherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        dataManager = ((MailApplication) this.context.getApplicationContext()).getDataManager();
        // Battery and network state are read only here, so the prefetcher keeps the values from
        // construction time.
        prefetcher = new Prefetcher((CommonDataManager) dataManager, getBatteryState(this.context), getNetworkState(this.context));
    }


    /**
     * A missing connectivity service and a missing active network both count as NONE.
     */
    private static NetworkStateReceiver.NetworkState getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NetworkStateReceiver.NetworkState.NONE;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return NetworkStateReceiver.NetworkState.NONE;
        } else {
            // mobile and bluetooth connections count as mobile, everything else as wifi
            return (info.getType() == ConnectivityManager.TYPE_MOBILE
                    || info.getType() == ConnectivityManager.TYPE_BLUETOOTH)
                    ? NetworkStateReceiver.NetworkState.MOBILE : NetworkStateReceiver.NetworkState.WIFI;
        }
    }

    private static BatteryStateReceiver.BatteryState getBatteryState(Context context) {
        // Registering a null receiver for the sticky battery intent returns the latest battery
        // status without subscribing to updates.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale gives a fraction: 15 of 100 is 0.15, below 0.2, so LOW, while 50 of 100
        // is HIGH. If both extras are missing, -1 over -1 gives 1.0 and HIGH.
        float batteryPct = level / (float) scale;
        return batteryPct < 0.2f ? BatteryStateReceiver.BatteryState.LOW : BatteryStateReceiver.BatteryState.HIGH;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // without an event type a regular check for new mail is run
        int eventTypeId = extras.getInt("EXTRA_EVENT_TYPE_KEY", 9991);
        if (eventTypeId != 9991) {
            // The integer from the extras is mapped to an event, which supplies a handler built
            // from the prefetcher, account and extras; handleEvent is called directly on this sync
            // thread.
            PrefetcherStateListener.PrefetcherEvent event = PrefetcherStateListener.PrefetcherEvent.fromInt(eventTypeId);
            event.getEventHandler(prefetcher, account, extras).handleEvent();
        } else {
            checkNewMail(account);
        }
    }

    private void checkNewMail(Account account) {
        // Unknown accounts are ignored; otherwise a context for the profile, with its folder set
        // to 0, is passed to onCheckNew.
        MailboxProfile profile = findProfileByLogin(account.name, dataManager);
        if (profile != null) {
            BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
            mailboxContext.setFolder(0L);
            prefetcher.onCheckNew(mailboxContext);
        }
    }

    /**
     * Scans the data manager's accounts in iteration order and returns the first whose login
     * equals the given one exactly, or null if none match.
     */
    public static MailboxProfile findProfileByLogin(String login, DataManager dataManager) {
        Iterator<MailboxProfile> profiles = dataManager.getAccounts().iterator();
        while (profiles.hasNext()) {
            MailboxProfile profile = profiles.next();
            if (profile.getLogin().equals(login)) {
                return profile;
            }
        }
        return null;
    }
}
