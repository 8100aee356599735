/*
 * Outlook variant of the OAuth login. It sends the client id, secret, redirect URI and scope from
 * OAuthParams, the constructor's clientId value as refresh_token, and simple=1 and mob_json=1 to
 * the oauth2_outlook_token path. BaseOAuthRequest reads the token from X-Auth-URI.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OAuthParams;
import ru.pelraro.UriBuilderProvider;

/**
 * There is no getTag override, so log lines use BaseOAuthRequest's tag.
 */
public class OutlookOAuthLoginRequest extends BaseOAuthRequest {
    public OutlookOAuthLoginRequest(UriBuilderProvider uriBuilderProvider, String clientId, OAuthParams oauthSettings) {
        super(uriBuilderProvider, clientId, oauthSettings);
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        // Unlike the Google variant, scope comes directly from getScope and redirect_uri is
        // included. The pairs are encoded once in UTF-8 and passed with encodedQuery to avoid
        // double encoding.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("client_id", getOauthSettings().getClientId()));
        nameValuePairs.add(new BasicNameValuePair("client_secret", getOauthSettings().getClientSecret()));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", getOauthSettings().getRedirectUri()));
        nameValuePairs.add(new BasicNameValuePair("refresh_token", getClientId()));
        nameValuePairs.add(new BasicNameValuePair("scope", getOauthSettings().getScope()));
        nameValuePairs.add(new BasicNameValuePair("simple", "1"));
        nameValuePairs.add(new BasicNameValuePair("mob_json", "1"));
        return uriBuilderProvider.createUriBuilder()
                .appendPath("oauth2_outlook_token")
                .encodedQuery(URLEncodedUtils.format(nameValuePairs, "UTF-8")).build();
    }
}
