/*
 * Builds the avatar address on the Uri.Builder that BaseUrlBuilder gives for "avatar" with the
 * default scheme and host resources, adding the path cgi-bin/avatar, then the email and size query
 * parameters, and the name last.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.BaseUrlBuilder;

/**
 * Address of the avatar picture of a mail address at a given size; null without an address.
 */
public final class AvatarUrlCreator {

    private AvatarUrlCreator() {
    }

    public static String createAvatarUrl(Context context, String email, String name, int size) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        Uri.Builder builder = new BaseUrlBuilder(context, "avatar", R.string.auth_default_scheme,
                R.string.auth_default_host).createUriBuilder()
                .appendEncodedPath("cgi-bin/avatar")
                .appendQueryParameter("email", email)
                .appendQueryParameter("size", String.valueOf(size));
        // An empty or null name leaves the name parameter out instead of sending it blank.
        if (!TextUtils.isEmpty(name)) {
            builder.appendQueryParameter("name", name);
        }
        return builder.build().toString();
    }
}
