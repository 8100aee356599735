/*
 * Base for progress dialogs that start a background command and close themselves when it
 * completes, surviving activity recreation. onAttach picks up the data manager from the
 * application and the accessor from the activity. onCreateDialog either starts the operation
 * through the subclass's startOperation or, after recreation, re-attaches the saved
 * OnCompleteDialog listener. The listener holds the dialog only weakly and records completion in a
 * flag. On attach it replays a completion that arrived while no dialog was attached, so a command
 * that finishes during a rotation still dismisses the new dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class BaseCommandCompleteDialog extends DialogFragment {

	private static final String LISTENER_KEY = "complete_listener";

	protected static final String MESSAGE_KEY = "message";
	protected static final String CANCELABLE_KEY = "cancelable";

    private static final String TITLE_KEY = "title";

    private SimpleAccessor accessor;

    private CommonDataManager dataManager;

    private OnCompleteDialog completeListener;

	protected static Bundle createArguments(int title, int message) {
		Bundle bundle = new Bundle();
		bundle.putInt(TITLE_KEY, title);
		bundle.putInt(MESSAGE_KEY, message);
		return bundle;
	}

    protected SimpleAccessor getAccessor() {
        return accessor;
    }

    protected void setAccessor(SimpleAccessor accessor) {
        this.accessor = accessor;
    }

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    protected void setDataManager(CommonDataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Requires the application to be a MailApplication and the activity to be a
        // BaseMailActivity; any other type throws ClassCastException.
        dataManager = ((MailApplication) activity.getApplication()).getDataManager();
        accessor = ((BaseMailActivity) activity).getAccessor();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			completeListener = (OnCompleteDialog) savedInstanceState
					.getSerializable(LISTENER_KEY);
			// The saved listener is null when the dialog was saved before startOperation set one;
			// the operation is then started here.
			if (completeListener != null) {
				completeListener.attach(this);
			} else {
				startOperation();
			}
		} else {
			startOperation();
		}
		ProgressDialog dialog = new ProgressDialog(getSupportActivity());
		dialog.setMessage(getString(getArguments().getInt(MESSAGE_KEY)));
		// createArguments never puts CANCELABLE_KEY, so the dialog is not cancelable unless a
		// subclass adds that flag.
		setCancelable(getArguments().getBoolean(CANCELABLE_KEY, false));
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The listener is stored with the state so that a recreated dialog can rejoin the running
		// command instead of starting it again.
		outState.putSerializable(LISTENER_KEY, completeListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Detaching clears the weak reference, so a completion that arrives while detached only
		// sets the completed flag.
		if (completeListener != null) {
			completeListener.detach();
			completeListener = null;
		}
	}

	protected abstract void startOperation();

    protected OnCompleteDialog getCompleteListener() {
        return completeListener;
    }

    protected void setCompleteListener(OnCompleteDialog completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * Callback handed to the command layer. completed is the only field written when it is
     * serialized, because result and dialogRef are transient.
     */
    public static class OnCompleteDialog implements Serializable, CommandCallbacks.CommandCompleteListener {

		private static final long serialVersionUID = 2177291773415426935L;

		private transient Command result;

        private transient WeakReference< ? extends BaseCommandCompleteDialog> dialogRef;

		private boolean completed;

        public OnCompleteDialog(BaseCommandCompleteDialog dialog) {
            dialogRef = new WeakReference< BaseCommandCompleteDialog>(dialog);
        }

		@Override
		public void onCommandComplete(Command command) {
			completed = true;
			result = command;
			// The dialog may already be gone; in that case the completion is only recorded for a
			// later attach.
			BaseCommandCompleteDialog dialog = dialogRef.get();
			if (dialog != null) {
                dismissAndNotify(dialog);
				// Clearing the reference afterwards makes a second onCommandComplete call a no-op
				// for this dialog.
				dialogRef.clear();
			}
		}

        private void dismissAndNotify(BaseCommandCompleteDialog dialog) {
            dialog.dismissAllowingStateLoss();
            // Hook for subclasses, which does nothing by default; from here it is always called
            // with RESULT_OK.
            onCompleted(dialog, Activity.RESULT_OK);
        }

        protected void onCompleted(BaseCommandCompleteDialog dialog, int resultCode) {
        }

		/**
		 * Example: the command finishes while detached, so completed becomes true; the recreated
		 * dialog then calls attach, which calls onCommandComplete again and dismisses it.
		 */
		void attach(BaseCommandCompleteDialog dialog) {
			setDialog(dialog);
            if (dialog != null) {
                if (completed) {
                    onCommandComplete(result);
                }
            }
		}

		void detach() {
            dialogRef.clear();
		}

		public void setDialog(BaseCommandCompleteDialog dialog) {
            // Builds a new reference instead of reusing the old one, because the transient
            // dialogRef is null after deserialization.
            this.dialogRef = new WeakReference< BaseCommandCompleteDialog>(dialog);
		}

		public Command getResult() {
			return result;
		}

		public void setResult(Command result) {
			this.result = result;
		}
	}
}
