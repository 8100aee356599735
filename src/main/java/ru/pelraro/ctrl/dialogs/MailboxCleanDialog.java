/*
 * Confirmation shown before a folder is emptied; confirming hides this dialog and shows a
 * CleanFolderDialog for the folder id it was built with. It cannot be cancelled and always asks
 * for confirmation.
 */
package ru.pelraro.ctrl.dialogs;

import com.my.mail.R;

public class MailboxCleanDialog extends ConfirmDialog {

	public static MailboxCleanDialog newInstance(long id) {
		MailboxCleanDialog mailboxCleanDialog = new MailboxCleanDialog();
		mailboxCleanDialog.setArguments(createArguments("", id,
                R.string.mailbox_clean_dialog_text_part_1, R.string.mailbox_clean_dialog_text_part_2));
		return mailboxCleanDialog;
	}

	@Override
	protected void startOperation() {
		hideDialog();
        // The progress dialog is shown on the same fragment manager right after this one is
        // hidden.
        CleanFolderDialog.newInstance(getArguments().getLong("folderId")).show(getFragmentManager());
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
