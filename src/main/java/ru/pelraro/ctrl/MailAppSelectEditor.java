package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.TextView;

/**
 * A field that looks like an edit field but is not typed into: a tap opens a chooser (set with
 * setOnClickListener), and the chosen value is shown with {@link #setValue(String)}.
 */
public class MailAppSelectEditor extends TextView {

    public MailAppSelectEditor(Context context, AttributeSet attrs) {
        // The edit-field style gives it the look of an edit field.
        super(context, attrs, android.R.attr.editTextStyle);
        // It cannot take focus by touch, so the first tap goes to the click listener and no
        // keyboard opens.
        setFocusableInTouchMode(false);
        setCursorVisible(false);
        setClickable(true);
    }

    public void setValue(String value) {
        setText(value);
    }
}
