/*
 * Shows progress while a folder password is checked against the server, then routes the outcome to
 * the hosting activity. The folder and password travel in the fragment arguments. onAttach takes
 * the host interfaces and the access callback from the activity. startOperation submits the
 * request. OnFolderLoginComplete then reports that the password step has finished, and either
 * grants access, reports denial or asks for a retry.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

import ru.pelraro.ctrl.dialogs.BaseCommandCompleteDialog;
import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.cmd.ProfileLoaderCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderLoginProgressDialog extends BaseCommandCompleteDialog {

	public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String password) {
		FolderLoginProgressDialog dialog = new FolderLoginProgressDialog();
		dialog.setArguments(createArguments(folder, password));
		return dialog;
	}

	/**
	 * Adds the folder under "folder" and the password under "folderPassword" to the base progress
	 * arguments; getFolder and getFolderPassword read them back.
	 */
	protected static Bundle createArguments(MailBoxFolder folder, String password) {
		Bundle args = BaseCommandCompleteDialog.createArguments(0, R.string.operation_is_in_progress);
		args.putSerializable("folder", folder);
		args.putString("folderPassword", password);
		return args;
	}

	private AccessibilityErrorDelegate errorDelegate;
	private FolderAccessHost folderHost;
	private AccessCallBack accessCallBack;
	private MailBoxFolder folder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement both AccessibilityErrorDelegate and
		// FolderAccessHost, or these casts throw ClassCastException.
		errorDelegate = (AccessibilityErrorDelegate) activity;
		folderHost = (FolderAccessHost) activity;
		accessCallBack = folderHost.getAccessCallBack();
		folder = (MailBoxFolder)getArguments().getSerializable("folder");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When recreated from saved state, the dialog closes at once instead of showing again.
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	protected void startOperation() {
		// The login is an AuthResult of the folder id and password inside a ProfileLoaderCommand.
		// It is wrapped as an authorized request whose completion goes to the listener set here.
		setCompleteListener(new OnFolderLoginComplete(this));
		MailboxContext mailboxContext = getDataManager().getMailboxContext();
		Activity activity = getSupportActivity();
		getDataManager().submitRequest(AuthorizedServerRequest.createRequest(activity, null, mailboxContext, new ProfileLoaderCommand(activity, null, mailboxContext,
				new AuthResult(getFolder().getId(), getFolderPassword()))), 1, getCompleteListener());
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	protected static class OnFolderLoginComplete extends OnCompleteDialog {

		private static final long serialVersionUID = -5402401040533020258L;

		public OnFolderLoginComplete(BaseCommandCompleteDialog dialog) {
			super(dialog);
		}

		@Override
		protected void onCompleted(BaseCommandCompleteDialog dialog, int returnCode) {
			// The host is told the password step finished before any outcome branch, so it hears
			// this on success, failure and cancel alike.
			super.onCompleted(dialog, returnCode);
			FolderLoginProgressDialog typedDialog = (FolderLoginProgressDialog) dialog;
			typedDialog.folderHost.onFolderPasswordFinished();
			if (!getResult().isCancelled()) {
				ServerRequest.Status status = ((AuthorizedServerRequest) getResult()).getStatus();
				// Both failure statuses show a toast and hand the folder to the error delegate;
				// only the message differs, an invalid password versus a general error.
				if (status == ServerRequest.Status.OK) {
					if (typedDialog.accessCallBack != null) {
						typedDialog.accessCallBack.onAccessed();
					}
				} else if (status == ServerRequest.Status.FOLDER_ACCESS_DENIED) {
					Toast.makeText(typedDialog.getActivity(), R.string.folder_login_invalid_password, Toast.LENGTH_SHORT).show();
					typedDialog.errorDelegate.onFolderAccessDenied(typedDialog.folder, typedDialog.accessCallBack);
				} else {
					Toast.makeText(typedDialog.getActivity(), R.string.folder_login_error, Toast.LENGTH_SHORT).show();
					typedDialog.errorDelegate.onFolderAccessDenied(typedDialog.folder, typedDialog.accessCallBack);
				}
			} else {
				// On cancel with no access callback, nothing more happens; otherwise a retry is
				// requested only when onCancelled returns false.
				if (typedDialog.accessCallBack != null) {
					if (!typedDialog.accessCallBack.onCancelled()) {
						typedDialog.folderHost.onFolderAccessRetry(typedDialog.folder);
					}
				}
			}
		}

	}

	/**
	 * Reads the argument directly rather than the field that onAttach fills.
	 */
	public MailBoxFolder getFolder() {
		return (MailBoxFolder)getArguments().getSerializable("folder");
	}

	public String getFolderPassword() {
		return getArguments().getString("folderPassword");
	}
}
