package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.mailapp.resources.MailAppStyleables;
import ru.pelraro.util.FontUtils;

/**
 * Text view drawn with the asset font named by its "font" attribute.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(this, attrs);
    }

    public static String getFontFileName(Fonts font) {
        return font.getFileName();
    }

    public static String getFontFileName(int font) {
        // font is a Fonts ordinal. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return getFontFileName(Fonts.values()[font]);
    }

    /**
     * Sets the typeface of the attribute's font; a view without the attribute keeps its own.
     */
    static void applyFont(android.widget.TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, MailAppStyleables.fontResources);
        try {
            // Index 0 is the first attribute of MailAppStyleables.fontResources; only that one is
            // read.
            if (a.hasValue(0)) {
                // Example: value 1 gives "fonts/Roboto-Light.ttf".
                view.setTypeface(FontUtils.getTypeface(view.getContext(), "fonts/" + getFontFileName(a.getInt(0, 0))));
            }
        } finally {
            // Recycled in finally, so the array is returned even when the typeface lookup throws.
            a.recycle();
        }
    }
}
