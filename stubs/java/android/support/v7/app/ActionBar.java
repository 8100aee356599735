// Stand-in for appcompat's android.support.v7.app.ActionBar: the support action bar of an activity, over the framework action bar when the window has one.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {
    public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;

    private final Activity mActivity;

    public ActionBar(Activity activity) {
        mActivity = activity;
    }

    public void hide() {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    public void setDisplayOptions(int options) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayOptions(options);
        }
    }
}
