package ru.pelraro.registration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.my.mail.R;

/**
 * A form field's frame: holds the field and marks it when the server refused its value.
 */
public class RegView extends LinearLayout {

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setInvalid(boolean invalid) {
        setBackgroundColor(invalid ? getResources().getColor(R.color.reg_field_invalid) : 0);
    }
}
