/*
 * Accepts any intent whose extras contain text, title, subject or email addresses, whatever its
 * action or type. It copies body, subject and recipients into the builder.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class TextExtrasHandler extends BaseShareHandler {

    protected TextExtrasHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    private boolean hasTextExtras(Bundle extras, String intentType) {
        return extras != null
                && (extras.containsKey(Intent.EXTRA_TEXT) || extras.containsKey(Intent.EXTRA_TITLE)
                        || extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_EMAIL));
    }

    @Override
    boolean canHandle(Intent intent) {
        // First in the factory's list, so handlers after it that also accept the intent may
        // overwrite what it sets.
        return hasTextExtras(intent.getExtras(), intent.getType());
    }

    @Override
    void apply() {
        builder.setBody(BaseShareHandler.getText(getIntent()));
        builder.setSubject(BaseShareHandler.getSubject(getIntent()));
        // When EXTRA_EMAIL is absent this stores null, replacing any earlier recipients.
        builder.setRecipients(BaseShareHandler.getRecipients(getIntent()));
    }

}
