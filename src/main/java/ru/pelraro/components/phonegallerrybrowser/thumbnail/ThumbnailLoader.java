/*
 * Fetches the small thumbnail the media store keeps for a gallery image, by image id.
 */
package ru.pelraro.components.phonegallerrybrowser.thumbnail;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Thumbnails of the phone's gallery images, from the media store.
 */
public class ThumbnailLoader {

    public static Bitmap loadThumbnail(ContentResolver resolver, long imageId, BitmapFactory.Options options) {
        // MINI_KIND picks the store's mini thumbnail rather than the micro one; the options go
        // through to the bitmap decoding.
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }
}
