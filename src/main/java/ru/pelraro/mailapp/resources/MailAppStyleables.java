package ru.pelraro.mailapp.resources;

import com.my.mail.R;

/**
 * Attribute arrays of the app's own image and text views.
 */
public final class MailAppStyleables {
    /** [0] frame drawable, [1] corner radius, [2] border inset. */
    public static final int[] framedImageView = R.styleable.FramedImageView;
    /** [0] normalFont, [1] highlightedFont, [2] font, [3] highlightedStyle, [4] normalStyle. */
    public static final int[] highlightedTextView = R.styleable.HighlightedTextView;
    /** [0] font. */
    public static final int[] fontResources = R.styleable.FontResources;

    /**
     * Holds constants only; the indexes listed above are read from a TypedArray.
     */
    private MailAppStyleables() {
    }
}
