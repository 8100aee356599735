/*
 * Sets ConfirmDialog up for removal from Trash. Folder id -1 matches neither the Spam case nor the
 * inbox case, so it goes through moveMail. The empty text shows the message resource, and the
 * dialog always asks first and cannot be cancelled.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

/**
 * Deletes mails that are already in Trash for good (folder -1) once the user confirms.
 */
public class MoveFromTrashDialog extends ConfirmDialog {

    public static MoveFromTrashDialog newInstance(String... mailIds) {
        MoveFromTrashDialog dialog = new MoveFromTrashDialog();
        dialog.setArguments(createArguments("", -1L, R.string.move_from_trash_title, R.string.move_from_trash_confirm, mailIds));
        return dialog;
    }

    public static MoveFromTrashDialog newInstance(FlurryEvent flurryEvent, String... mailIds) {
        MoveFromTrashDialog dialog = newInstance(mailIds);
        Bundle args = dialog.getArguments();
        // The event is stored in the arguments under the key ConfirmDialog reads after the move.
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
