package ru.pelraro.common.img;

/**
 * Where an image to download comes from.
 */
public interface ImageDownloadInterface {

    /**
     * This is the only type; ImageLoader downloads every URL the same way whatever the type.
     */
    enum ResourceType {
        INTERNET_CONTENT
    }
}
