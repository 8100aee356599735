/*
 * Checks CloudPreferences' outdated-version flag against an app version set to 5.10.3 through the
 * package manager shadow. A stored version at or below the app's version counts as outdated, and
 * one above it does not. init() reloads what was stored. storeAppVersion() stores the app's own
 * version, which counts as outdated.
 */
package ru.pelraro.cloud.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutdatedVersionCheckTest {

    @Test
    public void storedVersionAtOrBelowTheAppsCountsAsOutdated() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "5.10.3";
        CloudPreferences prefs = CloudPreferences.getInstance();
        prefs.init(ctx);
        assertTrue(prefs.isOutdatedVersion());
        // 5.9.99 counts as below 5.10.3, so the parts are compared as numbers; compared as text,
        // "5.9" would sort after "5.1".
        prefs.setOutdatedVersion(ctx, new Version(5, 9, 99));
        assertTrue(prefs.isOutdatedVersion());
        prefs.setOutdatedVersion(ctx, new Version(5, 10, 4));
        assertFalse(prefs.isOutdatedVersion());
        prefs.setOutdatedVersion(ctx, new Version(6, 0, 0));
        // After reloading, the stored 6.0.0 is still above 5.10.3, so the flag stays false.
        prefs.init(ctx);
        assertFalse(prefs.isOutdatedVersion());
        prefs.storeAppVersion(ctx);
        prefs.init(ctx);
        assertTrue(prefs.isOutdatedVersion());
    }
}
