/*
 * Keeps the app's persisted settings in one process-wide instance backed by a private
 * SharedPreferences file, and mirrors each value in a field so reads do not touch storage.
 * init(Context) must run first. It loads the login cookie, the email and the outdated-version
 * marker, then the per-user values stored under keys built from the current email, then the
 * installed version name. Every setter writes through with commit() and only then updates its
 * field, and most accessors lock on the class object, the same lock init uses. Per-user
 * directories, the user agent string and the outdated-version check are all derived from this
 * state.
 */
package ru.pelraro.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import org.apache.http.conn.ssl.SSLSocketFactory;

import ru.pelraro.cloud.R;
import ru.pelraro.cloud.models.snapshot.CloudFile;

public class CloudPreferences
{
    /**
     * Name of the single private preferences file that holds every key below.
     */
    private static final String PREFS_NAME = "CloudPrefStorage";

    /**
     * The cookie, email and outdated-version keys are used as they are. All other keys are
     * combined with the current user email when read or written, so each account keeps its own
     * values.
     */
    private static final String KEY_AUTH_COOKIE = "prefAuthCookie";

    private static final String KEY_LAST_STORAGE_VERSION = "prefLastStorageVersion";

    private static final String KEY_USER_EMAIL = "prefUserEmail";

    /**
     * Used and total space keys carry the email both before and after the constant, as in
     * <email>PREF_USED_SPACE<email>. init and setSpace must build them the same way or stored
     * values will not be found.
     */
    private static final String KEY_USED_SPACE = "PREF_USED_SPACE";

    private static final String KEY_TOTAL_SPACE = "PREF_TOTAL_SPACE";

    private static final String KEY_TUTORIAL_SHOWED = "PREF_TUTORIAL_WAS_SHOWED";

    private static final String KEY_CAMERA_UPLOAD_ON = "PREF_CAMERA_UPLOAD_ON_OFF";

    private static final String KEY_CAMERA_UPLOAD_WIFI_ONLY = "PREF_CAMERA_UPLOAD_WIFI_ONLY";

    private static final String KEY_NOT_INVITED = "PREF_NOT_INVITED";

    private static final String KEY_OUTDATED_VERSION_MAJOR = "PREF_OUTDATED_VERSION_MAJOR";
    private static final String KEY_OUTDATED_VERSION_MINOR = "PREF_OUTDATED_VERSION_MINOR";
    private static final String KEY_OUTDATED_VERSION_BUILD = "PREF_OUTDATED_VERSION_BUILD";

    /**
     * Appended after a '|' to the user agent while camera upload is on.
     */
    private static final String CAM_UP_SUFFIX = "CamUp";

    private String authCookie;

    /**
     * Null until init finds a stored non-empty email or setLastStorageVersion runs.
     */
    private UInteger64 lastStorageVersion;

    private String userEmail;
    private UInteger64 usedSpace;
    private UInteger64 totalSpace;
    private boolean cameraUploadOn;

    /**
     * Captured in init. The root, user, data, thumb and system directories are all resolved under
     * it, so those getters need init to have run.
     */
    private File externalFilesDir;

    /**
     * Volatile so that the unlocked null check in getInstance never sees a partly built instance.
     */
    private static volatile CloudPreferences instance;


    private boolean tutorialWasShowed;
    private boolean cameraUploadWifiOnly;

    /**
     * Read in init, and 0.0.0 when never stored. isOutdatedVersion compares it with the installed
     * version.
     */
    private Version outdatedVersion;

    private boolean notInvited;

    private CloudPreferences() {
    }

