/*
 * Static getters read every setting from the default shared preferences, each with its own
 * default, so any caller needs only a Context. The instance part handles clicks on the signature,
 * border, sound and prefetch keys with dialogs that commit the new value and refresh the
 * summaries. The push switch listener checks for a network and a push registration, records the
 * changed key and sends the settings through GcmRegistrar. Results of a send come back on the main
 * thread and go to whichever settings activity is resumed at that moment, which onResume and
 * onPause track in sResumed.
 */
package ru.pelraro.fragments.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ArrayAdapter;
import android.widget.TimePicker;

import com.my.mail.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.Preference.OnPreferenceChangeListener;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.PreferenceScreen;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.util.gcm.GcmRegistrar;

/**
 * The settings the whole app reads, each under its key in the default preferences, and the
 * screen part that edits the ones without a plain check box: the push switch, which sends the push
 * settings, the signature, the delivery time border, the notification sound and attachment
 * prefetching.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity {

    /**
     * Stored by name under prefetch_attach and parsed with valueOf, so the values array of the
     * prefetch dialog must hold exactly these names.
     */
    public enum PrefetchAttach {
        NEVER, ALWAYS, WIFI
    }

    /**
     * Keys whose change listeners removeChangeListeners detaches and restoreChangeListeners puts
     * back.
     */
    private static final String[] SWITCH_SCREENS = {"push", "push_filtration_folder_screen",
            "push_filtration_social_screen", "push_filtration_coupon_screen"};

    /** The settings activity in the foreground: the one that hears how a send of the push settings goes. */
    private static BaseSettingsActivity sResumed;

    protected OnPreferenceChangeListener lastModifiedListener;

    /**
     * Listeners stashed by key while detached; a preference that had no listener is stored as null
     * and restored as null.
     */
    private final Map<String, OnPreferenceChangeListener> mRemovedListeners = new HashMap<String, OnPreferenceChangeListener>();

    /** Reacts to the codes SendSettingsService reports: 111 sending, 122 sent, 133 failed. */
    public abstract void onModeChanged(int mode, Bundle data);

    protected void initPreferences() {
        // Only the push switch gets a listener here; the summaries of the dialog-edited keys are
        // filled at once so they show the stored values before any edit.
        final Preference push = findPreference("push");
        if (push != null) {
            push.setOnPreferenceChangeListener(new PushChangeListener());
        }
        updateValueSummaries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A static reference, so a send started from one activity reports to whichever settings
        // activity is in front when its result arrives.
        sResumed = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it still points here, so a newer settings activity resumed before this
        // one paused keeps its place.
        if (sResumed == this) {
            sResumed = null;
        }
    }

    public SharedPreferences getDefaultSharedPreferences() {
        // The same preferences the static getters read, so the screen and the rest of the app see
        // the same values.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** Whether push settings are being sent right now (SendSettingsService keeps the flag). */
    protected boolean isEnablePending() {
        return getDefaultSharedPreferences().getBoolean("send_settings_inprogress", false);
    }

    /** Puts a switch screen into its pending state while the settings are sent: it takes no changes. */
    protected void enableSwitchScreen(Preference preference) {
        if (preference != null) {
            preference.setEnabled(false);
        }
    }

    /** Ends the pending state of a switch screen: it takes changes again. */
    protected void disableSwitchScreen(Preference preference) {
        if (preference != null) {
            preference.setEnabled(true);
        }
    }

    /** Detaches the change listeners of the switch screens, so that a rollback does not send again. */
    protected void removeChangeListeners() {
        for (String key : SWITCH_SCREENS) {
            final Preference preference = findPreference(key);
            // Keys missing from the current screen are skipped and not stashed.
            if (preference != null) {
                mRemovedListeners.put(key, preference.getOnPreferenceChangeListener());
                preference.setOnPreferenceChangeListener(null);
            }
        }
    }

    protected void restoreChangeListeners() {
        // Only stashed keys are touched; clearing afterwards lets the next removeChangeListeners
        // start from an empty map.
        for (Map.Entry<String, OnPreferenceChangeListener> entry : mRemovedListeners.entrySet()) {
            findPreference(entry.getKey()).setOnPreferenceChangeListener(entry.getValue());
        }
        mRemovedListeners.clear();
    }

    public static String getEnabledSummary(boolean enabled, Context context) {
        // Picks the on or off string for a check box summary.
        return context.getString(enabled ? R.string.settings_on : R.string.settings_off);
    }

    public static String getBorderSummary(android.content.SharedPreferences prefs, Context context) {
        // While the whole-day flag is on (its default) the stored times are ignored; with the
        // default border the summary gets "08:00" and "23:00".
        if (prefs.getBoolean("push_border_all_time", true)) {
            return context.getString(R.string.settings_border_all_time);
        }
        return context.getString(R.string.settings_border_summary, formatMinutes(getBorderFrom(prefs)),
                formatMinutes(getBorderTo(prefs)));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys handled here return true so the default click handling does not also run; any other
        // key goes to the superclass.
        final String key = preference.getKey();
        if ("signature".equals(key)) {
            editSignature();
        } else if ("push_border_from".equals(key) || "push_border_to".equals(key)) {
            pickBorder(key);
        } else if ("sound".equals(key)) {
            pickValue(key, R.array.settings_sound_labels, R.array.settings_sound_values);
        } else if ("prefetch_attach".equals(key)) {
            pickValue(key, R.array.settings_prefetch_labels, R.array.settings_prefetch_values);
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    private void editSignature() {
        final EditText text = new EditText(this);
        // The field starts with the current signature, or the default one when none is stored;
        // Cancel leaves the stored value as it was.
        text.setText(getSignature(this));
        new AlertDialog.Builder(this).setTitle(R.string.settings_signature).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so updateValueSummaries reads the new value
                        // right after.
                        getDefaultSharedPreferences().edit().putString("signature", text.getText().toString()).commit();
                        updateValueSummaries();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void pickBorder(final String key) {
        // Both border ends are minutes after midnight: 1380 opens the picker at hour 23, minute 0,
        // in 24-hour mode.
        final int minutes = "push_border_from".equals(key) ? getBorderFrom(getDefaultSharedPreferences())
                : getBorderTo(getDefaultSharedPreferences());
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 7:30 is stored as 450; choosing a time also unchecks the whole-day flag so that
                // the border takes effect.
                getDefaultSharedPreferences().edit().putInt(key, hourOfDay * 60 + minute).commit();
                ((CheckBoxPreference) findPreference("push_border_all_time")).setChecked(false);
                updateValueSummaries();
            }
        }, minutes / 60, minutes % 60, true).show();
    }

    private void pickValue(final String key, int labels, int values) {
        // labels and values are parallel arrays: the row tapped at index which stores the value at
        // the same index, not the shown label.
        final String[] stored = getResources().getStringArray(values);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item_holo,
                getResources().getStringArray(labels));
        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDefaultSharedPreferences().edit().putString(key, stored[which]).commit();
                updateValueSummaries();
            }
        }).create().show();
    }

    /**
     * Called after every committed edit, so each summary reflects the stored value.
     */
    private void updateValueSummaries() {
        setSummary("signature", getSignature(this));
        setSummary("push_border_from", formatMinutes(getBorderFrom(getDefaultSharedPreferences())));
        setSummary("push_border_to", formatMinutes(getBorderTo(getDefaultSharedPreferences())));
        setSummary("sound", labelOf(R.array.settings_sound_labels, R.array.settings_sound_values, getSoundName(this)));
        setSummary("prefetch_attach", labelOf(R.array.settings_prefetch_labels, R.array.settings_prefetch_values,
                getPrefetchAttach(this).name()));
    }

    private void setSummary(String key, CharSequence summary) {
        final Preference preference = findPreference(key);
        // Keys absent from the shown screen are skipped, so a subclass may show only some of these
        // preferences.
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    private String labelOf(int labels, int values, String value) {
        final String[] stored = getResources().getStringArray(values);
        // Finds the stored value's position in the values array and returns the label at that
        // position; a value not in the array is shown as it is.
        for (int i = 0; i < stored.length; i++) {
            if (stored[i].equals(value)) {
                return getResources().getStringArray(labels)[i];
            }
        }
        return value;
    }

    /** Turning push on or off goes through only online and with a push registration; the change is then sent. */
    private static class PushChangeListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final Context context = preference.getContext();
            // Returning false rejects the change, so the switch keeps its old state when there is
            // no network or no registration.
            if (!ConnectivityUtils.isNetworkAvailable(context)) {
                showNoNetworkToast(context);
                return false;
            } else if (!com.google.android.gcm.GCMRegistrar.isRegistered(context)) {
                showPushUnregisteredToast(context);
                return false;
            }
            // The changed key is committed under push_settings_last_modified_screen before the
            // send starts; newValue is the switch's new boolean state.
            preference.getSharedPreferences().edit().putString("push_settings_last_modified_screen", preference.getKey()).commit();
            sendPushSettings(context, (Boolean) newValue);
            return true;
        }
    }

    /** Tells that a push setting cannot change without a network. */
    public static void showNoNetworkToast(Context context) {
        Toast.makeText(context, R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
    }

    /** Tells that a push setting cannot change while the device has no push registration. */
    public static void showPushUnregisteredToast(Context context) {
        Toast.makeText(context, R.string.settings_push_unregistered, Toast.LENGTH_SHORT).show();
    }

    /** Sends the push settings of all accounts; the settings screen in the foreground hears how it goes. */
    public static void sendPushSettings(Context context, boolean pushEnabled) {
        // The handler on the main looper makes onReceiveResult run on the UI thread; sResumed is
        // read when each result arrives, and the result is dropped if no settings activity is in
        // front.
        final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                final BaseSettingsActivity activity = sResumed;
                if (activity != null) {
                    activity.onModeChanged(resultCode, resultData);
                }
            }
        };
        GcmRegistrar.sendSettings(context, pushEnabled, receiver);
    }

    private static SharedPreferences prefs(Context context) {
        // Every static getter reads through this, from the same default preferences the screen
        // edits.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isRotationEnabled(Context context) {
        return prefs(context).getBoolean("rotation", true);
    }

    public static boolean isAddressBookSyncEnabled(Context context) {
        // The default comes from a boolean resource rather than a constant.
        return prefs(context).getBoolean("addressbook_sync", context.getResources().getBoolean(R.bool.prefs_addressbook_sync));
    }

    /** Contacts reach the system address book under the same switch as the address-book sync. */
    public static boolean isContactsSyncEnabled(Context context) {
        return isAddressBookSyncEnabled(context);
    }

    public static boolean isAvatarsEnabled(Context context) {
        return prefs(context).getBoolean("avatars", true);
    }

    public static boolean isCopyToSelfEnabled(Context context) {
        return prefs(context).getBoolean("copy_to_self", false);
    }

    public static String getSignature(Context context) {
        return prefs(context).getString("signature", context.getString(R.string.settings_signature_default));
    }

    /** The name of the raw resource played for new mail. */
    public static String getSoundName(Context context) {
        // Defaults to the first entry of the sound values array, the same array the sound dialog
        // stores from.
        return prefs(context).getString("sound", context.getResources().getStringArray(R.array.settings_sound_values)[0]);
    }

    public static boolean isVibrateEnabled(Context context) {
        return prefs(context).getBoolean("vibrate", true);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("push", true);
    }

    public static boolean isNotifyAllDay(Context context) {
        return prefs(context).getBoolean("push_border_all_time", true);
    }

    /** Today's time of the border's start, in milliseconds. */
    public static long getNotifyStartTime(Context context) {
        return todayAt(getBorderFrom(prefs(context)));
    }

    public static long getNotifyEndTime(Context context) {
        // Today's time of the border's end, built the same way as the start.
        return todayAt(getBorderTo(prefs(context)));
    }

    public static boolean isHideSender(Context context) {
        return prefs(context).getBoolean("push_privacy_sender", false);
    }

    public static boolean isHideText(Context context) {
        return prefs(context).getBoolean("push_privacy_subject", false);
    }

    /** The delivery border as "HH:mm-HH:mm"; the whole day when no border is set. */
    public static String getPushDeliveryTimeRange(Context context) {
        final SharedPreferences prefs = prefs(context);
        // With the default border this gives "08:00-23:00".
        return isNotifyAllDay(context) ? "00:00-24:00"
                : formatMinutes(getBorderFrom(prefs)) + "-" + formatMinutes(getBorderTo(prefs));
    }

    public static Set<Integer> getExcludedSocialNetworks(Context context) {
        // An empty set when nothing is stored, so nothing is excluded by default.
        return prefs(context).getIntSet("push_filtration_social_set", Collections.<Integer>emptySet());
    }

    public static Set<Integer> getExcludedSocialServices(Context context) {
        return prefs(context).getIntSet("push_filtration_coupon_set", Collections.<Integer>emptySet());
    }

    public static boolean isFolderFilterEnabled(Context context) {
        return prefs(context).getBoolean("push_filtration_folder_screen", false);
    }

    public static boolean isSocialNetworkFilterEnabled(Context context) {
        return prefs(context).getBoolean("push_filtration_social_screen", false);
    }

    public static boolean isSocialServiceFilterEnabled(Context context) {
        return prefs(context).getBoolean("push_filtration_coupon_screen", false);
    }

    public static PrefetchAttach getPrefetchAttach(Context context) {
        // WIFI is the default when nothing is stored.
        return PrefetchAttach.valueOf(prefs(context).getString("prefetch_attach", PrefetchAttach.WIFI.name()));
    }

    /** The settings by name, for analytics. */
    public static Map<String, String> collectSettings(Context context) {
        // A LinkedHashMap keeps the entries in the order they are put; some analytics names differ
        // from the preference keys, as push_all_day reads push_border_all_time.
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("push", String.valueOf(isPushEnabled(context)));
        settings.put("push_all_day", String.valueOf(isNotifyAllDay(context)));
        settings.put("push_hide_sender", String.valueOf(isHideSender(context)));
        settings.put("push_hide_text", String.valueOf(isHideText(context)));
        settings.put("push_filter_folders", String.valueOf(isFolderFilterEnabled(context)));
        settings.put("push_filter_social", String.valueOf(isSocialNetworkFilterEnabled(context)));
        settings.put("push_filter_coupons", String.valueOf(isSocialServiceFilterEnabled(context)));
        settings.put("sound", getSoundName(context));
        settings.put("vibrate", String.valueOf(isVibrateEnabled(context)));
        settings.put("avatars", String.valueOf(isAvatarsEnabled(context)));
        settings.put("copy_to_self", String.valueOf(isCopyToSelfEnabled(context)));
        settings.put("rotation", String.valueOf(isRotationEnabled(context)));
        settings.put("addressbook_sync", String.valueOf(isAddressBookSyncEnabled(context)));
        settings.put("prefetch_attach", getPrefetchAttach(context).name());
        return settings;
    }

    private static int getBorderFrom(android.content.SharedPreferences prefs) {
        // Default 480 minutes, shown as 08:00.
        return prefs.getInt("push_border_from", 8 * 60);
    }

    private static int getBorderTo(android.content.SharedPreferences prefs) {
        // Default 1380 minutes, shown as 23:00.
        return prefs.getInt("push_border_to", 23 * 60);
    }

    private static String formatMinutes(int minutes) {
        // Locale.US keeps ASCII digits whatever the device locale; 450 becomes "07:30".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static long todayAt(int minutes) {
        // Starts from the current moment in the default time zone and keeps today's date; 480
        // gives today at 08:00:00.000.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
