package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * An attachment of a message being written. New entries are uploaded from getInputStream; after
 * finishUpload an entry counts as uploaded and is not sent again.
 */
public abstract class MailAttacheEntry implements Serializable, AttachInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Not kept across serialization; entries restored from a saved state get it from setContext.
     */
    protected transient Context mContext;
    private final long mSize;
    private final String mName;
    private String mUri;
    private boolean mUploaded;

    protected MailAttacheEntry(Context context, long size, String name) {
        mContext = context;
        mSize = size;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The file name sent with the upload.
     */
    public String getFullName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    public long getSizeInBytes() {
        return mSize;
    }

    /**
     * Number of bytes getInputStream delivers.
     */
    public long getFileSize() {
        return mSize;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * The content to upload, or null when the entry has nothing to upload.
     */
    public abstract InputStream getInputStream() throws IOException;

    public void setContext(Context context) {
        mContext = context;
    }

    public void finishUpload() {
        mUploaded = true;
    }

    boolean isUploaded() {
        return mUploaded;
    }
}