    /**
     * Double-checked locking: once the instance exists, the lock is skipped. The second check
     * inside the lock stops two threads that both saw null from creating two instances.
     */
    public static CloudPreferences getInstance()
    {
        if (instance == null) {
            synchronized (CloudPreferences.class) {
                if (instance == null)
                    instance = new CloudPreferences();
            }
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context ctx)
    {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void init(Context ctx)
    {
        synchronized (CloudPreferences.class)
        {
            SharedPreferences prefs = getPreferences(ctx);
            this.authCookie = prefs.getString(KEY_AUTH_COOKIE, null);
            this.userEmail = prefs.getString(KEY_USER_EMAIL, "");
            this.externalFilesDir = ctx.getExternalFilesDir(null);

            // Each part defaults to 0, so a fresh install gets a 0.0.0 marker rather than null.
            outdatedVersion = new Version(prefs.getInt(KEY_OUTDATED_VERSION_MAJOR, 0),
                    prefs.getInt(KEY_OUTDATED_VERSION_MINOR, 0),
                    prefs.getInt(KEY_OUTDATED_VERSION_BUILD, 0));

            // настройки пользователя хранятся под ключами с префиксом email
            if (this.userEmail != null && this.userEmail.length() > 0)
            {
                // With an empty stored email these fields are not touched and keep their previous
                // values, which on the first init means null space and version and false flags.
                this.lastStorageVersion = new UInteger64(prefs.getLong(userEmail + KEY_LAST_STORAGE_VERSION, 0));
                this.usedSpace = new UInteger64(prefs.getLong(userEmail + KEY_USED_SPACE + userEmail, 0));
                this.totalSpace = new UInteger64(prefs.getLong(userEmail + KEY_TOTAL_SPACE + userEmail, 0));
                this.cameraUploadOn = prefs.getBoolean(userEmail + KEY_CAMERA_UPLOAD_ON, false);
                this.cameraUploadWifiOnly = prefs.getBoolean(userEmail + KEY_CAMERA_UPLOAD_WIFI_ONLY, false);
                this.tutorialWasShowed = prefs.getBoolean(userEmail + KEY_TUTORIAL_SHOWED, false);
                this.notInvited = prefs.getBoolean(userEmail + KEY_NOT_INVITED, false);
            }
            try
            {
                // The version name feeds getUserAgent, isOutdatedVersion and storeAppVersion. If
                // the package lookup fails, the literal "unknown" is stored instead.
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                appVersionName =packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                appVersionName = "unknown";
            }
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public String getAuthCookie()
    {
        synchronized (CloudPreferences.class)
        {
            return this.authCookie;
        }
    }

    public String getUserEmail()
    {
        synchronized (CloudPreferences.class)
        {
            return this.userEmail;
        }
    }

    public UInteger64 getLastStorageVersion()
    {
        synchronized (CloudPreferences.class)
        {
            return this.lastStorageVersion;
        }
    }

    public UInteger64 getUsedSpace()
    {
        synchronized (CloudPreferences.class)
        {
            return usedSpace;
        }
    }

    public UInteger64 getTotalSpace()
    {
        synchronized (CloudPreferences.class)
        {
            return totalSpace;
        }
    }

    public boolean isNotInvited()
    {
        synchronized (CloudPreferences.class)
        {
            return notInvited;
        }
    }

    public Version getOutdatedVersion()
    {
        return outdatedVersion;
    }

    public void setAuthCookie(Context ctx, String authCookie)
    {
        synchronized (CloudPreferences.class)
        {
            // commit() writes synchronously before the field changes, so a later init in a new
            // process reads the same cookie.
            getPreferences(ctx).edit().putString(KEY_AUTH_COOKIE, authCookie).commit();
            this.authCookie = authCookie;
        }
    }

    public void setLastStorageVersion(Context ctx, UInteger64 storageVersion)
    {
        synchronized (CloudPreferences.class)
        {
            // The key uses the email held at call time. When switching accounts, setUserEmail must
            // come first, or the value lands under the previous user's prefix.
            getPreferences(ctx).edit().putLong(userEmail + KEY_LAST_STORAGE_VERSION, storageVersion.longValue()).commit();
            this.lastStorageVersion = storageVersion;
        }
    }

    /**
     * Only the email key and field change. Per-user fields loaded for the previous email stay in
     * memory until init runs again.
     */
    public void setUserEmail(Context ctx, String userEmail)
    {
        synchronized (CloudPreferences.class)
        {
            getPreferences(ctx).edit().putString(KEY_USER_EMAIL, userEmail).commit();
            this.userEmail = userEmail;
        }
    }

    public void setSpace(Context ctx, UInteger64 usedSpace, UInteger64 totalSpace)
    {
        synchronized (CloudPreferences.class)
        {
            // The UInteger64 values are stored through longValue() and turned back into UInteger64
            // by init.
            getPreferences(ctx).edit()
                    .putLong(userEmail + KEY_USED_SPACE + userEmail, usedSpace.longValue())
                    .putLong(userEmail + KEY_TOTAL_SPACE + userEmail, totalSpace.longValue())
                    .commit();
            this.usedSpace = usedSpace;
            this.totalSpace = totalSpace;
        }
    }

    public void setCameraUploadOn(Context ctx, boolean active)
    {
        synchronized (CloudPreferences.class)
        {
            getPreferences(ctx).edit()
                    .putBoolean(userEmail + KEY_CAMERA_UPLOAD_ON, active)
                    .commit();
            this.cameraUploadOn = active;
        }
    }

    public void setTutorialWasShowed(Context ctx, boolean tutorialWasShowed) {
        synchronized (CloudPreferences.class) {
            getPreferences(ctx).edit()
                    .putBoolean(userEmail + KEY_TUTORIAL_SHOWED, tutorialWasShowed)
                    .commit();
            this.tutorialWasShowed = tutorialWasShowed;
        }
    }

    public void setCameraUploadWifiOnly(Context ctx, boolean cameraUploadWifiOnly) {
        synchronized (CloudPreferences.class) {
            getPreferences(ctx).edit()
                    .putBoolean(userEmail + KEY_CAMERA_UPLOAD_WIFI_ONLY, cameraUploadWifiOnly)
                    .commit();
            this.cameraUploadWifiOnly = cameraUploadWifiOnly;
        }
    }

    public void setNotInvited(Context ctx, boolean notInvited)
    {
        synchronized (CloudPreferences.class) {
            getPreferences(ctx).edit()
                    .putBoolean(userEmail + KEY_NOT_INVITED, notInvited)
                    .commit();
            this.notInvited = notInvited;
        }
    }

    public void setOutdatedVersion(Context ctx, Version version) {
        synchronized (CloudPreferences.class) {
            getPreferences(ctx).edit()
                    .putInt(KEY_OUTDATED_VERSION_MAJOR, version.major)
                    .putInt(KEY_OUTDATED_VERSION_MINOR, version.minor)
                    .putInt(KEY_OUTDATED_VERSION_BUILD, version.build)
                    .commit();
            outdatedVersion = version;
        }
    }

    /**
     * Removes only the email and cookie. Per-user keys stay on disk, so a later init for the same
     * email restores that user's space, camera upload, tutorial and invite settings. isLoggedIn is
     * false afterwards.
     */
    public void clearUser(Context ctx)
    {
        synchronized (CloudPreferences.class)
        {
            getPreferences(ctx).edit()
                    .remove(KEY_USER_EMAIL)
                    .remove(KEY_AUTH_COOKIE)
                    .commit();
            this.userEmail = null;
            this.authCookie = null;
        }
    }

    public String getRootPath()
    {
        // Same location as getRootDir, returned as an absolute path string.
        return new File(externalFilesDir, "Mail.ru").getAbsolutePath();
    }

    public File getRootDir() {
        return new File(externalFilesDir, "Mail.ru");
    }

    public File getUserDir()
    {
        synchronized (CloudPreferences.class)
        {
            // Each user's files live in a folder named by their email under the root directory.
            return new File(getRootDir(), userEmail);
        }
    }

    public File getUserDataDir()
    {
        synchronized (CloudPreferences.class)
        {
            return new File(getRootDir(), userEmail + "/" + "data");
        }
    }

    /**
     * Builds the same path as getUserDataDir(); the context is not read.
     */
    public File getUserDataDir(Context context) {
        synchronized (CloudPreferences.class) {
            return new File(getRootDir(), userEmail + "/" + "data");
        }
    }

    public File getThumbDir()
    {
        synchronized (CloudPreferences.class)
        {
            return new File(getRootDir(), userEmail + "/" + "thumb");
        }
    }

    /**
     * Unlike the other user directories, this one sits under the app cache directory, which
     * Android may empty when storage runs low.
     */
    public File getCacheThumbDir(Context context) {
        synchronized (CloudPreferences.class) {
            File file = context.getCacheDir();
            return new File(file.getAbsolutePath(), "Mail.ru" + File.separator + userEmail + "/" + "thumb");
        }
    }

    public File getSystemDir()
    {
        synchronized (CloudPreferences.class)
        {
            return new File(getRootDir(), userEmail + "/" + "system");
        }
    }

    public boolean isLoggedIn()
    {
        synchronized (CloudPreferences.class)
        {
            // An empty cookie counts as logged out, the same as a missing one.
            return this.authCookie != null && this.authCookie.length() > 0;
        }
    }

    public boolean isCameraUploadOn()
    {
        return this.cameraUploadOn;
    }

    public boolean isTutorialWasShowed()
    {
        return tutorialWasShowed;
    }

    public boolean isCameraUploadWifiOnly() {
        return cameraUploadWifiOnly;
    }

    public String getRootFolderPath(Context context) {
        // Joins "/" with the localized root folder name through CloudFile.concatPath.
        return CloudFile.concatPath("/", context.getString(R.string.root_folder_name));
    }

    private SSLSocketFactory sslSocketFactory;

    private String appVersionName;
    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * For version 2.5.1 with camera upload on, the result has the form "Android 2.5.1
     * <release>:<model>:<package>::<email>|CamUp".
     */
    public String getUserAgent() {
        String str = "Android " + appVersionName + " " + Build.VERSION.RELEASE + ":" + Build.MODEL + ":ru.pelraro.cloud" + "::" + userEmail;
        if (isCameraUploadOn()) {
            str += "|" + CAM_UP_SUFFIX;
        }
        return str;
    }

    /**
     * Expects appVersionName to have at least three dot-separated integer parts, for example
     * "2.5.1" becomes Version(2, 5, 1). Returns true when the stored marker's compareTo against
     * the installed version gives zero or less.
     */
    public boolean isOutdatedVersion() {
        String[] versionNames = appVersionName.split("\\.");
        Version appVersion = new Version(Integer.valueOf(versionNames[0]),
                Integer.valueOf(versionNames[1]),
                Integer.valueOf(versionNames[2]));
        synchronized (CloudPreferences.class) {
            return outdatedVersion != null && outdatedVersion.compareTo(appVersion) <= 0;
        }
    }

    /**
     * Parses the installed version the same way as isOutdatedVersion and persists it as the
     * marker, so later checks compare the installed version against itself.
     */
    public void storeAppVersion(Context ctx) {
        String[] versionNames = appVersionName.split("\\.");
        setOutdatedVersion(ctx, new Version(Integer.valueOf(versionNames[0]),
                Integer.valueOf(versionNames[1]),
                Integer.valueOf(versionNames[2])));
    }

    public final static boolean DEBUG = false;
}
