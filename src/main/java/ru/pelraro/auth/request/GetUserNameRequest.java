/*
 * Fetches the first and last name tied to a signup token from api/v1/user/external with the token
 * as the signup_token query parameter. It reads body.name.first and body.name.last from the JSON
 * reply, setting OK on success and ERROR on any parse failure.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriBuilderProvider;

public class GetUserNameRequest extends NetworkRequest {


    /**
     * Empty-string defaults mean callers get "" rather than null when the reply cannot be parsed.
     */
    private String firstName = "";
    private String lastName = "";
    private String signupToken;

    /**
     * Конструктор
     *
     * @param uriBuilderProvider провайдер урла
     */
    public GetUserNameRequest(UriBuilderProvider uriBuilderProvider, String signupToken) {
        super(uriBuilderProvider);
        this.signupToken = signupToken;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        // Segments are appended in order to the provider's base builder, and appendQueryParameter
        // encodes the token.
        return uriBuilderProvider.createUriBuilder().appendPath("api")
                .appendPath("v1")
                .appendPath("user")
                .appendPath("external")
                .appendQueryParameter("signup_token", signupToken)
                .build();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
    }

    @Override
    protected void handleResponse(RawResponse response) {
        try {
            // getJSONObject and getString throw JSONException when a key is missing, so a missing
            // body, name, first or last goes to the catch and sets ERROR. If only last is missing,
            // firstName has already been assigned while lastName stays "".
            JSONObject json = new JSONObject(response.getBodyText());
            JSONObject body = json.getJSONObject("body");
            if(body != null) {
                JSONObject name = body.getJSONObject("name");
                if(name != null) {
                    firstName = name.getString("first");
                    lastName = name.getString("last");
                }
            }
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            e.printStackTrace();
        }
    }

    @Override
    protected String getTag() {
        return "GetCaptchaRequest";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
