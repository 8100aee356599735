/*
 * Assembles the body of a push registration for one mailbox profile and renders it by hand as a
 * JSON-like string. The constructor first derives a device id from several device identifiers,
 * then builds a RegistrationBody. That body gathers push filter settings, client and screen
 * details and badge settings from the Context once, and afterwards they are only read. toString
 * walks the same tree, each nested class writing its own braces, and also reads the profile's
 * active session cookie at call time, so that session must exist when the request is printed.
 */
package ru.pelraro.util.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.my.mail.R;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.FoldersSwitchScreenPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.Digests;

public class PushRequest {
    /**
     * The status field sends the value of STATUS_OK.
     */
    public static final String STATUS_OK = "0";
    public static final String STATUS_FAILED = "-1";
    private final String platform = "android";
    private final String application = "mail";
    private final String status = "0";
    private final String token;
    private final RegistrationBody settings;
    /**
     * Kept for toString, which reads its login and active session each time the request is
     * printed.
     */
    private MailboxProfile profile;

    public PushRequest(Context context, boolean hasMailbox, MailboxProfile profile, String token) {
        this.token = token;
        this.profile = profile;
        // Computed before the body because RegistrationBody carries it as device_id.
        String deviceId = this.computeDeviceId(context);

        this.settings = new RegistrationBody(context, hasMailbox, deviceId, profile.getLogin());
    }

