// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.AlertDialog: a holo Dialog with title, message, custom view, item list and buttons.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mCustom;
    private final ListView mList;
    private final LinearLayout mButtons;

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad / 2);
        mTitle = addText(panel, 20);
        mMessage = addText(panel, 16);
        mCustom = new FrameLayout(c);
        mList = new ListView(c);
        mList.setId(android.R.id.list);
        mButtons = new LinearLayout(c);
        mButtons.setGravity(Gravity.END);
        for (View part : new View[] {mCustom, mList, mButtons}) {
            part.setVisibility(View.GONE);
            panel.addView(part);
        }
        setContentView(panel);
    }

    private static TextView addText(LinearLayout panel, int sp) {
        TextView text = new TextView(panel.getContext());
        text.setTextSize(sp);
        text.setVisibility(View.GONE);
        panel.addView(text);
        return text;
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setText(mTitle, title);
    }

    public void setMessage(CharSequence message) {
        setText(mMessage, message);
    }

    /**
     * This is package-private here, while HoloEverywhere's AlertDialog offers setView publicly.
     */
    void setView(View view) {
        mCustom.removeAllViews();
        mCustom.addView(view);
        mCustom.setVisibility(View.VISIBLE);
    }

    private void setAdapter(ListAdapter adapter, final OnClickListener listener) {
        mList.setAdapter(adapter);
        mList.setVisibility(View.VISIBLE);
        mList.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onClick(this, position);
            }
            dismiss();
        });
    }

    private void addButton(CharSequence text, final int which, final OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
        mButtons.addView(button);
        mButtons.setVisibility(View.VISIBLE);
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private ListAdapter mAdapter;
        private OnClickListener mAdapterListener;
        private CharSequence mPositiveText;
        private OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private OnClickListener mNegativeListener;
        private boolean mCancelable = true;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mContext = context;
            mTheme = theme;
        }

        public Builder setTitle(int title) {
            return setTitle(mContext.getText(title));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(mContext.getText(message));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
            mAdapter = adapter;
            mAdapterListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, OnClickListener listener) {
            return setPositiveButton(mContext.getText(text), listener);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, OnClickListener listener) {
            return setNegativeButton(mContext.getText(text), listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            dialog.setTitle(mTitle);
            dialog.setMessage(mMessage);
            if (mView != null) {
                dialog.setView(mView);
            }
            if (mAdapter != null) {
                dialog.setAdapter(mAdapter, mAdapterListener);
            }
            if (mNegativeText != null) {
                dialog.addButton(mNegativeText, DialogInterface.BUTTON_NEGATIVE, mNegativeListener);
            }
            if (mPositiveText != null) {
                dialog.addButton(mPositiveText, DialogInterface.BUTTON_POSITIVE, mPositiveListener);
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}
