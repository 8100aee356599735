/*
 * Builds authorization URLs on top of BaseUrlBuilder, taking the default scheme and host from
 * string resources. It also adds a fixed set of client-identifying query parameters to a
 * Uri.Builder supplied by the caller.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.DistributorHelper;

public class AuthUrlBuilder extends BaseUrlBuilder {


    /**
     * Uses the auth default scheme and host resources and passes the host argument straight to the
     * base class.
     */
    AuthUrlBuilder(Context context, String host) {
        super(context, host, R.string.auth_default_scheme, R.string.auth_default_host);
    }

    AuthUrlBuilder(Context context, String urlName, int schemeName, int hostName) {
        super(context, urlName, schemeName, hostName);
    }

    /**
     * Changes the given builder in place and returns nothing, so the caller must build the Uri
     * after this call for these parameters to appear. The version comes from a resource and the
     * distributor value from DistributorHelper.
     */
    void appendAuthParams(Uri.Builder builder) {
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("ver", getContext().getString(R.string.app_version))
                .appendQueryParameter("current", "google")
                .appendQueryParameter("first", DistributorHelper.getDistributor(getContext()));
    }

}
