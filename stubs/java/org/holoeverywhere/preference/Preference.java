// Stand-in for HoloEverywhere 2.x org.holoeverywhere.preference.Preference: one settings entry, kept in the default preferences and shown as a list row.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class Preference {
    private static final int[] ATTRS = {android.R.attr.enabled, android.R.attr.id, android.R.attr.title,
            android.R.attr.key, android.R.attr.summary, android.R.attr.defaultValue};

    static {
        Arrays.sort(ATTRS); // obtainStyledAttributes wants the ids in ascending order
    }

    private final Context mContext;
    private String mKey;
    private int mId;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private boolean mEnabled = true;
    boolean mDefaultChecked;
    private OnPreferenceChangeListener mChangeListener;
    PreferenceScreen mParent;

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            mEnabled = a.getBoolean(index(android.R.attr.enabled), true);
            mId = a.getResourceId(index(android.R.attr.id), 0);
            mTitle = a.getText(index(android.R.attr.title));
            mKey = a.getString(index(android.R.attr.key));
            mSummary = a.getText(index(android.R.attr.summary));
            mDefaultChecked = a.getBoolean(index(android.R.attr.defaultValue), false);
            a.recycle();
        }
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    public Context getContext() {
        return mContext;
    }

    public String getKey() {
        return mKey;
    }

    int getId() {
        return mId;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        notifyChanged();
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public OnPreferenceChangeListener getOnPreferenceChangeListener() {
        return mChangeListener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mChangeListener = listener;
    }

    /** Asks the listener whether the new value may be kept. */
    protected boolean callChangeListener(Object newValue) {
        return mChangeListener == null || mChangeListener.onPreferenceChange(this, newValue);
    }

    protected void onClick() {
    }

    /** A tap on the row: the preference activity hears of it first and runs the click. */
    void performClick(PreferenceScreen screen) {
        if (!mEnabled) {
            return;
        }
        if (mContext instanceof PreferenceActivity) {
            ((PreferenceActivity) mContext).onPreferenceTreeClick(screen, this);
        } else {
            onClick();
        }
    }

    boolean getPersistedBoolean(boolean defaultValue) {
        return mKey == null ? defaultValue : getSharedPreferences().getBoolean(mKey, defaultValue);
    }

    void persistBoolean(boolean value) {
        if (mKey != null) {
            getSharedPreferences().edit().putBoolean(mKey, value).commit();
        }
    }

    void notifyChanged() {
        if (mParent != null) {
            mParent.onChildChanged();
        }
    }

    /** The widget at the end of the row (a check box or a switch), or null. */
    View onCreateWidget(Context context) {
        return null;
    }

    View getView(ViewGroup parent) {
        Context context = parent.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(pad * 3);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(context);
        title.setTextSize(18);
        title.setText(mTitle);
        texts.addView(title);
        TextView summary = new TextView(context);
        summary.setText(mSummary);
        summary.setVisibility(TextUtils.isEmpty(mSummary) ? View.GONE : View.VISIBLE);
        texts.addView(summary);
        View widget = onCreateWidget(context);
        if (widget != null) {
            widget.setFocusable(false);
            row.addView(widget);
        }
        for (View view : new View[] {title, summary, widget}) {
            if (view != null) {
                view.setEnabled(mEnabled);
            }
        }
        return row;
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }
}
