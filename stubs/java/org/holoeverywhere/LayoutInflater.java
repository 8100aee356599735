// Stand-in for HoloEverywhere 2.x org.holoeverywhere.LayoutInflater: a framework inflater that builds the holo widgets for their plain tag names.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LayoutInflater extends android.view.LayoutInflater {
    private static final Set<String> HOLO_WIDGETS = new HashSet<String>(Arrays.asList("AutoCompleteTextView",
            "CheckBox", "EditText", "LinearLayout", "ListView", "Spinner", "Switch", "TextView"));
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    public LayoutInflater(android.view.LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    public static LayoutInflater from(Context context) {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        return inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, context);
    }

    public static View inflate(Context context, int resource, ViewGroup root) {
        return from(context).inflate(resource, root);
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        if (HOLO_WIDGETS.contains(name)) {
            // the full name keys the framework's constructor cache apart from the plain widget
            return createView("org.holoeverywhere.widget." + name, null, attrs);
        }
        for (String prefix : PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
