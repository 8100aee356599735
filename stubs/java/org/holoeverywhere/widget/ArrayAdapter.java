// Stand-in for HoloEverywhere 2.x org.holoeverywhere.widget.ArrayAdapter: the framework ArrayAdapter under the holo name.
package org.holoeverywhere.widget;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
