/*
 * Accepts two shapes of intent. With type "png/image", a text extra and no stream, it copies the
 * subject and text into the builder. With both subject and text extras, it defers to
 * AttachmentHandler, which accepts text-bearing intents here because skipsTextExtras returns true.
 * The stream then becomes an attachment.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class ImageTextHandler extends AttachmentHandler {

    private CharSequence subject;
    private CharSequence text;
    /**
     * Chosen in canHandle and read in apply; true sends apply down the attachment path.
     */
    private boolean delegate;

    protected ImageTextHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        boolean canHandle = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The type is compared literally, so a type such as "image/png" does not match and the
            // check moves to the second branch.
            if (("png/image".equals(intent.getType())) && !extras.containsKey(Intent.EXTRA_STREAM)
                    && extras.containsKey(Intent.EXTRA_TEXT)) {
                delegate = false;
                subject = getSubject(intent);
                text = getText(intent);
                canHandle = true;
            } else if (extras.containsKey(Intent.EXTRA_SUBJECT) && extras.containsKey(Intent.EXTRA_TEXT)) {
                subject = getSubject(intent);
                text = getText(intent);
                delegate = true;
                // Still needs ACTION_SEND or ACTION_SEND_MULTIPLE with EXTRA_STREAM, as checked by
                // the parent.
                canHandle = super.canHandle(intent);
            }
        }

        return canHandle;
    }

    @Override
    protected boolean skipsTextExtras() {
        return true;
    }

    @Override
    void apply() {
        if (delegate) {
            super.apply();
        } else {
            builder.setBody(text);
            builder.setSubject(subject);
            // Records success even though no attachment was added.
            setAttached(true);
        }
    }
}
