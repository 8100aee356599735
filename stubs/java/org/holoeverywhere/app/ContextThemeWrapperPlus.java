// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.ContextThemeWrapperPlus: a themed context that tells its theme resource.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class ContextThemeWrapperPlus extends ContextThemeWrapper {
    private final int mThemeResource;

    public ContextThemeWrapperPlus(Context base, int themeResource) {
        super(base, themeResource);
        mThemeResource = themeResource;
    }

    public int getThemeResource() {
        return mThemeResource;
    }
}
