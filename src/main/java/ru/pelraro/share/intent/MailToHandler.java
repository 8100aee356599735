/*
 * Collects recipient addresses from SEND, SENDTO and VIEW intents and puts them in the shared
 * builder. canHandle both decides and reads the recipients into a field, and apply only copies
 * that field, so the two must run on the same intent in that order. Addresses come from
 * EXTRA_EMAIL first, otherwise from the part of the data URI before any query string.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class MailToHandler extends BaseShareHandler {

    private String[] recipients;

    protected MailToHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    /**
     * Extras with EXTRA_EMAIL give that array. Extras without it fall back to the data URI, or
     * null when there is none. No extras gives the URI's address, or an empty array when there is
     * no data either.
     */
    private String[] readRecipients(Intent intent) {
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        String[] result;
        if (extras != null) {
            result = recipientsFromExtras(extras);
            if (result == null) {
                if (data != null) {
                    result = recipientsFromUri(data);
                }
            }
        } else {
            if (data != null) {
                result = recipientsFromUri(data);
            } else {
                result = new String[0];
            }
        }
        return result;
    }

    private String[] recipientsFromExtras(Bundle extras) {
        // A missing key gives null, which makes readRecipients fall back to the URI.
        return (String[]) extras.get(Intent.EXTRA_EMAIL);
    }

    private String[] recipientsFromUri(Uri data) {
        // Keeps only the text before the first '?': mailto:x?subject=y gives x.
        return new String[] { data.getSchemeSpecificPart().split("\\?", 2)[0] };
    }

    private String[] recipientsFromMailto(Intent intent) {
        return new String[] { intent.getData().getSchemeSpecificPart().split("\\?", 2)[0] };
    }

    @Override
    boolean canHandle(Intent intent) {
        // Only ACTION_SEND with type "plain/text" qualifies; other send types are left to other
        // handlers.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if ("plain/text".equals(intent.getType())) {
                recipients = readRecipients(intent);
                return true;
            }
        } else {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // VIEW needs a mailto data URI, while SENDTO below is accepted without checking
                // its data.
                if (intent.getData() != null && intent.getData().getScheme().equals("mailto")) {
                    recipients = recipientsFromMailto(intent);
                    return true;
                }
            } else if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                recipients = readRecipients(intent);
                return true;
            }
        }

        return false;
    }

    @Override
    void apply() {
        // This handler is registered last, so for intents it accepts it replaces recipients set by
        // earlier handlers, possibly with null.
        builder.setRecipients(recipients);
    }

}
