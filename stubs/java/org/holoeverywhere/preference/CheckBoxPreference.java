// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.CheckBoxPreference: a preference with a check box kept under its key.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.widget.CheckBox;

public class CheckBoxPreference extends Preference {
    private boolean mChecked;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChecked = getPersistedBoolean(mDefaultChecked);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (callChangeListener(!mChecked)) {
            setChecked(!mChecked);
        }
    }

    @Override
    View onCreateWidget(Context context) {
        CheckBox box = new CheckBox(context);
        box.setChecked(mChecked);
        box.setClickable(false);
        return box;
    }
}
