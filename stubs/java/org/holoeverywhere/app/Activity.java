// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.Activity: a support FragmentActivity with the mapped theme, the holo inflater and the support action bar.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;

public class Activity extends FragmentActivity {
    private ActionBar mActionBar;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            // the window takes its inflater from here too, so setContentView builds holo widgets
            if (mInflater == null) {
                mInflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
            }
            return mInflater;
        }
        return super.getSystemService(name);
    }
}
