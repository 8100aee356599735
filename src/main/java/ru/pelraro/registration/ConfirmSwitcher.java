/*
 * Activity with a single container that shows either the confirm-code fragment or the question
 * fragment. It picks one at start from the launching intent and swaps between them through
 * SwitcherView calls. Each fragment is created on first use, and the same instance is reused after
 * that.
 */
package ru.pelraro.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

public class ConfirmSwitcher extends FragmentActivity implements SwitcherView {

    private Fragment confirmFragment;
    private Fragment registrationFragment;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.reg_switcher);
        Intent launchActivity = getIntent();
        // The intent must carry an "action" string extra, because equals is called on it directly.
        // "RegConfirmCode" selects the confirm-code fragment; any other value selects the question
        // fragment.
        if (launchActivity != null) {          
            String action = launchActivity.getStringExtra("action");
            if (action.equals("RegConfirmCode")) {
                showConfirmFragment();
            } else {
                showRegistrationFragment();
            }
        }else{
            showConfirmFragment();
        }
    }

    @Override
    public void showConfirmFragment() {
        // replace removes whatever fragment the container holds; commit schedules the change
        // rather than applying it at once.
        if (confirmFragment == null) {
            confirmFragment = new ConfirmCodeFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frg_switcher, confirmFragment);
        ft.commit();
    }

    @Override
    public void showRegistrationFragment() {
        if (registrationFragment == null) {
            registrationFragment = new RegConfirmQuestionFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frg_switcher, registrationFragment);
        ft.commit();
    }

    /**
     * The phone step is the confirm-code fragment.
     */
    @Override
    public void switchToPhone() {
        showConfirmFragment();
    }
}
