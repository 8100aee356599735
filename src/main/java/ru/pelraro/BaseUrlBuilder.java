package ru.pelraro;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * Scheme and host of one server family (urlName names it), taken from its string resources. The setting
 * "server_address" (a preference, R.string.server_address by default) points every family at
 * one http address such as 127.0.0.1:8080; when it is empty each family keeps its own resources.
 */
public class BaseUrlBuilder implements UriBuilderProvider {

    public static final String PREF_SERVER_ADDRESS = "server_address";

    private final Context context;
    private final int schemeResId;
    private final int hostResId;

    public BaseUrlBuilder(Context context, String urlName, int schemeResId, int hostResId) {
        this.context = context;
        this.schemeResId = schemeResId;
        this.hostResId = hostResId;
    }

    @Override
    public String getBaseUrl() {
        return createUriBuilder().build().toString();
    }

    @Override
    public Uri.Builder createUriBuilder() {
        // This is read on every call, so a change to the setting reaches the next request without
        // a new builder. An empty value falls back to the family's own scheme and host.
        final String address = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_ADDRESS, context.getString(R.string.server_address));
        if (TextUtils.isEmpty(address)) {
            return new Uri.Builder().scheme(context.getString(schemeResId)).encodedAuthority(context.getString(hostResId));
        }
        return new Uri.Builder().scheme("http").encodedAuthority(address);
    }

    public Uri.Builder getUriBuilder() {
        return createUriBuilder();
    }

    public String getUserAgent() {
        return "mobmail android " + context.getString(R.string.app_version);
    }

    public Context getContext() {
        return context;
    }
}
