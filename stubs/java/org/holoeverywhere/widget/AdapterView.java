// Stand-in for HoloEverywhere 2.x org.holoeverywhere.widget.AdapterView: the holo adapter views (ListView, Spinner) as seen by their listeners.
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

    Object getItemAtPosition(int position);

    interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }
}
