/*
 * Google variant of the OAuth login. It sends the client id, secret and scope from OAuthParams,
 * the constructor's clientId value as refresh_token, and simple=1 and mob_json=1 to the
 * oauth2_google_token path. BaseOAuthRequest then takes the token from the X-Auth-URI header.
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

public class GoogleOAuthLoginRequest extends BaseOAuthRequest {

    public GoogleOAuthLoginRequest(UriBuilderProvider uriBuilderProvider, String clientId, OAuthParams oauthSettings) {
        super(uriBuilderProvider, clientId, oauthSettings);
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        // The pairs are encoded once by URLEncodedUtils in UTF-8 and set with encodedQuery, so
        // Uri.Builder does not encode them a second time. Scope is looked up from the OAuthParams
        // client id.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("client_id", getOauthSettings().getClientId()));
        nameValuePairs.add(new BasicNameValuePair("client_secret", getOauthSettings().getClientSecret()));
        nameValuePairs.add(new BasicNameValuePair("refresh_token", getClientId()));
        nameValuePairs.add(new BasicNameValuePair("scope", OAuthParams.getScopeForClient(getOauthSettings().getClientId())));
        nameValuePairs.add(new BasicNameValuePair("simple", "1"));
        nameValuePairs.add(new BasicNameValuePair("mob_json", "1"));
        return uriBuilderProvider.createUriBuilder()
                .appendPath("oauth2_google_token")
                .encodedQuery(URLEncodedUtils.format(nameValuePairs, "UTF-8")).build();
    }

    @Override
    protected String getTag() {
        return "GoogleOAuthLoginRequest";
    }

}
