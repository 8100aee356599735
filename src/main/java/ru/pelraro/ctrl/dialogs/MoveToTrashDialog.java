/*
 * Sets ConfirmDialog up to move mails to the Trash folder through its plain moveMail branch. The
 * empty text makes the confirm message come from resources, and the dialog always asks first and
 * ignores back and outside touches.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.FlurryEvent;

/**
 * Moves the given mails to Trash once the user confirms.
 */
public class MoveToTrashDialog extends ConfirmDialog {

    public static MoveToTrashDialog newInstance(String... mailIds) {
        MoveToTrashDialog dialog = new MoveToTrashDialog();
        dialog.setArguments(createArguments("", MailBoxFolder.FOLDER_ID_TRASH, R.string.move_to_trash_title, R.string.move_to_trash_confirm, mailIds));
        return dialog;
    }

    public static MoveToTrashDialog newInstance(FlurryEvent flurryEvent, String... mailIds) {
        MoveToTrashDialog dialog = newInstance(mailIds);
        Bundle args = dialog.getArguments();
        // The optional analytics event is added to the same arguments; ConfirmDialog sends it
        // after handing the move to the accessor.
        args.putSerializable("flurry", flurryEvent);
        return dialog;
    }

    @Override
    public boolean isCancelAllowed() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        return true;
    }
}
