/*
 * Shows a provider's OAuth authorization page in a WebView and watches for the redirect back to
 * the configured redirect URL. When a finished page starts with that URL, a background TokenTask
 * pulls the code parameter out of it and exchanges it through OAuthHelper for tokens. The task
 * then asks the subclass for the account email and returns either the tokens or the error message
 * to the calling activity as result extras before finishing. Subclasses supply the login hint, the
 * extra URL parameters and the email lookup, and the theme can supply extra layouts for the page
 * and the button bar.
 */
package ru.pelraro.auth.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.net.URLDecoder;

import ru.pelraro.auth.R;
import ru.pelraro.auth.request.GoogleGetEmailRequest;

@SuppressLint("SetJavaScriptEnabled")
public abstract class OAuthAccessTokenActivity extends Activity {

    private WebView webView;
    private OAuthHelper oauthHelper;
    /**
     * Set on the background thread once a redirect URL is being processed, so later page-finished
     * events for redirect URLs do not start another TokenTask.
     */
    boolean urlHandled = false;
    /**
     * Set after a successful code exchange; onResume finishes the activity when it is true.
     */
    private boolean tokenReceived;
    private SharedPreferences prefs;

    /**
     * Layout resources read from the theme, where 0 means the attribute is unset and nothing is
     * inflated.
     */
    private int loginLayoutRes;
    private int buttonLayoutRes;

    private void setupButtons() {
        LinearLayout webContainer = (LinearLayout) findViewById(R.id.webviewContainer);
        // findViewById searches the whole content view, so the exit button may come from the base
        // layout or the inflated one; without it, no cancel handler is set.
        if (loginLayoutRes > 0) {
            LayoutInflater.from(this).inflate(loginLayoutRes, webContainer);
        }
        View cancelButton = findViewById(R.id.oauth_exit_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.buttonBar);
        if (buttonLayoutRes > 0) {
            LayoutInflater.from(this).inflate(buttonLayoutRes, buttonContainer);
        }
    }

