package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AutoCompleteTextView;

/**
 * An address field with suggestions, the base of the app's e-mail inputs.
 */
public class AutoCompleteTextViewCustom extends AutoCompleteTextView {

    /**
     * Layout inflation calls this two-argument constructor, so it is needed for use in XML
     * layouts.
     */
    public AutoCompleteTextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
