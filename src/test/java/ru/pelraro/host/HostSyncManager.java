package ru.pelraro.host;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's sync manager under Robolectric, which only records requestSync: runs a sync on the
 * sync-adapter service the app's manifest declares for an authority, over the adapter's binder, as
 * the sync manager does.
 */
public class HostSyncManager {

    /** Runs the sync last requested for the account and authority with ContentResolver.requestSync. */
    public static SyncResult runRequested(Account account, String authority) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncExtras == null) {
            throw new AssertionError("no sync requested for " + account + " on " + authority);
        }
        return sync(account, authority, status.syncExtras);
    }

    /** Binds the adapter for the authority, starts a sync and waits until the adapter reports it finished. */
    @SuppressWarnings("unchecked")
    public static SyncResult sync(Account account, String authority, Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            if (!authority.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"))) {
                continue;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            Service service = Robolectric.buildService(cls, intent).create().get();
            final SyncResult[] result = new SyncResult[1];
            final CountDownLatch finished = new CountDownLatch(1);
            // the adapter takes syncs only from the system
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                    finished.countDown();
                }
            }, authority, account, extras);
            ShadowBinder.reset();
            for (int i = 0; i < 1000 && !finished.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result[0];
        }
        throw new AssertionError("no sync adapter for " + authority);
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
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