    private void readThemeAttributes() {
        TypedArray styled = null;
        try {
            // Indexes 0 and 1 follow the attribute order of the OAuthWebViewAttr styleable; this
            // must run before setupButtons, which uses both values.
            styled = getTheme().obtainStyledAttributes(null, R.styleable.OAuthWebViewAttr, 0, 0);
            loginLayoutRes = styled.getResourceId(0, 0);
            buttonLayoutRes = styled.getResourceId(1, 0);

        } finally {
            // The TypedArray is recycled even if reading fails.
            if (styled != null)
                styled.recycle();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readThemeAttributes();
        setContentView(R.layout.oauth_webview);

        setupButtons();


        Log.i("AndroidOauth2", "Starting task to retrieve request token.");
        prefs = PreferenceManager.getDefaultSharedPreferences(OAuthAccessTokenActivity.this);

        // OAuthSettings is built from the launching intent, and tokens are sent with a bearer
        // Authorization header.
        oauthHelper = new OAuthHelper(prefs, new OAuthSettings(getIntent(), BearerToken.authorizationHeaderAccessMethod()));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        // Together with clearUsernamePassword below, this keeps the WebView from offering or
        // reusing stored credentials.
        webView.getSettings().setSavePassword(false);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.web_wrap);

        frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0));

        String authorizationUrl = oauthHelper.getAuthorizationUrl();

        // Extra parameters are added only when there is a login hint. The Outlook variant's hint
        // is always empty, so it sends the plain URL, and a Google login without a hint also skips
        // the offline-access parameters.
        if (!TextUtils.isEmpty(getLoginHint())) {
            authorizationUrl += getExtraParams();
        }

        Log.i("AndroidOauth2", "Using authorizationUrl = " + authorizationUrl);

        urlHandled = false;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("AndroidOauth2", "onPageStarted : " + url + " handled = " + urlHandled);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("AndroidOauth2", "onPageFinished : " + url + " handled = " + urlHandled);
                // The redirect page is hidden so the user does not see the provider's final
                // response, and any other page is shown again; only a redirect seen before
                // urlHandled is set starts a TokenTask.
                if (url.startsWith(oauthHelper.getRedirectUrl())) {
                    webView.setVisibility(View.INVISIBLE);
                    if (!urlHandled) {
                        new TokenTask(url, oauthHelper).execute();
                    }
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        WebViewDatabase.getInstance(this).clearUsernamePassword();
        webView.loadUrl(authorizationUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("AndroidOauth2", "onResume called with " + tokenReceived);
        // Finishes on return to the foreground when the code exchange has already succeeded.
        if (tokenReceived) {
            finish();
        }
    }

    protected abstract String getExtraParams();

    protected abstract String fetchAccessToken(String accessToken);

    protected abstract String getLoginHint();

    /**
     * Carries either the token response with the email, or an error message, from the background
     * thread to onPostExecute.
     */
    private static class TokenResult {
        private TokenResponse response;
        private String error;
        private String realEmail;

        public TokenResponse getResponse() {
            return response;
        }

        public void setResponse(TokenResponse response) {
            this.response = response;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setRealEmail(String email) {
            realEmail = email;
        }

        public String getRealEmail() {
            return realEmail;
        }
    }

    /**
     * The helper argument is not kept; the task uses the activity's oauthHelper.
     */
    private class TokenTask extends AsyncTask<Uri, Void, TokenResult> {
        String url;

        public TokenTask(String url, OAuthHelper helper) {
            this.url = url;
        }

        String fetchAccessToken(String accessToken) {
            GoogleGetEmailRequest googleGetEmailRequest = new GoogleGetEmailRequest(accessToken);
            googleGetEmailRequest.execute();
            return googleGetEmailRequest.getEmail();
        }

        @Override
        protected TokenResult doInBackground(Uri... unused) {
            TokenResult result = new TokenResult();
            // The URL is checked again here, so a task for any other URL returns an empty result,
            // and deliverResult then finishes without setting one.
            if (url.startsWith(oauthHelper.getRedirectUrl())) {
                Log.i("AndroidOauth2", "Redirect URL found" + url);
                urlHandled = true;
                try {
                    // Without code= nothing is requested and the result stays empty.
                    if (url.indexOf("code=") != -1) {
                        final String code = extractCode(url);
                        Log.i("AndroidOauth2", "Found code");
                        // Both network calls run here, off the main thread: the token exchange and
                        // then the subclass's email lookup. An exception from either becomes the
                        // error message.
                        TokenResponse response = oauthHelper.requestToken(code);
                        result.setResponse(response);
                        result.setRealEmail(OAuthAccessTokenActivity.this.fetchAccessToken(response.getAccessToken()));
                        tokenReceived = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setError(e.getMessage());
                }
            } else {
                Log.i("AndroidOauth2", "Not doing anything for url " + url);
            }
            return result;
        }

        private String extractCode(String url) throws Exception {
            // Takes the characters after the first code= up to the next & or the end, and
            // URL-decodes them as UTF-8; for ...?code=4%2Fab&scope=x this gives 4/ab.
            int indexOfCode = url.indexOf("code=") + "code=".toString().length();
            StringBuilder resultBuffer = new StringBuilder();
            for (int i = indexOfCode; i < url.length(); i++) {
                if (url.charAt(i) == '&') {
                    break;
                }
                resultBuffer.append(url.charAt(i));
            }
            return URLDecoder.decode(resultBuffer.toString(), "UTF-8");
        }

        @Override
        protected void onPostExecute(TokenResult result) {
            // Runs on the main thread
            deliverResult(result);
        }

        /**
         * With tokens, the access token, refresh token, expiry in seconds and email go back under
         * fixed extra keys with RESULT_OK. With only an error, the message goes back, also as
         * RESULT_OK. With neither, no result is set, so the caller gets the default cancelled
         * result.
         */
        protected void deliverResult(TokenResult result) {
            TokenResponse response = result.getResponse();
            Intent intent = new Intent();
            if (response != null) {
                intent.putExtra("login_extra_access_token", response.getAccessToken());
                intent.putExtra("login_extra_refresh_token", response.getRefreshToken());
                intent.putExtra("access_token_expired_time", response.getExpiresInSeconds());
                intent.putExtra("PARAMETR_REAL_EMAIL", result.getRealEmail());
                setResult(RESULT_OK, intent);

            } else if (!TextUtils.isEmpty(result.getError())) {
                intent.putExtra("login_extra_get_tokens_error", result.getError());
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }
}
