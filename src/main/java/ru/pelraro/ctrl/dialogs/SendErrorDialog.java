package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Shows the error text the server gave for a send or a draft save; the compose screen stays open.
 */
public class SendErrorDialog extends DialogFragment {
    private static final String ERROR_KEY = "error";

    public static SendErrorDialog newInstance(String error) {
        SendErrorDialog dialog = new SendErrorDialog();
        Bundle args = new Bundle();
        args.putString(ERROR_KEY, error);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The server's text is shown as it is; OK only closes the dialog, with no callback.
        return new AlertDialog.Builder(getSupportActivity())
                .setTitle(R.string.app_name)
                .setMessage(getArguments().getString(ERROR_KEY))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
