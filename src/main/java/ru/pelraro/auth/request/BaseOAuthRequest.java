/*
 * Common base for the OAuth login requests. A 200 response stores the X-Auth-URI header as the
 * token, while any other code, or an IOException while reading the code, sets ERROR. Subclasses
 * build their URI from the clientId and OAuthParams held here, and the connection carries the
 * app's User-Agent.
 */
package ru.pelraro.auth.request;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.OAuthParams;
import ru.pelraro.UriBuilderProvider;

public abstract class BaseOAuthRequest extends NetworkRequest {

    private final String clientId;
    private String token;
    private final OAuthParams oauthSettings;

    private static final String AUTH_URI_HEADER = "X-Auth-URI";

    public BaseOAuthRequest(UriBuilderProvider uriBuilderProvider, String clientId, OAuthParams oauthSettings) {
        super(uriBuilderProvider);
        this.clientId = clientId;
        this.oauthSettings = oauthSettings;
    }

    public String getToken() {
        return token;
    }


    @Override
    protected void handleResponse(RawResponse response) {
        final HttpURLConnection conn = getConnection();
        try {
            // A 200 response leaves the status unchanged, and a missing header leaves token null;
            // only non-200 codes and I/O failures mark ERROR.
            if (conn.getResponseCode() == 200) {
                token = conn.getHeaderField(AUTH_URI_HEADER);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (IOException e) {
            setStatus(ResponseStatus.ERROR);
            Log.e(getTag(), "IOException", e);
        }
    }

    @Override
    protected String getTag() {
        return "BaseOAuthLoginRequest";
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // Add User Agent
        connection.addRequestProperty("User-Agent", getApp().getUserAgent());
    }

    protected OAuthParams getOauthSettings() {
        return oauthSettings;
    }

    protected String getClientId() {
        return clientId;
    }
}