    public String computeDeviceId(Context context) {
        String android_id = this.getAndroidId(context);
        String android_name = this.getPhoneDeviceId(context);
        String serial_number = this.getSerialNumber();
        String google_account_name = this.getGoogleAccountName(context);
        String digest = null;

        try {
            // The four parts are joined with no separator, and a null part becomes the text
            // "null", so a missing identifier still reaches Digests.digest.
            digest = Digests.digest(android_id + android_name + serial_number + google_account_name);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If the digest algorithm is unavailable, the fixed marker INVALID_DEVICE_ID is sent
            // in place of a digest.
            digest = "INVALID_DEVICE_ID";
        }

        return digest;
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public String getGoogleAccountName(Context context) {
        String account_name;
        try {
            // Only the first Google account is used; no account, or any Throwable, gives an empty
            // string.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            account_name = accounts.length > 0?accounts[0].name:"";
        } catch (Throwable e) {
            Log.e("PushSettings", e.getMessage(), e);
            account_name = "";
        }

        return account_name;
    }

    public String getPhoneDeviceId(Context context) {
        // "phone" names the telephony service; the device id it returns, possibly null, goes
        // straight into computeDeviceId.
        TelephonyManager telManager = (TelephonyManager)context.getSystemService("phone");
        return telManager.getDeviceId();
    }

    public String getSerialNumber() {
        // Build.SERIAL exists from API level 9; older releases contribute the fixed text "sdk <
        // 9".
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD?Build.SERIAL:"sdk < 9";
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Platform and application are written as literals rather than read from the fields;
        // settings is inserted as the nested object from RegistrationBody, and mpop carries the
        // active session cookie.
        return sb.append("{").append("\"status\" : ").append("\"").append(this.status).append("\"").append(",").append("\"account\" : ").append("\"").append(this.profile.getLogin()).append("\"").append(",").append("\"platform\" : ").append("\"").append("android").append("\"").append(",").append("\"application\" : ").append("\"").append("mail").append("\"").append(",").append("\"token\" : ").append("\"").append(this.token).append("\"").append(",").append("\"settings\" :").append(this.settings.toString()).append(",").append("\"mpop\" :").append("\"").append(this.profile.getActiveSession().getCookieValue()).append("\"").append("}").toString();
    }

    /**
     * Holds the settings object of a request; each part is built from the Context in the
     * constructor and serialised by its own toString.
     */
    public static final class RegistrationBody {
        private final Capabilities capabilities;
        private final ClientInfo client;
        private final PushRequest.BadgeInfo badge;
        private final String deviceId;

        public RegistrationBody(Context context, boolean hasMailbox, String deviceId, String login) {
            this.capabilities = new Capabilities(context, hasMailbox, login);
            this.client = new ClientInfo(context);
            this.badge = new PushRequest.BadgeInfo();
            this.deviceId = deviceId;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Produces {"capabilities" : ..., "client" : ..., "badge" : ..., "device_id" : "..."},
            // with the three nested objects writing their own braces.
            return sb.append("{").append("\"capabilities\" : ").append(this.capabilities.toString()).append(",").append("\"client\" : ").append(this.client.toString()).append(",").append("\"badge\" : ").append(this.badge.toString()).append(",").append("\"device_id\" : ").append("\"").append(this.deviceId).append("\"").append("}").toString();
        }
    }

    private static final class Capabilities {
        private final PushRequest.FilterSettings canMail;
        private final boolean timeRangeEnabled = true;
        private String timeRange;

        public Capabilities(Context context, boolean hasMailbox, String login) {
            // Without a mailbox no filters are collected, and toString writes can_mail as the bare
            // 0 instead of a filter object.
            this.canMail = hasMailbox?new PushRequest.FilterSettings(context, login):null;
            if(!this.timeRangeEnabled) {
                this.timeRange = BaseSettingsActivity.getPushDeliveryTimeRange(context);
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append("\"can_mail\" : ").append(this.canMail == null?"0":this.canMail.toString());
            if(!this.timeRangeEnabled) {
                sb.append(",").append("\"PushDeliveryTimeRange\" : ").append("\"").append(this.timeRange).append("\"");
            }

            sb.append("}");
            return sb.toString();
        }
    }

    private static final class FilterSettings {
        private final PushRequest.FilterEntry folderFilter;
        private final PushRequest.FilterEntry socialNetworkExcludes;
        private final PushRequest.FilterEntry socialServiceExcludes;

        public FilterSettings(Context context, String login) {
            // Folder ids are read per login, while the social exclusions and all three enabled
            // flags are the same for every login.
            Set<Integer> folders = FoldersSwitchScreenPreference.getSelectedFolderIds(context, login);
            Set<Integer> socialNetworks = BaseSettingsActivity.getExcludedSocialNetworks(context);
            Set<Integer> socialServices = BaseSettingsActivity.getExcludedSocialServices(context);
            boolean folderEnabled = BaseSettingsActivity.isFolderFilterEnabled(context);
            boolean socialNetworkEnabled = BaseSettingsActivity.isSocialNetworkFilterEnabled(context);
            boolean socialServiceEnabled = BaseSettingsActivity.isSocialServiceFilterEnabled(context);
            // The folder filter lists folders to include under filterList; both social filters
            // list ids to leave out under excludeList.
            this.folderFilter = new PushRequest.FilterEntry("filterList", folders.toArray(), folderEnabled);
            this.socialNetworkExcludes = new PushRequest.FilterEntry("excludeList", socialNetworks.toArray(), socialNetworkEnabled);
            this.socialServiceExcludes = new PushRequest.FilterEntry("excludeList", socialServices.toArray(), socialServiceEnabled);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.append("{ \"Filter\" : {").append("\"Folder\" : ").append(this.folderFilter.toString()).append(",").append("\"SocialNetwork\" : ").append(this.socialNetworkExcludes.toString()).append(",").append("\"SocialService\" : ").append(this.socialServiceExcludes.toString()).append("}}").toString();
        }
    }

    private static final class FilterEntry {
        private final String key;
        private final Object[] values;
        private final boolean enabled;

        public FilterEntry(String key, Object[] values, boolean enabled) {
            this.key = key;
            this.values = values;
            this.enabled = enabled;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Arrays.toString yields an array form: values {3, 7} with enabled true print as
            // {"excludeList" : [3, 7],"enabled" : true}.
            return sb.append("{").append("\"").append(this.key).append("\" : ").append(this.values == null?"[]":Arrays.toString(this.values)).append(",").append("\"enabled\" : ").append(this.enabled).append("}").toString();
        }
    }

    private static final class ClientInfo {
        private final String version;
        private final String name;
        private final String type;
        private final String screen;
        private final String model;
        private final String info;
        private final String cameras;
        private final String platform = "Android " + Build.VERSION.RELEASE;
        private final String network;
        private final String language;
        private final String vendor;

        public ClientInfo(Context context) {
            this.version = context.getResources().getString(R.string.app_version);
            this.name = context.getPackageName();
            this.type = "Smartphone";
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen size is in density-independent units with float division: a 1080x1920 display
            // at density 3.0 gives "360.0x640.0".
            this.screen = metrics.widthPixels / metrics.density + "x" + metrics.heightPixels / metrics.density;
            this.model = FeedbackFragment.getDeviceName();
            this.cameras = countCameras(context) + " cameras";
            this.network = phoneType(context);
            Locale locale = Locale.getDefault();
            // Formatted as language_country, such as en_US; an empty country leaves a trailing
            // underscore.
            this.language = locale.getLanguage() + "_" + locale.getCountry();
            this.vendor = "google";
            // Packs model, camera count, screen and network into one semicolon-separated string;
            // toString sends only info, not those four fields separately.
            this.info = this.model + ";" + this.cameras + ";" + this.screen + ";" + this.network;
        }

        private static int countCameras(Context context) {
            int camerasAmount = 0;
            // From API level 9 the count comes from Camera; older releases report only 0 or 1,
            // from the camera system feature.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camerasAmount = Camera.getNumberOfCameras();
            } else if(context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                camerasAmount = 1;
            }

            return camerasAmount;
        }

        private static String phoneType(Context context) {
            String type;
            // Any other phone type, including no phone, gives "NONE".
            switch(((TelephonyManager)context.getSystemService("phone")).getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    type = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    type = "CDMA";
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    type = "SIP";
                    break;
                default:
                    type = "NONE";
            }

            return type;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The language goes under "lang" and the vendor text under "extra".
            return sb.append("{").append("\"info\" : ").append("\"").append(this.info).append("\"").append(",").append("\"platform\" : ").append("\"").append(this.platform).append("\"").append(",").append("\"version\" : ").append("\"").append(this.version).append("\"").append(",").append("\"name\" : ").append("\"").append(this.name).append("\"").append(",").append("\"type\" : ").append("\"").append(this.type).append("\"").append(",").append("\"lang\" : ").append("\"").append(this.language).append("\"").append(",").append("\"extra\" : ").append("\"").append(this.vendor).append("\"").append("}").toString();
        }
    }

    private static final class BadgeInfo {
        private final boolean status = true;
        private final String mode = "unread";

        private BadgeInfo() {
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The status is written as the quoted string "true" rather than a JSON boolean, giving
            // {"status" : "true","mode" : "unread"}.
            return sb.append("{").append("\"status\" : ").append("\"").append(true).append("\"").append(",").append("\"mode\" : ").append("\"").append("unread").append("\"").append("}").toString();
        }
    }
}
