/*
 * Sets ConfirmDialog up for spam reports: the folder is Spam, and the empty text makes the message
 * resource show. Confirmation is always asked, and the dialog cannot be dismissed by back or by an
 * outside touch.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.FlurryEvent;

/**
 * Reports the given mails as spam (they go to Spam) once the user confirms.
 */
public class MarkSpamDialog extends ConfirmDialog {

    public static MarkSpamDialog newInstance(String... mailIds) {
        MarkSpamDialog dialog = new MarkSpamDialog();
        dialog.setArguments(createArguments("", MailBoxFolder.FOLDER_ID_SPAM, R.string.mark_spam_title, R.string.mark_spam_confirm, mailIds));
        return dialog;
    }

    public static MarkSpamDialog newInstance(FlurryEvent flurryEvent, String... mailIds) {
        MarkSpamDialog dialog = newInstance(mailIds);
        Bundle args = dialog.getArguments();
        // The event goes into the Bundle newInstance built, under the key ConfirmDialog reads
        // after sending.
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
