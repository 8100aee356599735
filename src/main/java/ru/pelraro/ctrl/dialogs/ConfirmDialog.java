package ru.pelraro.ctrl.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.FlurryEvent;

/**
 * Asks the user to confirm an operation, then runs it. By default the operation moves the given
 * mails to the dialog's folder (to Spam as a spam report, to the inbox as "not spam"), sends the
 * analytics event passed under "flurry" and reports RESULT_OK to the target fragment.
 */
public abstract class ConfirmDialog extends BaseCommandCompleteDialog {

    private static final String TEXT_KEY = "text";
    private static final String FOLDER_KEY = "folderId";
    /**
     * send puts the mail ids into the result Intent under this same key, so a target fragment
     * reads them back by this name.
     */
    private static final String MAIL_IDS_KEY = "mailIds";

    /**
     * @param text shown instead of the message resource when not empty
     */
    protected static Bundle createArguments(String text, long folderId, int title, int message, String... mailIds) {
        // Title and message go in through the base builder; the keys below are added to the same
        // Bundle, which subclass factories extend with "flurry".
        Bundle bundle = createArguments(title, message);
        bundle.putString(TEXT_KEY, text);
        bundle.putLong(FOLDER_KEY, folderId);
        bundle.putStringArray(MAIL_IDS_KEY, mailIds);
        return bundle;
    }

    public abstract boolean isCancelAllowed();

    /**
     * False means the operation runs at once and no window is ever shown.
     */
    abstract boolean isConfirmationRequired();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass here returns false, so back and outside taps don't close the dialog; only
        // its buttons do.
        setCancelable(isCancelAllowed());
        if (!isConfirmationRequired()) {
            setShowsDialog(false);
            // A saved state means the fragment is being recreated after the operation already ran,
            // so running it again would repeat the move.
            if (savedInstanceState == null) {
                onConfirm();
            }
            // This can run after the host saved its state; the state-loss variant doesn't throw
            // there.
            hideDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getSupportActivity())
                .setTitle(getArguments().getInt("title"))
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    protected String getMessage() {
        String text = getArguments().getString(TEXT_KEY);
        // A null or empty text falls back to the message resource.
        return text == null || text.length() == 0 ? getString(getArguments().getInt(MESSAGE_KEY)) : text;
    }

    protected void onConfirm() {
        startOperation();
    }

    @Override
    protected void startOperation() {
        send(getArguments().getStringArray(MAIL_IDS_KEY));
    }

    protected void send(final String... mailIds) {
        final long folderId = getArguments().getLong(FOLDER_KEY);
        getAccessor().access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // Spam (950) and back to the inbox (0) are the two spam directions: a report and
                // a "not spam" move rather than plain moves.
                if (folderId == MailBoxFolder.FOLDER_ID_SPAM) {
                    getDataManager().markAsSpam(holder, mailIds);
                } else if (folderId == 0L) {
                    getDataManager().markNoSpam(holder, mailIds);
                } else {
                    getDataManager().moveMail(holder, folderId, mailIds);
                }
            }
        });
        // Sent once per send, after the mail operation is handed to the accessor; dialogs created
        // without an event skip analytics.
        FlurryEvent event = (FlurryEvent) getArguments().getSerializable("flurry");
        if (event != null) {
            event.send();
        }
        // With no target fragment the result is dropped. The callback is called directly, not
        // routed through the activity.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra(MAIL_IDS_KEY, mailIds));
        }
    }

    protected void hideDialog() {
        dismissAllowingStateLoss();
    }
}
