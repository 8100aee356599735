package ru.pelraro.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File names, types and addresses of local files.
 */
public final class FileUtils {
    private static final String ANY_TYPE = "*/*";

    private FileUtils() {
    }

    /**
     * The lower-case text after the last dot of the name, or "" when there is none.
     */
    public static String getExtension(String fileName) {
        // A null name or one without a dot gives "". For example, "Photo.JPG" gives "jpg" and
        // "a.tar.gz" gives "gz".
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Locale.US keeps lower-casing free of locale rules such as the Turkish dotless i.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static Uri getUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * The MIME type known for the file's extension; with {@code byContent}, a file whose extension
     * tells nothing is recognised by its first bytes. Failing both it is {@code defaultType}, or
     * any type when that is null.
     */
    public static String getMimeType(File file, boolean byContent, String defaultType) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        if (type == null && byContent) {
            try {
                // Buffered because guessContentTypeFromStream needs mark/reset support to peek at
                // the first bytes.
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    type = URLConnection.guessContentTypeFromStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An unreadable file falls through to the default type.
                type = null;
            }
        }
        if (type == null) {
            type = defaultType != null ? defaultType : ANY_TYPE;
        }
        return type;
    }
}
