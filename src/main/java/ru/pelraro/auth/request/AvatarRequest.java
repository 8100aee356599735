package ru.pelraro.auth.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ru.pelraro.UriBuilderProvider;

/**
 * Loads a captcha image ({doreg_captcha}/cgi-bin/get_save_image); the service names the captcha in
 * the cookie "captcha".
 */
public class AvatarRequest extends HttpRequest {

    private Bitmap bitmap;
    private String captchaId;

    public AvatarRequest(UriBuilderProvider provider) {
        super(provider);
    }

    @Override
    protected Uri buildUri(UriBuilderProvider provider) {
        return provider.createUriBuilder().appendPath("cgi-bin").appendPath("get_save_image").build();
    }

    @Override
    protected void handleResponse(RawResponse response) {
        bitmap = BitmapFactory.decodeByteArray(response.getBodyBytes(), 0, response.getBodyBytes().length);
        captchaId = extractCookie(getConnection(), "captcha");
        setStatus(bitmap != null ? ResponseStatus.OK : ResponseStatus.ERROR);
    }

    @Override
    protected String getTag() {
        return "AvatarRequest";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCaptchaId() {
        return captchaId;
    }

    public String getUrl() {
        return buildUrl();
    }
}
