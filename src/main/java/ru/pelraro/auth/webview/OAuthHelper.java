package ru.pelraro.auth.webview;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.Collections;

/**
 * The authorization-code flow of a web sign-in: the page to open, the redirect that ends it, and
 * the exchange of the code for tokens at the token endpoint.
 */
public class OAuthHelper {

    private final OAuthSettings settings;

    /** The tokens are handed back to the caller, not kept, so the preferences are not used. */
    public OAuthHelper(SharedPreferences prefs, OAuthSettings settings) {
        this.settings = settings;
    }

    /**
     * This is the page the web view opens: authUrl with response_type=code, the client id, the
     * redirect URI and the single scope as query parameters.
     */
    public String getAuthorizationUrl() {
        return new AuthorizationCodeRequestUrl(settings.authUrl, settings.clientId)
                .setRedirectUri(settings.redirectUri)
                .setScopes(Collections.singletonList(settings.scope))
                .build();
    }

    /**
     * The server comes back to this address with the code. It must equal the redirect URI used in
     * both requests here.
     */
    public String getRedirectUrl() {
        return settings.redirectUri;
    }

    /**
     * This is a blocking network call, so keep it off the main thread. It sends the client id and
     * secret as form parameters with the same redirect URI as the authorization page. It throws on
     * an error answer.
     */
    public TokenResponse requestToken(String code) throws IOException {
        return new AuthorizationCodeTokenRequest(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GenericUrl(settings.tokenUrl), code)
                .setRedirectUri(settings.redirectUri)
                .setClientAuthentication(new ClientParametersAuthentication(settings.clientId, settings.clientSecret))
                .execute();
    }
}
