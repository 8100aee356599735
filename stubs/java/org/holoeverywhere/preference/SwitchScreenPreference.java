// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.SwitchScreenPreference: a preference screen with an on/off switch kept under its key.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.my.mail.R;

import org.holoeverywhere.widget.Switch;

public class SwitchScreenPreference extends PreferenceScreen {
    private boolean mChecked;

    public SwitchScreenPreference(Context context, AttributeSet attrs) {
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

    /** A switch flipped by the user changes the value only when the change listener agrees. */
    private final CompoundButton.OnCheckedChangeListener mToggle = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (checked != mChecked) {
                if (callChangeListener(checked)) {
                    setChecked(checked);
                } else {
                    button.setChecked(mChecked);
                }
            }
        }
    };

    @Override
    View onCreateWidget(Context context) {
        Switch widget = new Switch(context);
        widget.setChecked(mChecked);
        widget.setOnCheckedChangeListener(mToggle);
        return widget;
    }

    @Override
    void onBindDialogView(View content) {
        Switch widget = (Switch) content.findViewById(R.id.switchWidget);
        widget.setVisibility(View.VISIBLE);
        widget.setText(getTitle());
        widget.setChecked(mChecked);
        widget.setOnCheckedChangeListener(mToggle);
    }
}
