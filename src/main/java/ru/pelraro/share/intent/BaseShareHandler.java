/*
 * Common base for the share handlers. handle stores the intent, asks canHandle, calls apply only
 * when the answer is true, and returns that answer to the processor. Subclasses decide in
 * canHandle, may keep values read there for apply, and write their results into the builder passed
 * at construction. The static helpers read text, subject and recipients from the intent's extras.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters.MailParametersBuilder;
import ru.pelraro.share.ShareHandler;

abstract class BaseShareHandler implements ShareHandler {
    protected final MailParametersBuilder builder;
    protected final Context context;
    
    private Intent intent;
    
    protected BaseShareHandler(MailParametersBuilder builder, Context context) {
        super();
        this.builder = builder;
        this.context = context;
    }
    
    @Override
    public boolean handle(Intent intent) {
        boolean canHandle;
        // Stored before canHandle, so both canHandle and apply can reach it through getIntent.
        this.intent = intent;
        
        canHandle = canHandle(intent);
        if (canHandle) {
            apply();
        }

        return canHandle;
    }
    
    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public static CharSequence getText(Intent intent) {
        // Expects non-null extras. Returns null when EXTRA_TEXT is absent, and the builder's
        // setBody ignores that null.
        return intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
    }

    public static CharSequence getSubject(Intent intent) {
        // EXTRA_SUBJECT wins over EXTRA_TITLE when both are present. Returns null when extras are
        // missing or neither key exists.
        Bundle extras = intent.getExtras();
        CharSequence result = null;
        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                result = extras.getCharSequence(Intent.EXTRA_SUBJECT);
            } else if (extras.containsKey(Intent.EXTRA_TITLE)) {
                result = extras.getCharSequence(Intent.EXTRA_TITLE);
            }
        }
        return result;
    }

    protected static String[] getRecipients(Intent intent) {
        // Expects non-null extras. Gives null when EXTRA_EMAIL is absent or is not a string array.
        return intent.getExtras().getStringArray(Intent.EXTRA_EMAIL);
    }
    
    abstract void apply();

    abstract boolean canHandle(Intent intent);
}
