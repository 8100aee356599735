/*
 * Looks up the account email for a Google access token. It calls the fixed userinfo endpoint with
 * a Bearer Authorization header and reads the email field from the JSON reply, setting OK, or
 * ERROR if parsing fails.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriBuilderProvider;

public class GoogleGetEmailRequest extends NetworkRequest {

    final String accessToken;
    String email;

    public GoogleGetEmailRequest(String at) {
        // No provider is needed: buildUri returns a fixed absolute URI and configureBuilder does
        // nothing.
        super(null);
        accessToken = at;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        return Uri.parse("https://www.googleapis.com/oauth2/v1/userinfo");
    }

    @Override
    protected void configureBuilder(Uri.Builder builder) {
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // setRequestProperty replaces, rather than appends to, any Authorization value already on
        // the connection.
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    @Override
    protected void handleResponse(RawResponse response) {
        String responseBody = response.getBodyText();

        try {
            JSONObject responseJSON = new JSONObject(responseBody);
            // A reply without an email key throws and is reported as ERROR, with the raw body
            // logged at debug level; email then stays null.
            email = responseJSON.getString("email");
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            Log.e(getTag(), "Error while parsing JSON", e);
            Log.d(getTag(), responseBody);
        }
    }

    @Override
    protected String getTag() {
        return "GoogleGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
