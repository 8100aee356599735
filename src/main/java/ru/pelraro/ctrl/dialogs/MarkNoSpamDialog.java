/*
 * Confirmation shown before messages are marked as not spam; the message ids live in the
 * arguments, and onConfirm passes them to send. It cannot be cancelled and always asks for
 * confirmation. The second factory also stores an analytics event under "flurry".
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.util.FlurryEvent;

public class MarkNoSpamDialog extends ConfirmDialog {

    public static final String MARK_NO_SPAM_TAG = "MarkNoSpam";

    public static MarkNoSpamDialog newInstance(String... mailIds) {
        MarkNoSpamDialog markNoSpamDialog = new MarkNoSpamDialog();
        markNoSpamDialog.setArguments(createArguments("", 0, R.string.mapp_mark_no_spam_dialog_title,
                R.string.mapp_mark_no_spam_confirm, mailIds));
        return markNoSpamDialog;
    }

    public static MarkNoSpamDialog newInstance(FlurryEvent flurryEvent, String... mailIds) {
        MarkNoSpamDialog deleteDialog = newInstance(mailIds);
        Bundle args = deleteDialog.getArguments();
        // A null event is stored as is.
        args.putSerializable("flurry", flurryEvent);
        deleteDialog.setArguments(args);
        return deleteDialog;
    }

    @Override
    public boolean isCancelAllowed() {
        return false;
    }

    @Override
    boolean isConfirmationRequired() {
        return true;
    }

    @Override
    protected void onConfirm() {
        // The ids come back from the "mailIds" key the arguments were built with.
        send(getArguments().getStringArray("mailIds"));
    }

}
