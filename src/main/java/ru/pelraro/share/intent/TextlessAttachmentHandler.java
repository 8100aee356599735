/*
 * AttachmentHandler that also accepts streams sent with subject or text extras, because
 * skipsTextExtras returns true. It does not copy that text.
 */
package ru.pelraro.share.intent;

import android.content.Context;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class TextlessAttachmentHandler extends AttachmentHandler {

    protected TextlessAttachmentHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    @Override
    protected boolean skipsTextExtras() {
        return true;
    }

}
