// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.PreferenceActivity: a holo Activity listing the preferences of an XML resource.
package org.holoeverywhere.preference;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;

public class PreferenceActivity extends Activity {
    private ListView mList;
    private PreferenceScreen mPreferenceScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceInit.apply(this);
        mList = new ListView(this);
        mList.setId(android.R.id.list);
        setContentView(mList);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = PreferenceManager.inflate(this, preferencesResId, mPreferenceScreen);
        mPreferenceScreen.bindList(mList);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /** Runs the click of a preference tapped in the given screen; a nested screen opens its dialog here. */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        preference.onClick();
        return true;
    }
}
