/*
 * Asks for a folder's password and passes it to FolderLoginProgressDialog for the server check.
 * onAttach takes the host interfaces and the access callback from the activity. The input masks
 * the typed characters and forces the keyboard open. The buttons choose between starting the
 * login, reporting denial for an empty entry, and cancelling with an optional retry.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.ctrl.dialogs.InputTextDialog;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderPasswordDialog extends InputTextDialog implements View.OnFocusChangeListener {

	public static FolderPasswordDialog newInstance(MailBoxFolder folder) {
		FolderPasswordDialog dialog = new FolderPasswordDialog();
		dialog.setArguments(createArguments(folder));
		return dialog;
	}

	protected static Bundle createArguments(MailBoxFolder folder) {
		Bundle args = InputTextDialog.createArguments(R.string.dlg_folder_password_title, 0);
		// The folder object itself is stored under the key "folderName".
		args.putSerializable("folderName", folder);
		return args;
	}

	private AccessibilityErrorDelegate accessErrorDelegate;
	private FolderAccessHost folderHost;
	private EditText passwordInput;
	private AccessCallBack accessCallBack;
	private MailBoxFolder folder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		accessErrorDelegate = (AccessibilityErrorDelegate) activity;
		folderHost = (FolderAccessHost) activity;
		accessCallBack = folderHost.getAccessCallBack();
		folder = (MailBoxFolder) getArguments().getSerializable("folderName");

		Log.d("PasswordDialog", "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When recreated from saved state, the dialog closes at once instead of showing again.
		if (savedInstanceState != null) {
			Log.d("PasswordDialog", "dimsiss after retaining state");
			dismissAllowingStateLoss();
		}
	}

	@Override
	public CharSequence getTitle() {
		// Relies on onAttach having set folder, since the title resource is formatted with the
		// folder's display name.
		return getString(getArguments().getInt("title"), folder.getName(getSupportActivity()));
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		View dialogContent = super.createContentView(inflater);
		passwordInput = (EditText) dialogContent.findViewById(R.id.text);
		// Combining the text class with the password variation makes the field mask what is typed.
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordInput.setOnFocusChangeListener(this);
		return dialogContent;
	}

	@Override
	public void onDestroyView() {
		// Removes this fragment as the focus listener before the view is torn down.
		passwordInput.setOnFocusChangeListener(null);
		super.onDestroyView();
	}

	@Override
	protected void onPositiveButtonClicked() {
		super.onPositiveButtonClicked();
		String password = passwordInput.getText().toString();
		// An empty entry never reaches the server: the host hears the step finished and the folder
		// goes straight to the denial path. A non-empty entry goes to the progress dialog, which
		// reports completion itself.
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getSupportActivity(), getString(R.string.mailbox_folder_need_input_password), Toast.LENGTH_LONG).show();
			folderHost.onFolderPasswordFinished();
			accessErrorDelegate.onFolderAccessDenied(folder, accessCallBack);
		} else {
			FolderLoginProgressDialog.newInstance(folder, password).show(getFragmentManager(), "FolderLoginProgress");
		}
	}

	@Override
	protected void onNegativeButtonClicked() {
		super.onNegativeButtonClicked();
		// A retry is requested when there is no access callback, or when onCancelled returns
		// false. In every case the host then hears that the step finished.
		if (accessCallBack != null) {
			if (!accessCallBack.onCancelled()) {
				folderHost.onFolderAccessRetry(folder);
			}
		} else {
			folderHost.onFolderAccessRetry(folder);
		}
		folderHost.onFolderPasswordFinished();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Gaining focus forces the soft keyboard visible for this dialog's window. A null dialog
		// or window is skipped.
		if (hasFocus) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				Window window = dialog.getWindow();
				if (window != null) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		}
	}

}
