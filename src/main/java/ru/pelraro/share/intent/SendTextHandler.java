/*
 * Copies text and subject into the builder for ACTION_SEND intents whose type is absent or
 * "text/html".
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class SendTextHandler extends BaseShareHandler {

    protected SendTextHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        // The type check is exact, so "text/plain" is declined here.
        return Intent.ACTION_SEND.equals(intent.getAction()) && (intent.getType() == null || intent.getType().equals("text/html"));
    }

    @Override
    void apply() {
        // Null text or subject leaves the builder's current body or subject in place.
        builder.setBody(getText(getIntent()));
        builder.setSubject(BaseShareHandler.getSubject(getIntent()));
    }

}
