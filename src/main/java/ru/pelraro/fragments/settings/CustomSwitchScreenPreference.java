/*
 * Shows a switch preference whose dialog lists named services read from a JSON value in shared
 * preferences, and stores the checked service ids as an int set. Toggling the switch goes through
 * PreferenceChangeListener. It selects all services or none, backs up the set stored before the
 * toggle, saves the adapter selection and sends push settings. Dismissing the dialog either saves
 * and sends pending edits or, with no network or GCM registration, rolls back to the backup. The
 * "already_send" flag links the two paths: onClick clears it, and the listener and onDismiss set
 * it, so onDismiss sends only when the switch did not already. Subclasses override the storage and
 * adapter hooks.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.preference.SwitchScreenPreference;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.mailapp.AppResources;

public class CustomSwitchScreenPreference extends SwitchScreenPreference {

    /**
     * Keys come from XML attributes: servicesKey names the JSON array read by loadServices,
     * selectedIdsKey holds the saved id set, and backupKey holds the copy taken before each save.
     */
    private String servicesKey;
    private String selectedIdsKey;
    private String backupKey;
    /**
     * Text shown in place of the list while the switch is off.
     */
    protected String emptyMessage;

    public CustomSwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The keys must be read before restorePendingState, which reads and writes preferences
        // under them and may call restoreFromBackup.
        readAttributes(context, attrs);
        restorePendingState();
        setOnPreferenceChangeListener(new PreferenceChangeListener());
    }

    /**
     * Reads the four strings by index from the styleable in the order servicesKey, selectedIdsKey,
     * backupKey, emptyMessage; an absent attribute leaves null. It runs inside the constructor, so
     * an override runs before its subclass constructor body.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, AppResources.MailAppStyleables.CUSTOM_SWITCH_SCREEN_PREFERENCE, 0, 0);
            servicesKey = a.getString(0);
            selectedIdsKey = a.getString(1);
            backupKey = a.getString(2);
            emptyMessage = a.getString(3);
        } finally {
            if (a != null) {
                // Recycling in finally returns the TypedArray even if a getString call throws.
                a.recycle();
            }
        }
    }

    /**
     * Static and stateless; the preference it acts on is taken from the callback argument.
     */
    private static class PreferenceChangeListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            final CustomSwitchScreenPreference self = (CustomSwitchScreenPreference) preference;
            final SharedPreferences sharedPreferences = preference.getSharedPreferences();
            final BaseAdapter adapter = (BaseAdapter) self.getRootAdapter();

            // Returning false leaves the switch as it was; neither refusal branch writes any
            // preference, including already_send.
            if (!ConnectivityUtils.isNetworkAvailable(preference.getContext())) {
                BaseSettingsActivity.showNoNetworkToast(preference.getContext());
                return false;
            } else if (!com.google.android.gcm.GCMRegistrar.isRegistered(preference.getContext())) {
                BaseSettingsActivity.showPushUnregisteredToast(preference.getContext());
                return false;
            } else {
                // Turning on selects every service and sets the adapter's modified flag; turning
                // off only empties the adapter's selection list.
                if ((Boolean) newValue) {
                    self.resetAdapterState(adapter);
                    self.setAllChecked(true);
                } else {
                    self.clearAdapterItems(adapter);
                }

                // Recorded so restorePendingState can tell which screen to roll back.
                sharedPreferences.edit().putString("push_settings_last_modified_screen", self.getKey()).commit();
                // Backup must come before saveSelection: it copies the set still stored, so the
                // backup keeps the state from before this toggle.
                self.backupSelection();
                self.saveSelection();
                self.setContentVisible((Boolean) newValue);
                BaseSettingsActivity.sendPushSettings(preference.getContext(), (Boolean) newValue);
            }

            // Marks the settings as sent so the next onDismiss skips its own send.
            sharedPreferences.edit().putBoolean("already_send", true).commit();

            return true;
        }
    }

    /**
     * Has three outcomes. If online, registered, not yet sent and the adapter is modified, it
     * saves, records the screen, unchecks the switch when the stored set is empty, and sends using
     * the "push" preference (default true). If offline or unregistered with the adapter modified,
     * it restores the backup. Otherwise it only does the reset below, for example after the switch
     * was toggled while this dialog was open.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        boolean pushSettingsFirstSend = sharedPreferences.getBoolean("already_send", false);

        if (ConnectivityUtils.isNetworkAvailable(getContext()) && !pushSettingsFirstSend && com.google.android.gcm.GCMRegistrar.isRegistered(getContext())) {
            if (hasCheckedItems()) {
                backupSelection();
                saveSelection();
                sharedPreferences.edit().putString("push_settings_last_modified_screen", getKey()).commit();

                if (!hasSelectedIds()) {
                    setChecked(false);
                }

                boolean isChecked = sharedPreferences.getBoolean("push", true);
                BaseSettingsActivity.sendPushSettings(getContext(), isChecked);
            }
        } else if (!ConnectivityUtils.isNetworkAvailable(getContext()) || !com.google.android.gcm.GCMRegistrar.isRegistered(getContext())) {
            if (hasCheckedItems()) {
                restoreFromBackup();
            }
        }

        // Clears the modified flag and marks the settings sent, so a later dismiss without a fresh
        // onClick sends nothing.
        setAllChecked(false);
        sharedPreferences.edit().putBoolean("already_send", true).commit();
        super.onDismiss(dialog);
    }

    /**
     * Reads the stored set from the default shared preferences, not the adapter, so the result
     * reflects the last save or restore.
     */
    boolean hasSelectedIds() {
        Set<Integer> selectedIds = PreferenceManager.getDefaultSharedPreferences(getContext()).getIntSet(selectedIdsKey, Collections.<Integer>emptySet());
        return !selectedIds.isEmpty();
    }


    @Override
    protected void onClick() {
        super.onClick();
        // Clearing already_send lets onDismiss for this opening send, unless the switch listener
        // sends first.
        setContentVisible(isChecked());
        getSharedPreferences().edit().putBoolean("already_send", false).commit();
    }

    /**
     * Does nothing until the dialog exists. The empty text is set on every call; visible shows the
     * list and refreshes the adapter, hidden shows only the empty text.
     */
    final void setContentVisible(boolean visible) {
        if (getDialog() != null) {
            View rootView = getDialog().getWindow().getDecorView();
            final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            final TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty);
            BaseAdapter adapter = (BaseAdapter) getRootAdapter();

            emptyTextView.setText(emptyMessage);

            if (visible) {
                listView.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                listView.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The dialog's switch widget follows the flag only while the dialog exists; the adapter
        // receives it on every call.
        Dialog dialog = getDialog();
        if (dialog != null) {
            View switchWidget = dialog.findViewById(R.id.switchWidget);
            if (switchWidget != null) {
                ((Switch) switchWidget).setEnabled(enabled);
            }
        }

        applyCheckedState(enabled);
    }

    /**
     * Builds a name-to-id map sorted by name from the JSON object under
     * push_social_networks_and_services_id, using the array under servicesKey. A missing object
     * gives an empty map, and a repeated name keeps the later id. On JSONException the entries
     * parsed so far are returned. E.g. [{name:"B",id:2},{name:"A",id:1}] yields A=1, B=2.
     */
    private final Map<String, Integer> loadServices() {
        final Map<String, Integer> services = new TreeMap<String, Integer>();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            final JSONObject all = sharedPreferences.getJSONObject("push_social_networks_and_services_id", null);
            if (all != null) {
                final JSONArray array = all.getJSONArray(servicesKey);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pref = (JSONObject) array.get(i);
                    services.put(pref.getString("name"), pref.getInt("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return services;
    }

    /**
     * Single placeholder preference; the list items come from the root adapter.
     */
    @Override
    public int getPreferenceCount() {
        return 1;
    }

    /**
     * Single placeholder preference; the list items come from the root adapter.
     */
    @Override
    public Preference getPreference(int index) {
        return new Preference(getContext());
    }

    /**
     * Rolls back only when state_need_restored is set and the last recorded screen is this
     * preference's key; it then clears both flags. A preference with another key leaves the
     * pending flag in place for that screen.
     */
    private void restorePendingState() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean restoreIsPending = preferences.getBoolean("state_need_restored", false);
        String lastModifiedKey = preferences.getString("push_settings_last_modified_screen", null);

        if (restoreIsPending && lastModifiedKey != null) {
            if (lastModifiedKey.equals(getKey())) {
                restoreFromBackup();
                preferences.edit().putBoolean("state_need_restored", false).commit();
                preferences.edit().putBoolean("already_send", false).commit();
            }
        }
    }

    protected void applyCheckedState(boolean enabled) {
        ((FilterAdapter) getRootAdapter()).setEnabled(enabled);
    }

    /**
     * The adapter starts from the stored id set copied into a list, so ids appear in the set's
     * iteration order.
     */
    @Override
    protected ListAdapter onCreateRootAdapter() {
        final Set<Integer> selectedSet = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getIntSet(selectedIdsKey, Collections.<Integer>emptySet());
        final List<Integer> list = new ArrayList<Integer>(selectedSet);
        return new FilterAdapter<>(getContext(), loadServices(), list);
    }

    /**
     * Copies the backup into the live key and sets the switch from whether that set is non-empty,
     * persisting it under this preference's own key. It then replaces the adapter's selection
     * contents with the backup ids. E.g. backup {3,5} turns the switch on with selection 3 and 5;
     * an empty backup turns it off.
     */
    protected void restoreFromBackup() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        final Set<Integer> backupSet = sp.getIntSet(backupKey, Collections.<Integer>emptySet());

        // Restore selection for the preference
        sp.edit().putIntSet(selectedIdsKey, backupSet).commit();
        // Reset so that a later dismiss can send again.
        sp.edit().putBoolean("already_send", false).commit();

        // Restore checked state for preference
        final boolean checked = hasSelectedIds();
        sp.edit().putBoolean(getKey(), checked).commit();
        setChecked(checked);

        // Restore selection in the adapter
        final List<Integer> adapterSelection = ((FilterAdapter) getRootAdapter()).getSelected();
        adapterSelection.clear();
        adapterSelection.addAll(backupSet);
    }

    /**
     * Copies the stored set, not the adapter selection.
     */
    protected void backupSelection() {
        final SharedPreferences sp = getSharedPreferences();
        final Set<Integer> selectedSet = sp.getIntSet(selectedIdsKey, Collections.<Integer>emptySet());
        sp.edit().putIntSet(backupKey, selectedSet).commit();
    }

    /**
     * Overwrites the whole stored set; duplicate ids in the adapter list collapse into one.
     */
    protected void saveSelection() {
        SharedPreferences sp = getSharedPreferences();
        List<Integer> list = ((FilterAdapter) getRootAdapter()).getSelected();
        sp.edit().putIntSet(selectedIdsKey, new HashSet<Integer>(list)).commit();
    }

    /**
     * Unlike clearAdapterItems, this notifies the adapter after changing the selection.
     */
    protected void resetAdapterState(BaseAdapter adapter) {
        ((FilterAdapter) adapter).selectAll();
        adapter.notifyDataSetChanged();
    }

    protected void clearAdapterItems(BaseAdapter adapter) {
        ((FilterAdapter) adapter).getSelected().clear();
    }

    /**
     * Answers with the adapter's modified flag, not with whether any item is selected.
     */
    protected boolean hasCheckedItems() {
        return ((FilterAdapter) getRootAdapter()).isModified();
    }

    /**
     * Sets only the adapter's modified flag; which items are selected is unchanged.
     */
    protected void setAllChecked(boolean checked) {
        ((FilterAdapter) getRootAdapter()).setModified(checked);
    }

}
