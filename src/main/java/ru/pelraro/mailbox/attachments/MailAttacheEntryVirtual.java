package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.InputStream;

/**
 * An attachment the server already holds (of a forwarded message or a draft), known by its part
 * id; it is never uploaded.
 */
public class MailAttacheEntryVirtual extends MailAttacheEntry {

    private static final long serialVersionUID = 1L;

    private final String mPartId;
    private final boolean mShowThumbnail;

    public MailAttacheEntryVirtual(Context context, long size, String name, String partId, boolean showThumbnail) {
        super(context, size, name);
        mPartId = partId;
        mShowThumbnail = showThumbnail;
    }

    /**
     * AttachmentsEditor records removals of this entry by this id.
     */
    public String getPartId() {
        return mPartId;
    }

    public boolean isShowThumbnail() {
        return mShowThumbnail;
    }

    @Override
    public InputStream getInputStream() {
        // No stream, so an upload has nothing to send for this entry.
        return null;
    }
}
