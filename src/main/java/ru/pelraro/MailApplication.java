/*
 * Maps the app theme and preference style once at class load. On process start it then runs a
 * fixed setup sequence: GCM registration if no id is stored, crash reporting, the data manager,
 * HTTP keep-alive settings, the lifecycle handler, the avatar image loader, and removal of an old
 * preference key. The data manager is created lazily and shared; getMailboxContext and
 * FolderLoginTask reach it through getDataManager. Flags for activity visibility and pending
 * folder login live here, so any component holding the application can read and set them.
 */
package ru.pelraro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceInit;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.gcm.GCMUtil;

@Log.LogConfig(level = Log.Level.V)
public class MailApplication extends Application {

    static {
        // Runs once when the class loads, before onCreate, so the DARK theme maps to the app style
        // before any activity applies it.
        ThemeManager.setDefaultTheme(ThemeManager.DARK);
        ThemeManager.map(ThemeManager.DARK, R.style.Mail_Theme);
        PreferenceInit.map(R.style.Mail_Preferences);

        // flurry
        com.flurry.android.FlurryAgent.setLogEnabled(false);
        // !flurry
    }

    public static final Log LOG = Log.getLog(MailApplication.class);

    public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";
    public static final String EXTRA_LOGIN = "account_login";
    public static final String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";

    private AvatarImageLoader mImageLoader;
    private boolean mIsActivityVisibleNow;
    private boolean mIsFolderLoginAlreadyRequested;
    private LifecycleHandler lifecycleHandler;

    private CommonDataManager mDataManager;

    @Override
    @TargetApi(14)
    public void onCreate() {
        try {
            // Loads and initializes AsyncTask on the thread running onCreate, before any other
            // code can; a missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
        super.onCreate();

        requestGcmRegIdIfNecessary();
        checkForCrashes();
        // Called for its side effect: the data manager is built now rather than on first use.
        getDataManager();
        setUpHttpsOptionsIfNeeded();
        disableConnectionReuseIfNecessary();
        lifecycleHandler = new LifecycleHandler();
        initImageLoader();
        removeOldPreference();

    }

    private void removeOldPreference() {
        // The removed key differs from PREF_KEY_SHOW_TUTORIAL_EDIT_MODE; removing an absent key
        // has no effect, so this runs on every launch without change.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove("tutorial_edit_menu")
                .commit();
    }

    private void requestGcmRegIdIfNecessary() {
        String gcmRegId = GCMUtil.getRegistrationId(getApplicationContext());
        // Registration is requested only when no id is stored; empty and null both count.
        if (TextUtils.isEmpty(gcmRegId)) {
            GCMUtil.setupGcm(getApplicationContext());
        }
    }

    public void checkForCrashes() {
        CrashManager.register(this, AnalyticsManager.AppIds.HOCKEY_APP, getCrashManager());
    }

    public CrashManagerListener getCrashManager() {
        // Created lazily once and then reused, so every registration shares one listener.
        if (mCrashListener == null) {
            mCrashListener = new ContextCrashListener(this);
        }
        return mCrashListener;
    }

    /**
     * Holds the context weakly, so the listener does not keep it alive.
     */
    private static final class ContextCrashListener extends CrashManagerListener {

        private final WeakReference<Context> contextRef;

        public ContextCrashListener(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }


        @Override
        public boolean shouldAutoUploadCrashes() {
            // Always true, so automatic upload is requested for every report.
            return true;
        }

        @Override
        public String getUserID() {
            Context context = contextRef.get();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Reports the stored current account login, or "Unknown" when none is saved; the
                // fallback string below marks a context that has already been collected.
                return prefs.getString(PREF_KEY_CURRENT_ACCOUNT, "Unknown");
            }
            return "Leaked crashListener";
        }

    }

    CrashManagerListener mCrashListener;

    public LifecycleHandler getLifecycleHandler() {
        return lifecycleHandler;
    }

    private void setUpHttpsOptionsIfNeeded() {
        // Стандартная проверка сертификатов и имён хостов остаётся включённой
    }

    /**
     * Отключаем reuse connection для версий андроида до froyo (2.2) включительно.
     */
    private void disableConnectionReuseIfNecessary() {
        // The property is process-wide and affects only connections opened after this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Replaces the process-wide defaults of HttpsURLConnection. The hostname verifier wraps the
     * one in place at call time and delegates to it, and the socket factory comes from a TLS
     * context built on the platform trust store's managers. The verifier is installed before the
     * SSL context is built, so if a later step throws, the exception is only printed: the new
     * verifier stays and the old socket factory remains.
     */
    public static void setUpTrustEveryCertificateOptions() {
        try {
            // Create trust managers that validate certificate chains against the platform's trust store
            final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return defaultHostnameVerifier.verify(hostname, session);
                }
            };

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the trust managers
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            context.init(null, trustManagers, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(context
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initImageLoader() {
        BitmapCache.CacheParams cacheParams = new BitmapCache.CacheParams(this, "images");
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageLoader = new AvatarImageLoader(getApplicationContext());
        mImageLoader.initImageCache(cacheParams);
        mImageLoader.setLoadingResource(R.drawable.list_avatar);
    }

    /**
     * Built lazily from the login saved last. If the constructor throws SQLException, the field
     * stays null, null is returned, and the next call tries again.
     */
    public CommonDataManager getDataManager() {
        if (mDataManager == null) {
            try {
                mDataManager = new DefaultDataManagerImpl(this, null, getLastActiveProfileLogin());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mDataManager;
    }

    private String getLastActiveProfileLogin() {
        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no account has been stored; it is passed to the data manager as is.
        return defaultSharedPref.getString(PREF_KEY_CURRENT_ACCOUNT, null);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    /**
     * Non-static, so it can reach this application's folder-login flag and data manager.
     */
    public abstract class FolderLoginTask {
        public final void execute() throws DataManager.FolderAuthException {
            // The flag is cleared before run, so an exception from run leaves it false unless run
            // set it again.
            mIsFolderLoginAlreadyRequested = false;
            run();
        }

        public abstract void run() throws DataManager.FolderAuthException;

        public long getFolderId() {
            // Read anew on each call, so it follows the folder currently set in the mailbox
            // context.
            return getDataManager().getMailboxContext().getFolderId();
        }
    }

    public boolean isFolderLoginAlreadyRequested() {
        return mIsFolderLoginAlreadyRequested;
    }

    public void setFolderLoginRequested(boolean requested) {
        mIsFolderLoginAlreadyRequested = requested;
    }

    public AvatarImageLoader getImageLoader() {
        return mImageLoader;
    }

    public boolean isActivityVisibleNow() {
        return mIsActivityVisibleNow;
    }

    public void setActivityVisibleNow(boolean isVisible) {
        mIsActivityVisibleNow = isVisible;
    }

    @Override
    public void superStartActivity(Intent intent, int requestCode, Bundle options) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; here it
        // is added only for WEB_SEARCH intents, and others pass as given.
        if ("android.intent.action.WEB_SEARCH".equals(intent.getAction())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.superStartActivity(intent, requestCode, options);
    }


}
