// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.Dialog: the framework dialog under the holo name.
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {

    public Dialog(Context context) {
        super(context);
    }

    public Dialog(Context context, int theme) {
        super(context, theme);
    }
}
