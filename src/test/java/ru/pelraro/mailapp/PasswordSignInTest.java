/*
 * Drives the sign-in screen's password form against a MailServer started fresh for each test,
 * whose address is written into the default shared preferences before the app's services are
 * bound. Each test opens LoginActivity, fills the login and password fields, clicks sign-in, and
 * then sleeps and drains the main looper in turns until the screen finishes or an error view
 * becomes visible. The sleep gives work outside the main looper time to post its result back.
 * Stored accounts and tokens are read through AccountManager, which the HostAccountManager shadow
 * serves.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import mailserver.MailServer;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The password form of the sign-in screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class PasswordSignInTest {

    private MailServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The app is pointed at whatever port getPort reports once the server has started, so the
        // preference can only be written after start.
        server = new MailServer(0).start();
        // commit writes synchronously rather than in the background like apply, so the address is
        // stored before the services below are bound.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        HostServices.bindAppServices();
    }

    @After
    public void stopServer() {
        // Each test gets its own server, so nothing carries over from one test to the next.
        server.stop();
    }

    @Test
    public void rightPasswordStoresTheAccountAndReturnsOk() throws Exception {
        LoginActivity screen = open();
        signIn(screen, "ivan@mail.example", "secret1");
        // The screen gets up to 200 rounds of 50 ms sleep plus idle, about ten seconds. The loop
        // stops early once the activity has called finish.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
        // If no account of this type was stored, accounts[0] throws instead of failing the
        // assertion.
        assertEquals("ivan@mail.example", accounts[0].name);
        assertNotNull(AccountManager.get(app).peekAuthToken(accounts[0], "ru.pelraro"));
    }

    @Test
    public void emptyLoginIsRefusedByTheFormAndAWrongPasswordShowsTheError() throws Exception {
        LoginActivity screen = open();
        // The toast is read straight after the click, with no idling, so the form must show it
        // synchronously for an empty login.
        signIn(screen, "", "secret1");
        assertEquals(app.getString(R.string.mapp_incorrect_login_or_password), ShadowToast.getTextOfLatestToast());

        // The same screen is reused here, because the rejected empty login leaves the form open.
        signIn(screen, "ivan@mail.example", "wrong");
        TextView error = (TextView) screen.findViewById(R.id.error_login);
        for (int i = 0; i < 200 && error.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.mapp_err_auth), error.getText().toString());
        // A wrong password must leave the screen open and store no account.
        assertFalse(screen.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
    }

    @Test
    public void anOutsideAddressAsksForItsServerSettingsRefusesAWrongHostAndSignsInWithTheRightOne() throws Exception {
        LoginActivity screen = open();
        // For this address the form shows the domain_settings section, with the incoming host
        // prefilled as "imap." plus the address's domain.
        signIn(screen, "kate@outside.example", "secret6");
        View settings = screen.findViewById(R.id.domain_settings);
        for (int i = 0; i < 200 && settings.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        TextView incomingHost = (TextView) screen.findViewById(R.id.incoming_host);
        assertEquals("imap.outside.example", incomingHost.getText().toString());

        // The first click submits the prefilled hosts. The server refuses them, and the error for
        // code 400 appears in domain_settings_error.
        screen.findViewById(R.id.sign_in).performClick();
        TextView error = (TextView) screen.findViewById(R.id.domain_settings_error);
        for (int i = 0; i < 200 && error.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.error_code_unknow_domain_400), error.getText().toString());
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);

        // Both the incoming and the outgoing host are replaced before the second click.
        incomingHost.setText("mail.outside.example");
        ((TextView) screen.findViewById(R.id.outgoing_host)).setText("mail.outside.example");
        screen.findViewById(R.id.sign_in).performClick();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("kate@outside.example", AccountManager.get(app).getAccountsByType("com.my.mail")[0].name);
    }

    private LoginActivity open() {
        Intent intent = new Intent("ru.pelraro.auth.LOGIN").putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // whatever the screen posted while it was starting.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Sets both fields and clicks without idling, so each caller waits for the result in its own
     * way.
     */
    private static void signIn(LoginActivity screen, String login, String password) {
        ((TextView) screen.findViewById(R.id.login)).setText(login);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
    }

    /**
     * Sleeps before it idles, so work running off the main thread can post its result before the
     * looper is drained.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
