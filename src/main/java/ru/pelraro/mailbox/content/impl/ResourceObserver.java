package ru.pelraro.mailbox.content.impl;

import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Observer of the content of the given MIME types (as UriMapper builds them). A change to an item
 * also reaches observers of its collection type.
 */
public class ResourceObserver extends DataSetObserver {

    private final Collection<String> mMimeTypes;

    public ResourceObserver(String... mimeTypes) {
        // Duplicate types collapse. Matching is by exact string.
        mMimeTypes = new HashSet<String>(Arrays.asList(mimeTypes));
    }

    boolean observes(String mimeType) {
        return mMimeTypes.contains(mimeType);
    }
}
