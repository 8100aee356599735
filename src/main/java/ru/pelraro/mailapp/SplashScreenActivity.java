package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import java.io.IOException;

import ru.pelraro.Log;

/**
 * The launcher: opens the main screen when an account of the app is stored; otherwise asks the
 * account manager to add one and opens the main screen once the sign-in screens end with
 * RESULT_OK. ExitDialog starts it again after the last account logged out, with that login in
 * "account_login" to prefill the sign-in form.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "SplashScreenActivity")
public class SplashScreenActivity extends Activity implements AccountManagerCallback<Bundle> {

    private static final Log LOG = Log.getLog(SplashScreenActivity.class);
    private static final int REQUEST_ADD_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the add-account screen is already on its way back to this activity.
        if (savedInstanceState != null) {
            // Skips the account check, so addAccount is not started a second time.
            return;
        }
        AccountManager accountManager = AccountManager.get(this);
        // Any stored account of this type skips the sign-in screens.
        if (accountManager.getAccountsByType("com.my.mail").length > 0) {
            openMainScreen();
        } else {
            Bundle options = new Bundle();
            // Without the extra, null is stored and the form starts empty.
            options.putString("add_account_login", getIntent().getStringExtra("account_login"));
            // With no activity passed, the account manager returns the sign-in intent to run()
            // instead of starting it. The result reports to this activity.
            accountManager.addAccount("com.my.mail", "ru.pelraro", null, options, null, this, null);
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Intent intent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
            startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
            LOG.d("addAccount failed: " + e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of sign-in, closes the launcher.
        if (requestCode == REQUEST_ADD_ACCOUNT && resultCode == RESULT_OK) {
            openMainScreen();
        } else {
            finish();
        }
    }

    private void openMainScreen() {
        startActivity(new Intent().setClassName(this, "ru.pelraro.ui.SlideStackActivity"));
        // Finished so that back from the main screen does not return here.
        finish();
    }
}
