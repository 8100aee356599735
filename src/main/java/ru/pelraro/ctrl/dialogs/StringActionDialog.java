/*
 * Shows a titled list of strings in an alert dialog and returns the tapped position to the target
 * fragment. The factory stores the title resource and the string array in the arguments, and
 * onCreateDialog builds a plain ArrayAdapter from them. A tap notifies the target with RESULT_OK
 * before dismissing, while cancelling sends RESULT_CANCELED with null data. Subclasses can
 * redirect the result by overriding notifyTarget.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ArrayAdapter;

public class StringActionDialog extends DialogFragment {

    /**
     * Holds the zero-based position of the tapped string.
     */
    public static final String EXTRA_ITEM_CLICK_POSITION = "extra_item_click_position";

    protected static final String ACTIONS_KEY = "actions";

    private static final String TITLE_KEY = "title";

    public static StringActionDialog newInstance(int title, String[] actions) {
        StringActionDialog dialog = new StringActionDialog();
        dialog.setArguments(createArguments(title, actions));

        return dialog;
    }

    protected static Bundle createArguments(int title, String[] actions) {
        Bundle args = new Bundle();
        args.putStringArray(ACTIONS_KEY, actions);
        args.putInt(TITLE_KEY, title);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(getArguments().getInt(TITLE_KEY)).setAdapter(createAdapter(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemClicked(which);
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel reaches the target only if one was set, and the Intent sent with it is null.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    private void onItemClicked(int which) {
        notifyTarget(which);
        dismiss();
    }

    protected void notifyTarget(int which) {
        // No result is sent when there is no target or when the fragment is embedded rather than
        // shown as a dialog.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent data = new Intent();
            // Example: with actions {"Reply", "Forward"}, tapping Forward sends 1.
            data.putExtra(EXTRA_ITEM_CLICK_POSITION, which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    protected ListAdapter createAdapter() {
        return new ArrayAdapter<String>(getActivity(), getLayoutResId(),
                getArguments().getStringArray(ACTIONS_KEY));
    }

    protected static int getLayoutResId() {
        return R.layout.select_dialog_item_holo;
    }
}
