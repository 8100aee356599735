// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.PreferenceScreen: a group of preferences, listed in the activity or in a full-screen dialog of its own.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.internal.widget.ActionBarView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Dialog;

public class PreferenceScreen extends Preference implements DialogInterface.OnDismissListener {
    private final List<Preference> mPreferences = new ArrayList<Preference>();
    private ListAdapter mRootAdapter;
    private Dialog mDialog;

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        mPreferences.add(preference);
        preference.mParent = this;
        onChildChanged();
    }

    public int getPreferenceCount() {
        return mPreferences.size();
    }

    public Preference getPreference(int index) {
        return mPreferences.get(index);
    }

    public Preference findPreference(CharSequence key) {
        for (int i = 0; i < getPreferenceCount(); i++) {
            Preference preference = getPreference(i);
            Preference found = key.equals(preference.getKey()) ? preference
                    : preference instanceof PreferenceScreen ? ((PreferenceScreen) preference).findPreference(key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Preference findPreference(int id) {
        for (int i = 0; i < getPreferenceCount(); i++) {
            Preference preference = getPreference(i);
            Preference found = id == preference.getId() ? preference
                    : preference instanceof PreferenceScreen ? ((PreferenceScreen) preference).findPreference(id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public ListAdapter getRootAdapter() {
        if (mRootAdapter == null) {
            mRootAdapter = onCreateRootAdapter();
        }
        return mRootAdapter;
    }

    /** The adapter of the list this screen shows: by default its preferences. */
    protected ListAdapter onCreateRootAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return getPreferenceCount();
            }

            @Override
            public Object getItem(int position) {
                return getPreference(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getPreference(position).getView(parent);
            }
        };
    }

    void onChildChanged() {
        if (mRootAdapter instanceof BaseAdapter) {
            ((BaseAdapter) mRootAdapter).notifyDataSetChanged();
        }
    }

    /** Clicks on the rows of a list showing this screen go to the preferences they show. */
    void bindList(ListView list) {
        list.setAdapter(getRootAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Preference) {
                    ((Preference) item).performClick(PreferenceScreen.this);
                }
            }
        });
    }

    public Dialog getDialog() {
        return mDialog;
    }

    @Override
    protected void onClick() {
        if (mDialog != null) {
            return;
        }
        Context context = getContext();
        int theme = ThemeManager.getThemeResource();
        mDialog = new Dialog(context, theme != 0 ? theme : android.R.style.Theme_DeviceDefault);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferenceInit.apply(mDialog.getContext());
        View content = LayoutInflater.from(mDialog.getContext()).inflate(R.layout.holo_preference_screen);
        ActionBarView bar = (ActionBarView) content.findViewById(R.id.action_bar);
        bar.setTitle(getTitle());
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        bindList((ListView) content.findViewById(android.R.id.list));
        onBindDialogView(content);
        mDialog.setContentView(content);
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    void onBindDialogView(View content) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mDialog = null;
    }
}
