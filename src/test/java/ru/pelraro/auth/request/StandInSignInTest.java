package ru.pelraro.auth.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.common.res.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class StandInSignInTest {

    private MailServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // The port is not fixed here; getPort() reads back the one in use for the address below.
        server = new MailServer(0).start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(BaseUrlBuilder.PREF_SERVER_ADDRESS, "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpsAuthorizeLoginRequest login(String login, String password) {
        HttpsAuthorizeLoginRequest request = new HttpsAuthorizeLoginRequest(context, new BaseUrlBuilder(context, "auth",
                ResourceIds.auth_default_scheme, ResourceIds.auth_default_host), login, password);
        request.execute();
        return request;
    }

    @Test
    public void passwordSignInGivesCookieAndFormTokensAndTellsFailuresApart() {
        HttpsAuthorizeLoginRequest ok = login("ivan@mail.example", "secret1");
        assertEquals(Request.ResponseStatus.OK, ok.getStatus());
        assertNotNull(ok.getMpopCookie());
        // A good sign-in must return a session id that carries the move-message form token.
        assertTrue(ok.getSessionId().contains("form_token_movemsg"));

        HttpsAuthorizeLoginRequest wrong = login("ivan@mail.example", "nope");
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, wrong.getStatus());
        assertNull(wrong.getMpopCookie());

        // A gmail.com login with a correct password is reported as needing OAuth, not as an
        // invalid login.
        assertEquals(Request.ResponseStatus.OAUTH_REQUIRED, login("olga@gmail.com", "secret4").getStatus());
    }
}
