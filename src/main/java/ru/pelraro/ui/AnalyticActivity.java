/*
 * Base activity that hides the support action bar when one exists and reports each start and stop
 * to AnalyticsManager, pairing onStart with onStop. updateOrientation applies the rotation setting
 * on demand.
 */
package ru.pelraro.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import org.holoeverywhere.app.Activity;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;

@Log.LogConfig(level = Log.Level.V, tag = "AnalyticActivity")
public abstract class AnalyticActivity extends Activity {
    private static final Log LOG = Log.getLog(AnalyticActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The stop is reported before the superclass stop runs.
        AnalyticsManager.onActivityStop(this);
        super.onStop();
    }


    public void updateOrientation() {
        // With rotation enabled, orientation is left to the system; otherwise the screen is locked
        // to portrait.
        setRequestedOrientation(BaseSettingsActivity.isRotationEnabled(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
