/*
 * Exchanges an authorization code for a refresh token at Google's OAuth token endpoint. It posts a
 * form-encoded body with grant_type, code, client_id and client_secret, then reads refresh_token
 * from the JSON reply. An error key in the reply, malformed JSON or a missing refresh_token all
 * set ERROR and leave getRefreshToken returning null.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriBuilderProvider;

/**
 * Класс запроса, обменивающего код, полученный при авторизации, на refresh token
 */
public class GoogleOAuthExchangeTokenRequest extends PostRequest {

    private final String authCode;
    private final String clientId;
    private final String clientSecret;
    private String refreshToken;

    /**
     * Конструктор
     * @param authCode код, полученный при авторизации
     * @param clientId идентификатор клиента
     */
    public GoogleOAuthExchangeTokenRequest(String authCode, String clientId, String clientSecret) {
        // Null provider because buildUri ignores it and returns a fixed URI, and configureBuilder
        // is empty.
        super(null);
        this.authCode = authCode;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    protected StringEntity createEntity() throws UnsupportedEncodingException {
        // Pairs appear in the body in insertion order, for example
        // grant_type=authorization_code&code=abc&client_id=id&client_secret=s.
        // UrlEncodedFormEntity URL-encodes each value.
        List<NameValuePair> entityParams = new ArrayList<NameValuePair>();
        entityParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
        entityParams.add(new BasicNameValuePair("code", authCode));
        entityParams.add(new BasicNameValuePair("client_id", clientId));
        entityParams.add(new BasicNameValuePair("client_secret", clientSecret));

        // UrlEncodedFormEntity is a StringEntity subclass, so it satisfies the return type; its
        // constructor is what may throw UnsupportedEncodingException.
        return new UrlEncodedFormEntity(entityParams);
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        return Uri.parse("https://accounts.google.com/o/oauth2/token");
    }

    @Override
    protected void configureBuilder(Uri.Builder builder) {
    }

    @Override
    protected void handleResponse(RawResponse response) {
        String responseBody = response.getBodyText();

        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            // The error key is checked first because an error reply carries no refresh_token. The
            // whole body is logged for diagnosis.
            if (jsonResponse.has("error")) {
                setStatus(ResponseStatus.ERROR);
                Log.e(getTag(), String.format("Google OAuth error response: %s", responseBody));
            } else {
                refreshToken = jsonResponse.getString("refresh_token");
                setStatus(ResponseStatus.OK);
            }
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            Log.e(getTag(), "Error while parsing JSON", e);
            Log.d(getTag(), responseBody);
        }
    }

    @Override
    protected String getTag() {
        return "GoogleOAuthExchangeAuthTokenRequest";
    }
}
