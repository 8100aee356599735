/*
 * Google variant of the OAuth web login. It adds offline-access and forced-approval parameters
 * plus the login hint from the intent to the authorization URL, and looks up the account email
 * with the access token.
 */
package ru.pelraro.auth.webview;

import ru.pelraro.auth.request.GoogleGetEmailRequest;

public class GoogleOauth2AccessTokenActivity extends OAuthAccessTokenActivity {

    @Override
    protected String getExtraParams() {
        StringBuilder result = new StringBuilder();
        result.append("&access_type=offline&approval_prompt=force");
        result.append("&login_hint=").append(getLoginHint());
        return result.toString();
    }

    @Override
    protected String getLoginHint() {
        // Falls back to an empty string when the intent, its extras or the oauth2_login_hint extra
        // is missing, so the caller's emptiness check never sees null.
        String result = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            result = getIntent().getExtras().getString("oauth2_login_hint");
            if (result == null)
                result = "";
        }
        return result;
    }

    @Override
    protected String fetchAccessToken(String accessToken) {
        // Called from TokenTask's background thread, so the blocking execute stays off the main
        // thread; returns the email the request reports.
        GoogleGetEmailRequest googleGetEmailRequest = new GoogleGetEmailRequest(accessToken);
        googleGetEmailRequest.execute();
        return googleGetEmailRequest.getEmail();
    }
}
