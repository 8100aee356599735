/*
 * Asks whether address book sync should be on, with a checkbox pre-set from the current setting,
 * and applies the choice when OK is pressed. Applying the choice writes the "addressbook_sync"
 * preference and starts SystemContactsManagerService with an enable or a disable action. Static
 * helpers read and write a separate preference flag that records whether the dialog has been
 * shown; nothing in this class sets that flag itself.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ContextThemeWrapperPlus;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.syncadapter.SystemContactsManagerService;
import ru.pelraro.util.AlertDialogs;

public class AddressBookSyncDialog extends DialogFragment {

    /**
     * Default shared preferences key for the shown flag; when the key is absent the flag reads as
     * false.
     */
    private static final String SYNC_SHOWN_KEY = "sync_ab_dialog_has_been_showed";

    /**
     * Held so that startOperation can read the user's choice after the view has been built.
     */
    private CheckBox syncCheckBox;

    public AddressBookSyncDialog() {
        // allow cancel by pressing 'back' softkey
        this.setCancelable(true);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getSupportActivity();
        Context themedContext = AlertDialogs.getThemedContext(activity);
        // The themed context must be a ContextThemeWrapperPlus, since its theme resource is passed
        // to the builder; any other type throws ClassCastException.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ((ContextThemeWrapperPlus) themedContext).getThemeResource());

        View contentView = LayoutInflater.inflate(themedContext, R.layout.mail_app_addressbook_sync_dialog, null);
        syncCheckBox = (CheckBox) contentView.findViewById(R.id.enable_sync_addressbook);
        // The initial state mirrors the stored setting, so pressing OK without touching the
        // checkbox re-applies the same value.
        syncCheckBox.setChecked(BaseSettingsActivity.isAddressBookSyncEnabled(getActivity()));
        builder.setView(contentView);
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The setting is applied before dismiss, while the fragment is still attached and
                // getActivity still returns the activity.
                startOperation();
                dismiss();
            }
        });
        return builder.create();
    }

    private CharSequence getTitle() {
        return getString(R.string.dialog_addressook_sync_title);
    }

    private CharSequence getMessage() {
        return getString(R.string.dialog_addressook_sync_text);
    }

    protected void startOperation() {
        boolean isSyncEnabled = syncCheckBox.isChecked();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit writes synchronously, so the preference already holds the new value when the
        // service starts.
        prefs.edit().putBoolean("addressbook_sync", isSyncEnabled).commit();
        // Checked maps to "enable_merge_local_contacts" and unchecked to
        // "disable_merge_local_contacts"; the service receives only the action string.
        String action = isSyncEnabled ? "enable_merge_local_contacts" : "disable_merge_local_contacts";
        Intent enableAddressbookSyncIntent = new Intent(getActivity(), SystemContactsManagerService.class).setAction(action);
        getSupportActivity().startService(enableAddressbookSyncIntent);
    }

    public static boolean isAddressBookSyncShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(SYNC_SHOWN_KEY, false);
    }

    public static void setAddressBookSyncShown(Context context, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(SYNC_SHOWN_KEY, value).commit();
    }
}
