/*
 * Streams an attachment through the content resolver from the uri given to setUri, so the uri must
 * be set before the upload reads it.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment read through a content provider from its uri.
 */
public class MailAttacheEntryRemote extends MailAttacheEntry {

    private static final long serialVersionUID = 1L;

    public MailAttacheEntryRemote(Context context, long size, String name) {
        super(context, size, name);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // mContext is transient, so an entry restored from saved state needs setContext before
        // this call.
        return mContext.getContentResolver().openInputStream(Uri.parse(getUri()));
    }
}
