/*
 * Shows a titled list of ActionItem objects in an alert dialog and reports the chosen item back to
 * the fragment set as target. A factory packs the title resource and the item array into the
 * fragment arguments, and onCreateDialog later reads them back to build the adapter and the list.
 * A tap goes through onItemClicked, which first hands the item to the target through
 * onActivityResult with RESULT_OK and then dismisses; cancelling reports RESULT_CANCELED with no
 * data. Subclasses can change what is sent by overriding notifyTarget, or change the rows by
 * overriding createAdapter.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ArrayAdapter;

public class ActionListDialog extends DialogFragment {

    /**
     * Extra under which notifyTarget puts the clicked ActionItem in the result Intent.
     */
    public static final String EXTRA_ITEM_CLICK_ACTION = "extra_item_click_action";

    /**
     * Key that createAdapter reads the items from; it holds the same string as ACTIONS_ARG, and
     * that is what lets the array written by createArguments be found again, so the two must stay
     * equal.
     */
    protected static final String ACTIONS_KEY = "actions";
    protected static final String ACTIONS_ARG = "actions";

    private static final String TITLE_KEY = "title";

    /**
     * Kept as a field because the click listener resolves the tapped position back to an item
     * through it.
     */
    private ArrayAdapter<ActionItem> adapter;


    public static ActionListDialog newInstance(int title, ActionItem... actions) {
        ActionListDialog dialog = new ActionListDialog();
        dialog.setArguments(createArguments(title, actions));

        return dialog;
    }

    /**
     * Items are stored with putSerializable, so each one should be Serializable for the arguments
     * to survive being saved.
     */
    protected static Bundle createArguments(int title, ActionItem[] actions) {
        Bundle args = new Bundle();
        args.putSerializable(ACTIONS_ARG, actions);
        args.putInt(TITLE_KEY, title);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter is rebuilt from the arguments every time the dialog is created, including
        // after recreation.
        adapter = createAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(getArguments().getInt(TITLE_KEY)).setAdapter(adapter,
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
        // Cancel is reported only when a target fragment was set, and the result Intent is null,
        // so targets must not read extras on RESULT_CANCELED.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    private void onItemClicked(int which) {
        notifyTarget(which);
        dismiss();
    }

    protected void notifyTarget(int which) {
        // Nothing is sent when no target is set or when the fragment is embedded rather than shown
        // as a dialog.
        if (getTargetFragment() != null && getShowsDialog()) {
            Intent data = new Intent();
            // The cast requires the item implementation to be Serializable; a non-serializable
            // ActionItem fails here with ClassCastException.
            data.putExtra(EXTRA_ITEM_CLICK_ACTION, (Serializable) adapter.getItem(which));
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    protected ArrayAdapter<ActionItem> createAdapter() {
        return new ActionArrayAdapter(getActivity(), getLayoutResId(),
                (ActionItem[]) getArguments().getSerializable(ACTIONS_KEY));
    }

    protected static int getLayoutResId() {
        return R.layout.select_dialog_item_holo;
    }


    public interface ActionItem {
        String getLabel(Context context);

        String getTag(Context context);
    }

    /**
     * Adapter that renders each row from the item's getLabel, using the Context it was built with,
     * rather than from toString.
     */
    private static class ActionArrayAdapter extends ArrayAdapter<ActionItem> {

        private final Context context;

        public ActionArrayAdapter(Context context, int texViewResourceId, ActionItem[] dialogActions) {
            super(context, texViewResourceId, dialogActions);
            this.context = context;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // Reuses the recycled row when one is given and only inflates a new one otherwise.
            if (cv == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = inflater.inflate(R.layout.select_dialog_item_holo, null);
            }

            ActionItem item = getItem(position);
            if (item != null) {
                TextView textView = (TextView) cv.findViewById(android.R.id.text1);
                if (textView != null) {
                    // The label is resolved through the item, for example an enum constant looking
                    // up its string resource.
                    textView.setText(item.getLabel(context));
                }
            }
            // Items whose getTag returns null leave the row's tag untouched.
            if (item.getTag(context) != null) {
                cv.setTag(item.getTag(context));
            }
            return cv;
        }
    }
}
