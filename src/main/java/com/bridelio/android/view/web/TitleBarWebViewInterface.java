/*
 * Stacks two views vertically: the mail web view, added first with zero height and weight 1, takes
 * all the height left over, and a title bar inserted later at index 0 sits above it at its own
 * wrapped height.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * The message body: an embedded title bar (the message header) above a {@link MailWebView}.
 */
public class TitleBarWebViewInterface extends LinearLayout {

    private final MailWebView mWebView;

    public TitleBarWebViewInterface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mWebView = new MailWebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setEmbeddedTitleBarCompat(View titleBar) {
        // A view can have only one parent, so the bar is first detached from any earlier
        // container; otherwise addView throws IllegalStateException.
        if (titleBar.getParent() != null) {
            ((ViewGroup) titleBar.getParent()).removeView(titleBar);
        }
        addView(titleBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setNeedDrawBody(boolean needDrawBody) {
        // INVISIBLE rather than GONE keeps the web view's space in the layout while its content is
        // hidden.
        mWebView.setVisibility(needDrawBody ? View.VISIBLE : View.INVISIBLE);
    }
}
