/*
 * Checks where SplashScreenActivity leads. If an account of type "com.my.mail" is already stored,
 * it starts the main screen and finishes. If there is no account, it starts a chooser for a result
 * and opens the main screen once that result returns RESULT_OK. Accounts are kept by the
 * HostAccountManager shadow.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.host.HostAccountManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SplashScreenLaunchTest {

    private static final String MAIN_SCREEN = "ru.pelraro.ui.SlideStackActivity";

    @Test
    public void storedAccountOpensMainScreen() {
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("ivan@mail.example", "com.my.mail"), "secret1", null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The started activity is read right after setup with no idling, so the splash must start
        // the main screen while it is being set up.
        assertEquals(MAIN_SCREEN, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAccountTheAuthenticatorsChooserSignsInThenMainScreenOpens() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The looper is idled before the started activity is read, so a chooser started from a
        // posted task is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(splash).getNextStartedActivityForResult();
        // The chooser intent is resolved through the package manager rather than read from its
        // component, so the check holds whether or not the intent names its class.
        assertEquals("ru.pelraro.mailapp.EmailServiceChooserActivity", RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(chooser.intent, 0).activityInfo.name);

        // An empty RESULT_OK intent is fed back as the chooser's answer.
        shadowOf(splash).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(MAIN_SCREEN, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
