/*
 * Builds an AlertDialog whose title and optional message come from string resource ids in the
 * arguments, with a content view that subclasses may replace. Taps on OK and Cancel go to two
 * empty hooks, so a subclass reads the entered text and acts on it by overriding
 * onPositiveButtonClicked, and optionally onNegativeButtonClicked.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Asks for one line of text (the view with id text) under a title and an optional message, with
 * OK and Cancel.
 */
public class InputTextDialog extends DialogFragment {

    /**
     * Both values are resource ids. A message of 0 means no message, but title must name a real
     * string because getTitle resolves it unconditionally.
     */
    protected static Bundle createArguments(int title, int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        return args;
    }

    public CharSequence getTitle() {
        return getString(getArguments().getInt("title"));
    }

    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.input_text_dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity())
                .setTitle(getTitle())
                .setView(createContentView(LayoutInflater.from(getSupportActivity())))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeButtonClicked();
                    }
                });
        // Zero is the no-message marker, and getInt also returns 0 when the key is absent, so
        // arguments without a message can simply leave it out.
        int message = getArguments().getInt("message");
        if (message != 0) {
            builder.setMessage(message);
        }
        return builder.create();
    }

    protected void onPositiveButtonClicked() {
    }

    protected void onNegativeButtonClicked() {
    }
}
