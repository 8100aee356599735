package ru.pelraro.ctrl;

import android.content.Context;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.MailProgressDialog;

/**
 * Spinner dialog shown while signing in; the caller puts its text in the message view.
 */
public class AuthProgressDialog extends MailProgressDialog {

    public AuthProgressDialog(Context context) {
        super(context);
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
    }

    public TextView getMessageView() {
        return (TextView) findViewById(R.id.message);
    }
}
