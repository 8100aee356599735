/*
 * Hosts the settings screens for push notifications and address book sync, built from an XML
 * preference resource. Between onResume and onPause it listens for preference changes and sends
 * each changed key to a method that rewrites the matching summary. onResume also refreshes every
 * summary, so changes made while paused still show. Nested screens open as dialogs and get the
 * same up-navigation and overlay styling as the activity. onModeChanged enables or disables the
 * four switch screens together; one mode also reverts the last changed screen, with its change
 * listeners detached and then reattached around the revert.
 */
package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.widget.ActionBarView;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.my.mail.R;

import java.util.Collections;
import java.util.Set;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.PreferenceScreen;
import org.holoeverywhere.preference.SwitchScreenPreference;
import org.holoeverywhere.widget.Switch;
import org.json.JSONObject;

import ru.pelraro.MailApplication;
import ru.pelraro.syncadapter.SystemContactsManagerService;

public class SettingsActivity extends BaseSettingsActivity
		implements OnSharedPreferenceChangeListener {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be added before initPreferences and the summary code can look them
		// up by key.
		addPreferencesFromResource(R.xml.preference);
		initPreferences();
		setOverlayForeground(this, findViewById(android.R.id.content));

		setupActionBar();
	}

	@SuppressLint("NewApi")
	private void setupActionBar() {
        // On Honeycomb and later, a native action bar is used when present; otherwise the support
        // action bar gets both the home-as-up and show-title flags.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause means summaries follow changes only while
		// the screen is visible.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		updateAllSummaries();
		((MailApplication) getApplication()).getLifecycleHandler().onActivityResumed(this);
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
	                                     final Preference preference) {
		// The superclass runs first so a nested screen's dialog exists before styleDialog looks it
		// up.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			styleDialog((PreferenceScreen) preference);
		}
		return false;
	}

	public void styleDialog(final PreferenceScreen preference) {
		// The dialog is null for a screen that has not been opened, and then nothing is styled.
		final Dialog dialog = preference.getDialog();

		if (dialog != null) {

            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB && dialog.getActionBar() != null) {
                dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                // Without a native action bar, the dialog's bar is looked up by id and set through
                // ActionBarView.
                View dialogActionBar = dialog.findViewById(R.id.action_bar);
                if (dialogActionBar != null) {
                    ((ActionBarView) dialogActionBar).setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_TITLE);
                }
            }

			final Window window = dialog.getWindow();
			setOverlayForeground(this, window.findViewById(android.R.id.content));
		}
	}

	public static void setOverlayForeground(final Context context, final View content) {
		// Only a FrameLayout supports a foreground drawable; any other content view is left
		// unchanged.
		if (content instanceof FrameLayout) {
			((FrameLayout) content).setForeground(context.getResources().getDrawable(
					R.drawable.preference_overlay));
		}
	}

	private void updateAllSummaries() {
		SettingsActivity.this.updatePushSummary();
		SettingsActivity.this.updateFiltrationSummaries();
		SettingsActivity.this.updatePrivacySummary();
		updateBorderSummary();
		// When isEnablePending returns true, the push screen is passed to enableSwitchScreen on
		// every resume.
		if (isEnablePending()) {
			enableSwitchScreen(findPreference("push"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		((MailApplication) getApplication()).getLifecycleHandler().onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((MailApplication) getApplication()).getLifecycleHandler().onActivityStopped();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// This is a substring match, so any key containing "push_filtration", such as the three
		// screen switches and the two id sets, refreshes the filtration summaries; the other keys
		// must match exactly, and unmatched keys are ignored.
		if (key.contains("push_filtration")) {
			updateFiltrationSummaries();
		} else if (key.equals("push_privacy_sender") || key.equals("push_privacy_subject")) {
			updatePrivacySummary();
		} else if (key.equals("push_border_all_time") || key.equals("push_border_from")
				|| key.equals("push_border_to")) {
			updateBorderSummary();
		} else if (key.equals("addressbook_sync")) {
			updateAddressbookSync(prefs);
		}
	}

	private void updateAddressbookSync(final SharedPreferences prefs) {
		// When the preference is unset, the default comes from a boolean resource; true starts the
		// service with the enable action and false with the disable action.
		final String mode = prefs.getBoolean("addressbook_sync",
				getResources().getBoolean(R.bool.prefs_addressbook_sync)) ? "enable_merge_local_contacts"
				: "disable_merge_local_contacts";
		startService(new Intent(this, SystemContactsManagerService.class).setAction(mode));
	}

	@SuppressWarnings("deprecation")
	private void updatePushSummary() {
		final PreferenceScreen pushScreen = (PreferenceScreen) findPreference("push");
		// An unset "push" value counts as true, so a fresh install shows push as enabled.
		pushScreen.setSummary(getEnabledSummary(
				getPreferenceScreen().getSharedPreferences().getBoolean("push", true), this));
	}

	@SuppressWarnings("deprecation")
	private void updateFiltrationSummaries() {
		final boolean isFolderEnabled = getPreferenceScreen().getSharedPreferences()
				.getBoolean("push_filtration_folder_screen", false);
		final boolean isSocialEnabled = getPreferenceScreen().getSharedPreferences()
				.getBoolean("push_filtration_social_screen", false);
		final boolean isCouponEnabled = getPreferenceScreen().getSharedPreferences()
				.getBoolean("push_filtration_coupon_screen", false);
		final Set<Integer> checkedSocialServiceIds = getPreferenceScreen().getSharedPreferences()
				.getIntSet("push_filtration_social_set", Collections.<Integer>emptySet());
		final Set<Integer> checkedCouponServiceIds = getPreferenceScreen().getSharedPreferences()
				.getIntSet("push_filtration_coupon_set", Collections.<Integer>emptySet());

		final PreferenceScreen filtrationScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(R.id.push_filtration_screen);
		final FoldersSwitchScreenPreference foldersFiltration = (FoldersSwitchScreenPreference) findPreference("push_filtration_folder_screen");
		final SwitchScreenPreference socialFiltration = (SwitchScreenPreference) findPreference("push_filtration_social_screen");
		final SwitchScreenPreference couponFiltration = (SwitchScreenPreference) findPreference("push_filtration_coupon_screen");
		// Each sub-screen reads as enabled only when its switch is on and it has at least one
		// selection; for example, social switched on with an empty id set shows disabled.
		foldersFiltration.setSummary(getEnabledSummary(
				foldersFiltration.hasSelectedIds() && isFolderEnabled, this));
		socialFiltration.setSummary(getEnabledSummary(
				!checkedSocialServiceIds.isEmpty() && isSocialEnabled, this));
		couponFiltration.setSummary(getEnabledSummary(
				!checkedCouponServiceIds.isEmpty() && isCouponEnabled, this));
		// The overall result needs some selection on any screen and any switch on, not both on the
		// same screen; for example, folder ids selected with the folder switch off and social on
		// with no ids gives true, while all three sub-summaries read disabled.
		boolean isFiltrationEnabled = !checkedSocialServiceIds.isEmpty()
				|| !checkedCouponServiceIds.isEmpty() || foldersFiltration.hasSelectedIds();
		if (isFiltrationEnabled) {
			isFiltrationEnabled = isFolderEnabled || isSocialEnabled || isCouponEnabled;
		}
		filtrationScreen.setSummary(getEnabledSummary(isFiltrationEnabled, this));

		final JSONObject networksId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getJSONObject("push_social_networks_and_services_id", null);
		// With no stored networks JSON, the social and coupon screens are disabled; nothing here
		// enables them again once it appears.
		if (networksId == null) {
			socialFiltration.setEnabled(false);
			couponFiltration.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void updatePrivacySummary() {
		final PreferenceScreen pushScreen = (PreferenceScreen) findPreference("push");
		final PreferenceScreen privacyScreen = (PreferenceScreen) findPreference("push_privacy_screen");
		// The root adapter is notified so the push screen's list redraws the nested screen's new
		// summary.
		privacyScreen.setSummary(getEnabledSummary(
				SettingsActivity.isPrivacyEnabled(getPreferenceScreen().getSharedPreferences()), this));
		((BaseAdapter) pushScreen.getRootAdapter()).notifyDataSetChanged();
	}

	/**
	 * Static so other code can check it with any preferences object; it returns true when either
	 * flag is set, and both default to false.
	 */
	public static boolean isPrivacyEnabled(final SharedPreferences prefs) {
		final boolean senderPrivacy = prefs.getBoolean("push_privacy_sender", false);
		final boolean subjectPrivacy = prefs.getBoolean("push_privacy_subject", false);
		return senderPrivacy || subjectPrivacy;
	}

	@SuppressWarnings("deprecation")
	private void updateBorderSummary() {
		final PreferenceScreen pushScreen = (PreferenceScreen) findPreference("push");
		final PreferenceScreen borderScreen = (PreferenceScreen) findPreference("push_border_screen");

		// As with privacy, the parent list is notified afterwards so the new summary shows.
		borderScreen.setSummary(getBorderSummary(getPreferenceScreen()
				.getSharedPreferences(), this));
		((BaseAdapter) pushScreen.getRootAdapter()).notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onModeChanged(final int mode, final Bundle data) {

		final SwitchScreenPreference parentScreen = (SwitchScreenPreference) findPreference("push");
		final SwitchScreenPreference foldersSwitchScreenPreference = (SwitchScreenPreference) findPreference("push_filtration_folder_screen");
		final SwitchScreenPreference socioSwitchScreenPreference = (SwitchScreenPreference) findPreference("push_filtration_social_screen");
		final SwitchScreenPreference couponSwitchScreenPreference = (SwitchScreenPreference) findPreference("push_filtration_coupon_screen");
		// Mode 111 enables all four switch screens, 122 disables them, and 133 disables them and
		// then reverts the last changed screen; any other mode does nothing.
		switch (mode) {
			case 111:
				enableSwitchScreen(parentScreen);
				enableSwitchScreen(foldersSwitchScreenPreference);
				enableSwitchScreen(socioSwitchScreenPreference);
				enableSwitchScreen(couponSwitchScreenPreference);
				break;
			case 122:
				disableSwitchScreen(parentScreen);
				disableSwitchScreen(foldersSwitchScreenPreference);
				disableSwitchScreen(socioSwitchScreenPreference);
				disableSwitchScreen(couponSwitchScreenPreference);
				break;
			case 133:
				// same as 122, then the last modified screen is switched back
				disableSwitchScreen(parentScreen);
				disableSwitchScreen(foldersSwitchScreenPreference);
				disableSwitchScreen(socioSwitchScreenPreference);
				disableSwitchScreen(couponSwitchScreenPreference);
				// The stored listener is fetched before removeChangeListeners runs, and the revert
				// happens between removeChangeListeners and setupChangeListeners, so the revert
				// runs while those listeners are detached.
				loadLastModifiedListener();
				removeChangeListeners();
				restoreLastModifiedScreen();
				setupChangeListeners();
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("unchecked")
	private void loadLastModifiedListener() {
		// Reads the key of the last changed screen from the default preferences and keeps that
		// screen's change listener in lastModifiedListener, for attachChangeListeners to reuse.
		final String lastModifiedScreen = getDefaultSharedPreferences().getString(
				"push_settings_last_modified_screen", null);
		lastModifiedListener = findPreference(lastModifiedScreen).getOnPreferenceChangeListener();
	}

	/**
	 * Switches the last modified screen back to its previous state and refreshes the summaries.
	 */
	private void restoreLastModifiedScreen() {
		final String lastModifiedScreen = getDefaultSharedPreferences().getString(
				"push_settings_last_modified_screen", null);
		// A missing key, or a key with no matching preference, leaves every screen unchanged.
		if (lastModifiedScreen != null && findPreference(lastModifiedScreen) != null) {
			final Preference lastModifiedPref = findPreference(lastModifiedScreen);
			// Only the push screen and the three filtration screens are reverted; after each
			// revert, the summary group that screen belongs to is recomputed.
			if (lastModifiedScreen.equals("push")) {
				final SwitchScreenPreference parentPreference = (SwitchScreenPreference) lastModifiedPref;
				toggleSwitchScreen(parentPreference);
				updatePushSummary();
			} else if (lastModifiedScreen.equals("push_filtration_social_screen")) {
				final SwitchScreenPreference socialNetworkPreference = (SwitchScreenPreference) lastModifiedPref;
				toggleSwitchScreen(socialNetworkPreference);
				updateFiltrationSummaries();
			} else if (lastModifiedScreen.equals("push_filtration_coupon_screen")) {
				final SwitchScreenPreference couponPreference = (SwitchScreenPreference) lastModifiedPref;
				toggleSwitchScreen(couponPreference);
				updateFiltrationSummaries();
			} else if (lastModifiedScreen.equals("push_filtration_folder_screen")) {
				final SwitchScreenPreference folderPreference = (SwitchScreenPreference) lastModifiedPref;
				toggleSwitchScreen(folderPreference);
				updateFiltrationSummaries();
			}
		}
	}

	private void setupChangeListeners() {
		// restoreChangeListeners runs first, and then the three filtration screens all receive the
		// one saved listener; the push screen is not given it here.
		restoreChangeListeners();
		attachChangeListeners();
	}

	private void attachChangeListeners() {
		final Preference foldersPreference = findPreference("push_filtration_folder_screen");
		final Preference socialNetworkPreference = findPreference("push_filtration_social_screen");
		final Preference couponPreference = findPreference("push_filtration_coupon_screen");

		foldersPreference.setOnPreferenceChangeListener(lastModifiedListener);
		socialNetworkPreference.setOnPreferenceChangeListener(lastModifiedListener);
		couponPreference.setOnPreferenceChangeListener(lastModifiedListener);
	}

	private void toggleCheckBox(final CheckBoxPreference preference) {
		preference.setChecked(!preference.isChecked());
	}

	/**
	 * A null preference is ignored. The push screen flips its checked state directly, while every
	 * other key is cast to CustomSwitchScreenPreference and restored from its backup instead.
	 */
	private void toggleSwitchScreen(final SwitchScreenPreference preference) {
		if (preference != null) {
			CustomSwitchScreenPreference customPreference = null;
			if (!preference.getKey().equals("push")) {
				customPreference = (CustomSwitchScreenPreference) preference;
				customPreference.restoreFromBackup();
			} else {
				preference.setChecked(!preference.isChecked());
			}

			final Dialog dialog = preference.getDialog();
			// When the screen's dialog exists, its content visibility and switch widget are set
			// from the preference's new checked state, so the open dialog matches it.
			if (dialog != null) {
				if (customPreference != null) {
					customPreference.setContentVisible(customPreference.isChecked());
				}
				final View switchWidget = dialog.findViewById(R.id.switchWidget);
				if (switchWidget != null) {
					((Switch) switchWidget).setChecked(preference.isChecked());
				}
			}
		}
	}

}
