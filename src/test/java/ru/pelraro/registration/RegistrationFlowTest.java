/*
 * Robolectric tests of registering a mailbox, starting from LoginActivity, against a local
 * MailServer that each test seeds with one taken account. startServer writes the seed, starts the
 * server, points the app's server_address preference at its port and binds the host services;
 * stopServer ends it. The helpers chain the screens: openRegistration goes from sign-in to
 * RegActivity, and openConfirmation fills the form and opens ConfirmSwitcher from RegActivity's
 * request. signsInAfter then passes the results back up to RegActivity and LoginActivity and
 * checks the new account. The fields login, regIntent, reg, confirm and switcherScreen carry this
 * state between helpers, so openConfirmation must run before signsInAfter.
 */
package ru.pelraro.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mailserver.MailServer;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostServices;
import ru.pelraro.mailapp.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering a mailbox from the sign-in screen against the stand-in server, whose domain is the
 * one the form offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class RegistrationFlowTest {

    /**
     * A new folder for each test holds that test's seed file.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MailServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity login;
    private Intent regIntent;
    private RegActivity reg;
    private ShadowActivity.IntentForResult confirm;
    private ActivityController<ConfirmSwitcher> switcherScreen;

    @Before
    public void startServer() throws Exception {
        Path seed = dir.newFile("seed.json").toPath();
        Files.write(seed, ("{\"domain\":\"pelraro.ru\",\"accounts\":[{\"email\":\"ivan.petrov@pelraro.ru\","
                + "\"password\":\"secret1\",\"name\":\"Ivan Petrov\"}]}").getBytes(StandardCharsets.UTF_8));
        // Started with port 0 and the seed; the port to use is read back with getPort.
        server = new MailServer(0, seed).start();
        // commit writes at once, so the app sees the address before any screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        HostServices.bindAppServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void takenLoginGetsSuggestionsATappedOneIsAcceptedAndTheFormRefusesAnEmptyNameAndAWeakPassword() throws Exception {
        RegActivity reg = openRegistration();
        // The login ivan.petrov is already in the seed, which should bring the taken-login error
        // and suggestions.
        fill(reg, "Anna", "Petrova", "ivan.petrov", "Str0ngPass!");
        CheckEditText email = (CheckEditText) reg.findViewById(R.id.email);
        email.requestFocus();
        View errors = reg.findViewById(R.id.reg_erros);
        // Waits up to 200 turns of idle, about 10 seconds of sleeps, for the popup.
        for (int i = 0; i < 200 && !email.isPopupShowing(); i++) {
            idle();
        }
        assertTrue(texts(errors).contains(app.getString(R.string.reg_err_email_already_exists)));
        assertTrue(email.isPopupShowing());
        // three of the five free logins, then "More…", which lists them all
        assertEquals(4, email.getAdapter().getCount());
        assertEquals("anna.petrova@pelraro.ru", email.getAdapter().getItem(0));
        // Row 3 is the "More…" entry.
        email.getAdapter().getView(3, null, (ViewGroup) reg.getWindow().getDecorView()).performClick();
        // After More, all five free logins are listed.
        assertEquals(5, email.getAdapter().getCount());
        assertTrue(email.isPopupShowing());
        idle();
        String fourth = (String) email.getAdapter().getItem(3);
        assertTrue(fourth, fourth.startsWith("anna.petrova") && fourth.endsWith("@pelraro.ru"));
        // The popup is private in AutoCompleteTextView, so it is reached by reflection under the
        // field name mPopup.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(email)).getListView();
        // Taps the fourth suggestion in the popup's own list view.
        list.performItemClick(list.getChildAt(3), 3, 3);
        // Only the part before "@" goes into the field.
        assertEquals(fourth.split("@")[0], email.getText().toString());
        reg.findViewById(R.id.next).performClick();
        // A valid form opens ConfirmSwitcher.
        assertEquals(ConfirmSwitcher.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        // Empty first name and the password "qwerty" should both be refused.
        fill(reg, "", "Petrov", "petr.new", "qwerty");
        reg.findViewById(R.id.next).performClick();
        List<String> shown = texts(errors);
        assertTrue(shown.contains(app.getString(R.string.reg_err_first_name_small)));
        assertTrue(shown.contains(app.getString(R.string.reg_err_password_similar)));
        // With errors shown, no new screen is started.
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void goodRegistrationThroughQuestionAndCaptchaSignsIn() throws Exception {
        ConfirmSwitcher switcher = answerQuestionAndCaptcha(openConfirmation());
        switcher.findViewById(R.id.qst_ok).performClick();
        signsInAfter(switcher);
    }

    @Test
    public void leavingWhileTheRegistrationIsSentKeepsTheAppRunning() throws Exception {
        ConfirmSwitcher switcher = answerQuestionAndCaptcha(openConfirmation());
        switcher.findViewById(R.id.qst_ok).performClick();
        // Cancels the progress dialog while the command is still running.
        ShadowDialog.getLatestDialog().cancel();
        switcherScreen.pause().stop().destroy();
        // the command ends after the screen is gone
        for (int i = 0; i < 60; i++) {
            idle();
        }
    }

    @Test
    public void registrationByPhoneRefusesAWrongCodeAndSignsInWithTheSentOne() throws Exception {
        ConfirmSwitcher switcher = openConfirmation();
        ((TextView) switcher.findViewById(R.id.phone)).setText("+79161234567");
        switcher.findViewById(R.id.send_code).performClick();
        View ok = switcher.findViewById(R.id.code_ok);
        // The OK button turns on once the server has accepted the number.
        for (int i = 0; i < 200 && !ok.isEnabled(); i++) {
            idle();
        }
        // The server keeps the code it sent to the number.
        String code = server.smsCode("+79161234567");
        TextView codeField = (TextView) switcher.findViewById(R.id.sms_code);
        // Dropping the first character gives a wrong code, so "1234" would become "234".
        codeField.setText(code.substring(1));
        ok.performClick();
        View errors = switcher.findViewById(R.id.reg_code_errors);
        for (int i = 0; i < 200 && texts(errors).isEmpty(); i++) {
            idle();
        }
        // The wrong code shows the invalid-value error on this screen.
        assertEquals(app.getString(R.string.reg_err_invalid), texts(errors).get(0));

        codeField.setText(code);
        ok.performClick();
        signsInAfter(switcher);
    }

    @Test
    @Config(qualifiers = "en")
    public void theConfirmationOpensForADeviceLocaleWithoutCountryAndTakesAFullNumber() throws Exception {
        ConfirmSwitcher switcher = openConfirmation();
        TextView phone = (TextView) switcher.findViewById(R.id.phone);
        // Without a country, the hint shows only the plus sign.
        assertTrue(phone.getHint().toString().startsWith("+ "));
        phone.setText("+79161234567");
        // A full international number is enough to turn the send button on.
        assertTrue(switcher.findViewById(R.id.send_code).isEnabled());
    }

    /** A filled form's next step: the confirmation screen. */
    private ConfirmSwitcher openConfirmation() throws Exception {
        reg = openRegistration();
        fill(reg, "Petr", "Sidorov", "petr.sidorov", "Str0ngPass!");
        reg.findViewById(R.id.next).performClick();
        // Kept in confirm so signsInAfter can answer this request.
        confirm = shadowOf(reg).getNextStartedActivityForResult();
        // Kept in switcherScreen so a test can run the screen's lifecycle to its end.
        switcherScreen = Robolectric.buildActivity(ConfirmSwitcher.class, confirm.intent).setup();
        idle();
        return switcherScreen.get();
    }

    private ConfirmSwitcher answerQuestionAndCaptcha(ConfirmSwitcher switcher) throws Exception {
        switcher.findViewById(R.id.tv_set_question).performClick();
        idle();
        View captcha = switcher.findViewById(R.id.img_captcha);
        // Waits until the captcha image is visible before reading the code.
        for (int i = 0; i < 200 && captcha.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        ((TextView) switcher.findViewById(R.id.question)).setText("Your first teacher?");
        ((TextView) switcher.findViewById(R.id.answer)).setText("Smith");
        ((TextView) switcher.findViewById(R.id.code)).setText(captchaCode());
        return switcher;
    }

    /** The confirmation ends well, and the sign-in screen signs in to the new mailbox. */
    private void signsInAfter(ConfirmSwitcher switcher) throws Exception {
        // Waits up to 200 turns for the confirmation to finish.
        for (int i = 0; i < 200 && !switcher.isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(switcher).getResultCode());

        // RegActivity gets the confirmation's OK and sets its own result.
        shadowOf(reg).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // LoginActivity gets RegActivity's result and intent, then signs in.
        shadowOf(login).receiveResult(regIntent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
        // The first account of the app's type must be the new mailbox.
        assertEquals("petr.sidorov@pelraro.ru", accounts[0].name);
    }

    private RegActivity openRegistration() {
        Intent intent = new Intent("ru.pelraro.auth.LOGIN").putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Runs the main looper's pending tasks so the sign-in screen is ready.
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.go_create_account).performClick();
        regIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        // Also removes the same start from the plain started list, so later getNextStartedActivity
        // checks don't see it.
        shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(RegActivity.class, regIntent).setup().get();
    }

    private static void fill(RegActivity reg, String first, String last, String email, String password) {
        ((TextView) reg.findViewById(R.id.username)).setText(first);
        ((TextView) reg.findViewById(R.id.last_name)).setText(last);
        ((TextView) reg.findViewById(R.id.email)).setText(email);
        ((TextView) reg.findViewById(R.id.password)).setText(password);
        ((CheckBox) reg.findViewById(R.id.checkbox_user_agreement)).setChecked(true);
    }

    private static List<String> texts(View errors) {
        List<String> texts = new ArrayList<String>();
        // Every child of the errors view is taken to be a TextView.
        for (int i = 0; i < ((ViewGroup) errors).getChildCount(); i++) {
            texts.add(((TextView) ((ViewGroup) errors).getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * The code drawn in the one captcha the server has handed out.
     */
    @SuppressWarnings("unchecked")
    private String captchaCode() throws Exception {
        // Reads the server's private captchas map by reflection. With one captcha handed out, its
        // only value is the code.
        Field field = MailServer.class.getDeclaredField("captchas");
        field.setAccessible(true);
        return ((Map<String, String>) field.get(server)).values().iterator().next();
    }

    private static void idle() throws InterruptedException {
        // The 50 ms sleep gives server threads time to answer, then the main looper runs what they
        // posted.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
