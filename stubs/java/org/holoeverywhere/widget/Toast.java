// Stand-in for HoloEverywhere 2.x org.holoeverywhere.widget.Toast: the framework Toast (makeText and the lengths) under the holo name.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }
}
