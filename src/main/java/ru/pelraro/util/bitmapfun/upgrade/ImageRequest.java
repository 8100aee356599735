package ru.pelraro.util.bitmapfun.upgrade;

import android.net.Uri;

import java.util.Date;

/**
 * One image to load: its url (which for avatars already holds the address, name and size) is the
 * cache key; avatar requests also carry the login whose session fetches them.
 */
public class ImageRequest {

    /** Expiry dates of cached images, one row per key (column expired_date). */
    public static final Uri CONTENT_URI = Uri.parse("content://" + ImageExpiryProvider.AUTHORITY + "/expiry");

    private final String mUrl;
    private final String mLogin;
    private Date mExpiredDate;

    public ImageRequest(String url) {
        // A plain url, with no login.
        this(url, null, null, 0, null);
    }

    /**
     * The key is the url alone, so two requests with the same url share one cache entry.
     */
    public ImageRequest(String url, String email, String name, int size, String login) {
        mUrl = url;
        mLogin = login;
    }

    public String getKey() {
        return mUrl;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    Date getExpiredDate() {
        return mExpiredDate;
    }

    public boolean isExpirable() {
        // True only once a date has been set, which BaseImageLoader does after a load.
        return mExpiredDate != null;
    }

    public boolean isExpired() {
        // A request with no date never expires. The date is compared with now on each call.
        return mExpiredDate != null && mExpiredDate.before(new Date());
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
