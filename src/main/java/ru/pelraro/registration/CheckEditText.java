/*
 * Autocomplete text field whose cursor is always shown and which filters suggestions at any input
 * length. Its validity comes from a pluggable CheckValidator.
 */
package ru.pelraro.registration;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AutoCompleteTextView;

public class CheckEditText extends AutoCompleteTextView {

    private CheckValidator validator;

    public CheckEditText(Context context) {
        this(context, null);
    }

    public CheckEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public CheckEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enableCursor();
    }

    private void enableCursor() {
        setCursorVisible(true);
    }

    public void setValidator(CheckValidator validator) {
        this.validator = validator;
    }

    /**
     * Returning true lets filtering run even with no characters typed, ignoring the threshold.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Without a validator the field counts as invalid.
     */
    public boolean isValid() {
        return validator != null ? validator.validate(this) : false;
    }

}
