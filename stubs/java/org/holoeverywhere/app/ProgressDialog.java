// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.ProgressDialog: a holo AlertDialog with a spinner or a horizontal progress bar.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    private int mStyle = STYLE_SPINNER;
    private boolean mIndeterminate;
    private int mProgress;
    private ProgressBar mBar;

    public ProgressDialog(Context context) {
        super(context, 0);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.mIndeterminate = indeterminate;
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public void setProgressStyle(int style) {
        mStyle = style;
    }

    public void setProgress(int value) {
        mProgress = value;
        if (mBar != null) {
            mBar.setProgress(value);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mStyle == STYLE_HORIZONTAL) {
            mBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            mBar.setIndeterminate(mIndeterminate);
            mBar.setMax(100);
            mBar.setProgress(mProgress);
        } else {
            mBar = new ProgressBar(getContext());
        }
        setView(mBar);
        super.onCreate(savedInstanceState);
    }
}
