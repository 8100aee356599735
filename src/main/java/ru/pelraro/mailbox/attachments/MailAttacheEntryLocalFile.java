/*
 * Uploads the bytes of a device file named by a path given at construction; unlike the transient
 * inherited context, the path is serialized with the entry.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment read from a file on the device.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {

    private static final long serialVersionUID = 1L;

    private final String mPath;

    public MailAttacheEntryLocalFile(Context context, long size, String name, String path) {
        super(context, size, name);
        mPath = path;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close; a missing file throws
        // FileNotFoundException, an IOException.
        return new FileInputStream(mPath);
    }
}
