package ru.pelraro;

import java.util.HashMap;
import java.util.Map;

/**
 * The OAuth settings of one outside mail service: client, redirect and the authorize and token
 * addresses its sign-in web page uses. Each instance records its scope by client id.
 */
public class OAuthParams {

    /**
     * The map is shared by all instances. A later instance with the same client id replaces the
     * earlier scope.
     */
    private static final Map<String, String> SCOPES = new HashMap<String, String>();

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String authUrl;
    private final String tokenUrl;
    private final String scope;

    public OAuthParams(String clientId, String clientSecret, String redirectUri, String authUrl, String tokenUrl, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
        // The map is a plain HashMap, so every access holds its lock.
        synchronized (SCOPES) {
            SCOPES.put(clientId, scope);
        }
    }

    public static String getScopeForClient(String clientId) {
        synchronized (SCOPES) {
            // Returns null for a client id that no instance was made with.
            return SCOPES.get(clientId);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * The client secret, under the name the sign-in intents carry it ("oauth2_secret_id").
     */
    public String getSecretId() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getScope() {
        return scope;
    }
}
