/*
 * Outlook variant of the OAuth web login: it has no login hint and no extra parameters, so the
 * authorization URL is used as is, and the account email is looked up with the access token.
 */
package ru.pelraro.auth.webview;

import ru.pelraro.auth.request.OutlookGetEmailRequest;

public class OutlookOauth2AccessTokenActivity extends OAuthAccessTokenActivity {

    @Override
    protected String getLoginHint() {
        return "";
    }

    @Override
    protected String getExtraParams() {
        return "";
    }

    @Override
    protected String fetchAccessToken(String accessToken) {
        OutlookGetEmailRequest outlookGetEmailRequest = new OutlookGetEmailRequest(accessToken);
        outlookGetEmailRequest.execute();
        return outlookGetEmailRequest.getEmail();
    }
}
