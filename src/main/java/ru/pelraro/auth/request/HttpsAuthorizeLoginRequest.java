/*
 * Password login against cgi-bin/auth. Login and password go into the query together with fixed
 * mobile, simple, useragent and mob_json flags, and AuthRequest interprets the reply headers or
 * body.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.net.URLEncoder;

import ru.pelraro.UriBuilderProvider;

public class HttpsAuthorizeLoginRequest extends AuthRequest {

    private final String login;
    private final String password;

    private Context context;

    public HttpsAuthorizeLoginRequest(final Context context, UriBuilderProvider uriBuilderProvider, String login, String password) {
        super(context, uriBuilderProvider);
        this.login = login;
        this.password = password;
        this.context = context;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        // Login and password are encoded with URLEncoder and set through encodedQuery so they are
        // not encoded twice. The appendQueryParameter calls add to that query, e.g.
        // Login=a%40b&Password=x&mobile=1&simple=1&useragent=android&mob_json=1.
        return uriBuilderProvider.createUriBuilder()
                .appendPath("cgi-bin")
                .appendPath("auth")
                .encodedQuery("Login=" + URLEncoder.encode(login) + "&Password=" + URLEncoder.encode(password))
                .appendQueryParameter("mobile", "1")
                .appendQueryParameter("simple", "1")
                .appendQueryParameter("useragent", "android")
                .appendQueryParameter("mob_json", "1")
                .build();
    }

    @Override
    protected String getTag() {
        return "HttpsAuthorizeLoginRequest";
    }
}
