/*
 * Keeps a start counter and a rated flag in the default shared preferences. Each fresh onCreate
 * increases the counter; when the prompt is not due, the fragment turns off dialog display and
 * dismisses itself, so the host can add it on every start. The rate button sets the flag, which
 * ends all later prompts, and opens the store listing.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Asks the user to rate the app in the store: on every tenth start of the main screen, until the
 * user has gone to the store once.
 */
public class RateTheAppDialog extends DialogFragment {

    private static final String PREF_STARTS = "rate_the_app_starts";
    private static final String PREF_RATED = "rate_the_app_rated";
    private static final int STARTS_BETWEEN = 10;

    public static RateTheAppDialog newInstance() {
        return new RateTheAppDialog();
    }

    /** Counts the start; when the dialog is not due, the fragment goes away unseen. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counting only when savedInstanceState is null stops a rotation or a restore from
        // counting the same start twice, or from hiding a dialog that is already on screen.
        if (savedInstanceState == null && !countStart()) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    private boolean countStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int starts = prefs.getInt(PREF_STARTS, 0) + 1;
        prefs.edit().putInt(PREF_STARTS, starts).commit();
        // With STARTS_BETWEEN at 10, starts 10, 20 and 30 return true and all others return false.
        // The counter keeps rising after rating, but the flag blocks the prompt.
        return !prefs.getBoolean(PREF_RATED, false) && starts % STARTS_BETWEEN == 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getSupportActivity())
                .setTitle(R.string.rate_the_app_title)
                .setMessage(R.string.rate_the_app_message)
                .setPositiveButton(R.string.rate_the_app_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                })
                .setNegativeButton(R.string.rate_the_app_later, null)
                .create();
    }

    private void openStore() {
        // The flag is saved before the launch, so the app counts as rated even if no store page
        // opens.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_RATED, true).commit();
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
