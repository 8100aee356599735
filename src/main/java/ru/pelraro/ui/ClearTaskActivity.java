package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started in a fresh task when access to the account was cancelled; it starts the app again from
 * its launcher entry, with no old screens behind it.
 */
public class ClearTaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the package has no launcher entry. The activity still finishes, so it never
        // stays on screen.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
