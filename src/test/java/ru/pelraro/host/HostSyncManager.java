package ru.pelraro.host;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's sync manager under Robolectric, which only records requestSync: runs a sync on the
 * sync-adapter service the app's manifest declares for an authority, over the adapter's binder, as
 * the sync manager does. As the shadow of ContentResolver (the start sets it up) it also runs each
 * requested sync, one after another, on its own thread.
 */
@Implements(ContentResolver.class)
public class HostSyncManager extends ShadowContentResolver {
    /**
     * One thread, so requested syncs run one at a time in request order.
     */
    private static final ExecutorService SYNCS = Executors.newSingleThreadExecutor();

    @Implementation
    protected static void requestSync(final Account account, final String authority, final Bundle extras) {
        // The shadow's record is kept, so getStatus and runRequested still find the request.
        ShadowContentResolver.requestSync(account, authority, extras);
        SYNCS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncResult result = sync(account, authority, extras);
                    // requestSync returns before the sync runs. Failures are only printed and
                    // never reach the caller.
                    System.out.println("sync of " + authority + " for " + account.name + ": " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Runs the sync last requested for the account and authority with ContentResolver.requestSync. */
    public static SyncResult runRequested(Account account, String authority) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // Throws when nothing was requested for this account and authority.
        if (status == null || status.syncExtras == null) {
            throw new AssertionError("no sync requested for " + account + " on " + authority);
        }
        return sync(account, authority, status.syncExtras);
    }

    /**
     * Binds the adapter for the authority, starts a sync and waits until the adapter reports it
     * finished and its sync thread has ended (until then the adapter refuses the next sync as
     * already in progress). Called off the main thread, it binds and starts there.
     */
    public static SyncResult sync(final Account account, final String authority, final Bundle extras) throws Exception {
        final SyncResult[] result = new SyncResult[1];
        final Thread[] syncThread = new Thread[1];
        final CountDownLatch finished = new CountDownLatch(1);
        final ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                // The adapter's sync thread is recorded so the caller can wait for it to end.
                syncThread[0] = Thread.currentThread();
                finished.countDown();
            }
        };
        final Exception[] failure = new Exception[1];
        Runnable start = new Runnable() {
            @Override
            public void run() {
                try {
                    // the adapter takes syncs only from the system
                    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                    ISyncAdapter.Stub.asInterface(bindAdapter(authority)).startSync(context, authority, account, extras);
                } catch (Exception e) {
                    failure[0] = e;
                    // A failure counts down too, so the wait below ends at once.
                    finished.countDown();
                } finally {
                    ShadowBinder.reset();
                }
            }
        };
        // On the main thread the start runs inline, and the looper is idled while waiting so the
        // adapter's posted work runs. Off the main thread the start is posted, and the main looper
        // is never idled from here.
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (onMain) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
        // Waits at most 1000 × 10 ms = 10 s. Without a finish, result[0] stays null and null is
        // returned.
        for (int i = 0; i < 1000 && !finished.await(10, TimeUnit.MILLISECONDS); i++) {
            if (onMain) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        // Joined for up to 10 s, unless onFinished ran on this very thread, which cannot join
        // itself.
        if (syncThread[0] != null && syncThread[0] != Thread.currentThread()) {
            syncThread[0].join(10000);
        }
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private static IBinder bindAdapter(String authority) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
            // Skips to the first start tag, the root element of the sync-adapter XML.
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            // The first service whose contentAuthority equals the authority is created and bound.
            if (authority.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"))) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                return Robolectric.buildService(cls, intent).create().get().onBind(intent);
            }
        }
        throw new AssertionError("no sync adapter for " + authority);
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // About 1000 × 10 ms = 10 s. The looper is idled before each check, so the condition sees
        // work posted meanwhile.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
