/*
 * Exercises the OAUTH sign-in strategy against a local mail server. Without a login, the strategy
 * returns an intent for the web sign-in activity. The test drives that activity's page until it
 * finishes with access and refresh tokens, and the refresh token then serves as the password for a
 * direct sign-in. A second test checks that a refused refresh token surfaces as
 * NetworkErrorException.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import mailserver.MailServer;
import ru.pelraro.auth.request.HttpRequest;
import ru.pelraro.auth.webview.GoogleOauth2AccessTokenActivity;
import ru.pelraro.host.HostBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google sign-in without a password: the strategy asks for the web sign-in activity, whose tokens
 * then sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleWebSignInTest {

    private MailServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new MailServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        // The OUTSIDE_ADDRESS system property points outside requests at the local server;
        // stopServer clears it so later tests in the same JVM do not inherit it.
        System.setProperty(HttpRequest.OUTSIDE_ADDRESS, "127.0.0.1:" + server.getPort());
        // AuthParamsFactory is initialised with the application before any strategy is asked for a
        // bundle.
        AuthParamsFactory.init(app);
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpRequest.OUTSIDE_ADDRESS);
        server.stop();
    }

    @Test
    public void webSignInGivesTokensThatSignIn() throws Exception {
        // With a null login the strategy returns a KEY_INTENT bundle instead of a session. The web
        // activity's intent sits nested inside that intent under login_extra_google_refresh_token.
        Bundle ask = Authenticator.Type.OAUTH.getStrategy().createAuthBundle(app, new AccountIdentity(null, "com.my.mail"), null);
        Intent web = ((Intent) ask.getParcelable(AccountManager.KEY_INTENT)).getParcelableExtra("login_extra_google_refresh_token");
        Activity activity = Robolectric.buildActivity(GoogleOauth2AccessTokenActivity.class, web).setup().get();

        // The page is the first child of the web_wrap container.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.web_wrap)).getChildAt(0);
        HostBrowser.submitSignIn(page, "olga@gmail.com", "secret4");
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time,
        // until the activity finishes.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent tokens = shadow.getResultIntent();
        assertNotNull(tokens.getStringExtra("login_extra_access_token"));
        assertEquals("olga@gmail.com", tokens.getStringExtra("PARAMETR_REAL_EMAIL"));

        Bundle options = new Bundle();
        // The refresh token from the activity's result goes in as the password option, and the
        // returned bundle must hold an auth token and account type OAUTH.
        options.putString(Authenticator.BUNDLE_PARAM_PASSWORD_KEY, tokens.getStringExtra("login_extra_refresh_token"));
        Bundle session = Authenticator.Type.OAUTH.getStrategy().createAuthBundle(app,
                new AccountIdentity("olga@gmail.com", "com.my.mail"), options);
        assertNotNull(session.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("OAUTH", session.getString(Authenticator.ACCOUNT_TYPE_KEY));
    }

    @Test
    public void aRefreshTokenTheServerRefusesWithoutABodyEndsInAnError() {
        Bundle options = new Bundle();
        options.putString(Authenticator.BUNDLE_PARAM_PASSWORD_KEY, "revoked");
        // Expects createAuthBundle itself to throw NetworkErrorException for the refresh token
        // revoked, rather than return a bundle.
        assertThrows(NetworkErrorException.class, () -> Authenticator.Type.OAUTH.getStrategy().createAuthBundle(app,
                new AccountIdentity("olga@gmail.com", "com.my.mail"), options));
    }
}
