/*
 * Reads an OAuth client's id, secret, redirect URI, endpoints and scope once from the intent's
 * extras; OAuthHelper reads the package-private fields directly.
 */
package ru.pelraro.auth.webview;

import android.content.Intent;

import com.google.api.client.auth.oauth2.Credential;

/**
 * The OAuth client of a web sign-in, from the extras of the activity's intent (oauth2_*).
 */
public class OAuthSettings {

    final String clientId;
    final String clientSecret;
    final String redirectUri;
    final String authUrl;
    final String tokenUrl;
    final String scope;
    final Credential.AccessMethod accessMethod;

    /**
     * A missing extra leaves its field null, since getStringExtra returns null for an absent key;
     * the access method comes from the caller, not the intent.
     */
    public OAuthSettings(Intent intent, Credential.AccessMethod accessMethod) {
        clientId = intent.getStringExtra("oauth2_client_id");
        clientSecret = intent.getStringExtra("oauth2_secret_id");
        redirectUri = intent.getStringExtra("oauth2_redirect_uri");
        authUrl = intent.getStringExtra("oauth2_auth_url");
        tokenUrl = intent.getStringExtra("oauth2_token_url");
        scope = intent.getStringExtra("oauth2_scope");
        this.accessMethod = accessMethod;
    }
}
