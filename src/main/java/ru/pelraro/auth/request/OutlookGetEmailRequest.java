/*
 * Looks up the account email for an Outlook access token. It calls a fixed profile endpoint with
 * the token in the query string and reads emails.account from the JSON reply.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.UriBuilderProvider;

public class OutlookGetEmailRequest extends NetworkRequest {

    private final String accessToken;
    private String email;

    public OutlookGetEmailRequest(String at) {
        // Null provider because buildUri returns an absolute URI and configureBuilder does
        // nothing.
        super(null);
        accessToken = at;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        Uri.Builder builder = new Uri.Builder();
        return Uri.parse("https://apis.live.net/v5.0/me?access_token=" + accessToken);
    }

    @Override
    protected void configureBuilder(Uri.Builder builder) {
    }

    @Override
    protected void handleResponse(RawResponse response) {
        try {
            JSONObject json = new JSONObject(response.getBodyText());
            // This method sets no status. On bad JSON or a missing emails or account key, the
            // exception is printed and email stays null, so callers must check getEmail for null.
            email = json.getJSONObject("emails").getString("account");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getTag() {
        return "OutlookGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
