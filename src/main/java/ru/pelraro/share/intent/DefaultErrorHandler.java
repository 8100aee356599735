/*
 * Fallback the processor runs only when no other handler accepted the intent. It accepts any
 * intent carrying extras or data and shows a short error toast, leaving the builder unchanged.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class DefaultErrorHandler extends BaseShareHandler {

    protected DefaultErrorHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        // An intent with neither extras nor data is declined here, so no toast is shown and no
        // analytics event is sent.
        return intent.getExtras() != null || intent.getData() != null;
    }

    @Override
    void apply() {
        Toast.makeText(context, R.string.share_def_error_msg, Toast.LENGTH_SHORT).show();
    }

}
