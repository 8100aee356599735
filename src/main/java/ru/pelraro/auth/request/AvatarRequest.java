package ru.pelraro.auth.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ru.pelraro.UriBuilderProvider;

/**
 * Loads the captcha picture of the family its builder names (the doreg captcha for external
 * account registration) and keeps the address it came from.
 */
public class AvatarRequest extends NetworkRequest {

    private Bitmap bitmap;
    private String url;

    public AvatarRequest(UriBuilderProvider uriBuilderProvider) {
        super(uriBuilderProvider);
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        return uriBuilderProvider.createUriBuilder().appendPath("cgi-bin").appendPath("get_save_image").build();
    }

    @Override
    protected void handleResponse(RawResponse response) {
        final byte[] bytes = response.getBodyBytes();
        // Read from the connection, so it is the address that actually answered, after any
        // redirect.
        url = getConnection().getURL().toString();
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // decodeByteArray returns null for bytes that are not a picture, which marks the request
        // failed.
        setStatus(bitmap != null ? ResponseStatus.OK : ResponseStatus.ERROR);
    }

    @Override
    protected String getTag() {
        return "AvatarRequest";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getUrl() {
        return url;
    }
}
