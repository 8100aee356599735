/*
 * Progress dialog that empties one folder, whose id travels in the arguments. startOperation asks
 * the accessor to run an action that installs a fresh OnCompleteDialog and passes it to the data
 * manager's cleanFolder. Through that listener the base class dismisses the dialog when the
 * command finishes.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;

public class CleanFolderDialog extends BaseCommandCompleteDialog {

	static final String FOLDER_KEY = "folder";

	public static BaseCommandCompleteDialog newInstance(long id) {
		BaseCommandCompleteDialog dialog = new CleanFolderDialog();
		// Title 0, with the cleaning progress text as the message.
		dialog.setArguments(createArguments(0, R.string.cleaning_progress, id));
		return dialog;
	}

	protected static Bundle createArguments(int title, int message, long folderId) {
		Bundle bundle = createArguments(title, message);
		bundle.putLong(FOLDER_KEY, folderId);
		return bundle;
	}

	@Override
	protected void startOperation() {
		final AccessibilityAction action = new AccessibilityAction() {

			@Override
			public void access(AccessCallBackHolder holder) throws AccessibilityException {
				// The listener is created inside the action, so it exists only once access
				// actually runs.
				setCompleteListener(new OnCompleteDialog(CleanFolderDialog.this));

				getDataManager().cleanFolder(holder, getArguments().getLong(FOLDER_KEY), getCompleteListener());
			}
		};

		// Each callback outcome dismisses with dismissAllowingStateLoss, which does not fail when
		// state has already been saved.
		getAccessor().access(action, new AccessCallBack() {
			@Override
			public boolean onCancelled() {
				dismissAllowingStateLoss();
				return true;
			}

			@Override
			public void onAccessed() {
				// After access is granted, the same action is requested again with this same
				// callback.
				getAccessor().access(action, this);
				dismissAllowingStateLoss();
			}

			@Override
			public void onAccessDenied() {
				dismissAllowingStateLoss();
			}
		});
	}
}
