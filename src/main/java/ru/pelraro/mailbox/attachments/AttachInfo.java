package ru.pelraro.mailbox.attachments;

/**
 * What a list of attachments shows: the name and the size.
 */
public interface AttachInfo {

    String getName();

    /**
     * A long, so sizes beyond the int range fit.
     */
    long getSizeInBytes();
}
