/*
 * Checks, against a local mail server, that asking the account manager for a token signs in again
 * with the account's stored password. A password the server accepts yields a cookie that checknew
 * accepts, while one it refuses makes getAuthToken fail. Each test starts its own server and
 * points the app's server_address preference at it.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import mailserver.MailServer;
import ru.pelraro.host.HostAccountManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * After a NoAuth the app asks the account manager for a new token (RefreshExternalTokenCommand):
 * the authenticator signs in again with the stored password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AuthenticatorReloginTest {

    private MailServer server;
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and the real port is read back with getPort() for both the preference
        // and the request URL.
        server = new MailServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storedPasswordGivesAFreshSession() throws Exception {
        Account account = new Account("ivan@mail.example", "com.my.mail");
        accounts.addAccountExplicitly(account, "secret1", null);
        // This is an arbitrary cookie. The first assertion confirms the server answers it with
        // NoAuth, so the later pass shows that the fresh cookie made the difference.
        String stale = "0123456789abcdef";
        assertTrue(checknew(stale).contains("NoAuth"));

        Bundle result = reLogin(account);
        String cookie = result.getString(AccountManager.KEY_AUTHTOKEN);
        // The result bundle also carries security tokens, which must include form_sign_sentmsg.
        assertTrue(result.getString("security_tokens_extra").contains("form_sign_sentmsg"));
        assertFalse(checknew(cookie).contains("NoAuth"));
    }

    @Test
    public void changedPasswordIsRefused() throws Exception {
        Account account = new Account("anna@mail.example", "com.my.mail");
        accounts.addAccountExplicitly(account, "old-password", null);
        try {
            // getResult rethrows the authenticator's failure as AuthenticatorException, which is
            // the expected outcome; any return means the stored password was accepted.
            reLogin(account);
            fail("signed in with a wrong password");
        } catch (AuthenticatorException expected) {
        }
    }

    /** As RefreshExternalTokenCommand.RefreshTokenRequest asks. */
    private Bundle reLogin(Account account) throws Exception {
        Bundle options = new Bundle();
        options.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
        // With no activity, callback or handler, getResult blocks this thread until the
        // authenticator finishes; the options name the DEFAULT account type.
        return accounts.getAuthToken(account, "ru.pelraro", options, null, null, null).getResult();
    }

    private String checknew(String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/cgi-bin/checknew?force=1&mobile=1").openConnection();
        connection.setRequestProperty("Cookie", "Mpop=" + cookie + ";domain=.portal.example");
        try (InputStream in = connection.getInputStream()) {
            // The start-of-input delimiter makes next() return the whole response body at once.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
