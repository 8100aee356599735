package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.EditText;

/**
 * Edit field that holds a computed default value until the user types a value of their own.
 */
public class DefaultValueEditText extends EditText {
    private String defaultValue = "";

    public DefaultValueEditText(Context context) {
        super(context);
    }

    public DefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultValueEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The text follows the new default while it is empty or still shows the previous default; text
     * the user typed stays.
     */
    public void setDefaultValue(String value) {
        String text = getText().toString();
        // The previous default must still be stored for this check, so it is updated only
        // afterwards.
        if (text.length() == 0 || text.equals(defaultValue)) {
            setText(value);
        }
        // null is stored as "", so the equals check above never meets null.
        defaultValue = value == null ? "" : value;
    }
}
