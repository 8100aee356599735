/*
 * Action list for one attachment, offering save, save as or open. The factory puts the attachment
 * on every action and passes the actions to ActionListDialog, whose target receives the chosen
 * AttachActions constant and can read the attachment from it.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.mailbox.attachments.Attach;

public class OpenAttachDialog extends ActionListDialog {

    public static final String TAG = "OpenAttachDialog";

    /**
     * Enum constants exist once per process, so each call sets the attachment on the same three
     * objects and the latest call wins for all of them.
     */
    private static AttachActions[] createActions(Attach attach) {
        AttachActions[] values = AttachActions.values();
        for (AttachActions action : values) {
            action.setAttach(attach);
        }
        return values;
    }

    public static ActionListDialog newInstance(Attach attach) {
        OpenAttachDialog dialog = new OpenAttachDialog();
        dialog.setArguments(createArguments(R.string.select_action, createActions(attach)));
        return dialog;
    }

    public enum AttachActions implements ActionItem {

        SAVE_ATTACH(R.string.save),
        SAVE_AS_ATTACH(R.string.save_as),
        OPEN_ATTACH(R.string.open);

        private int labelResId;
        /**
         * Mutable state on an enum constant, set by createActions.
         */
        private Attach attach;

        private AttachActions(int labelResId) {
            this.labelResId = labelResId;
        }

        @Override
        public String getLabel(Context context) {
            return context.getResources().getString(labelResId);
        }

        @Override
        public String getTag(Context context) {
            // A null tag means the adapter sets no tag on the row.
            return null;
        }

        public Attach getAttach() {
            return attach;
        }

        public void setAttach(Attach attach) {
            this.attach = attach;
        }
    }
}
