/*
 * Variant of StringActionDialog that reports the chosen position to the host activity instead of
 * to a target fragment. onAttach casts the activity to OnActionSelectedListener, so the host must
 * implement it, and onDetach drops that reference again.
 */
package ru.pelraro.ctrl.dialogs;

import org.holoeverywhere.app.Activity;

public class ActionSelectDialog extends StringActionDialog {

    private ActionSelectDialog.OnActionSelectedListener actionListener;

    public static StringActionDialog newInstanceForActivity(int title, String[] actions) {
        StringActionDialog dialog = new ActionSelectDialog();
        dialog.setArguments(createArguments(title, actions));

        return dialog;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener.
        actionListener = (ActionSelectDialog.OnActionSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        actionListener = null;
        super.onDetach();
    }

    @Override
    protected void notifyTarget(int which) {
        // Replaces the target-fragment result entirely; a cancel still goes through the inherited
        // onCancel.
        actionListener.onActionSelected(which);
    }

    public interface OnActionSelectedListener {

        public void onActionSelected(int which);
    }
}
