/*
 * Collects error messages, one error-coloured line each, and shows the list only when it has at
 * least one line. Callers clear it, add errors, then call show.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The form's list of error lines, hidden until shown.
 */
public class RegErrorsView extends LinearLayout {

    public RegErrorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void clear() {
        removeAllViews();
        setVisibility(GONE);
    }

    public void addError(String error) {
        ErrorTextView line = new ErrorTextView(getContext());
        line.setText(error);
        line.setTextColor(getResources().getColor(com.my.mail.R.color.error_color));
        line.setError(true);
        addView(line);
    }

    public void show() {
        // Stays hidden after show when no error was added.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}
