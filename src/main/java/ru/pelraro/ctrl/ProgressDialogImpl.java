package ru.pelraro.ctrl;

import android.content.Context;

import ru.pelraro.ctrl.dialogs.MailProgressDialog;

/**
 * The progress dialog the compose screen shows while a mail is sent.
 */
public class ProgressDialogImpl extends MailProgressDialog {

    /**
     * Adds nothing to MailProgressDialog; the type only names its use.
     */
    public ProgressDialogImpl(Context context) {
        super(context);
    }
}
