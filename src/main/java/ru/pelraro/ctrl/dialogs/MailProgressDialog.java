/*
 * Builds the whole dialog in code in the constructor: a vertical panel holding a hidden title, a
 * row of a hidden icon, an indeterminate spinner and the message, then a hidden horizontal
 * progress bar and a hidden button. The setters only change the text and visibility of these fixed
 * views. The static show helper sets the title, the message, the horizontal bar's indeterminacy
 * and cancelability, then shows the dialog at once. The spinner is the visible indicator until
 * setStyle switches to the horizontal bar.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.app.Dialog;

/**
 * Progress dialog of the app: a title, a message (view id {@code R.id.message}) beside a spinner,
 * or under it a progress bar in {@link #STYLE_HORIZONTAL}, and an optional button. Its views
 * exist from construction, so they can be looked up and filled before it is shown.
 */
public class MailProgressDialog extends Dialog {
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    private final TextView titleView;
    private final ImageView iconView;
    private final ProgressBar spinner;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button button;

    public MailProgressDialog(Context context) {
        super(context);
        // The title is drawn by titleView inside the panel, so the window's own title bar is
        // turned off; this request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        // 16 dp converted to pixels: on a screen density of 2.0 the padding is 32 px on every
        // side.
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        titleView = new TextView(c);
        titleView.setTextSize(20);
        titleView.setVisibility(View.GONE);
        panel.addView(titleView);

        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(c);
        iconView.setVisibility(View.GONE);
        row.addView(iconView);
        spinner = new ProgressBar(c);
        spinner.setIndeterminate(true);
        row.addView(spinner);
        messageView = new TextView(c);
        messageView.setId(R.id.message);
        messageView.setPadding(pad, 0, 0, 0);
        row.addView(messageView);
        panel.addView(row);

        progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        panel.addView(progressBar);
        button = new Button(c);
        button.setVisibility(View.GONE);
        panel.addView(button);
        setContentView(panel);
    }

    public static MailProgressDialog show(Context context, CharSequence title, CharSequence message,
                                          boolean indeterminate, boolean cancelable) {
        MailProgressDialog dialog = new MailProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // This affects only the horizontal bar, which stays hidden unless
        // setStyle(STYLE_HORIZONTAL) is called; the spinner is always indeterminate.
        dialog.progressBar.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title is still set, though no title bar is drawn. A null or empty title hides
        // titleView.
        super.setTitle(title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    /**
     * {@link #STYLE_SPINNER} or {@link #STYLE_HORIZONTAL}.
     */
    public void setStyle(int style) {
        // Any value other than STYLE_HORIZONTAL, not just STYLE_SPINNER, shows the spinner and
        // hides the bar.
        boolean horizontal = style == STYLE_HORIZONTAL;
        spinner.setVisibility(horizontal ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(horizontal ? View.VISIBLE : View.GONE);
    }

    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setCurrentProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Shows the button; a tap calls the listener and closes the dialog.
     */
    public void setButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null. It is given BUTTON_POSITIVE even though this button is
                // a plain view in the panel, and the dialog is dismissed in either case, after the
                // listener returns.
                if (listener != null) {
                    listener.onClick(MailProgressDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
    }
}
