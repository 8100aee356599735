package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A list row: the message view as its first child, with the row's quick actions behind it.
 */
public class QuickActionView extends FrameLayout {

    public QuickActionView(Context context) {
        super(context);
    }

    public QuickActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
