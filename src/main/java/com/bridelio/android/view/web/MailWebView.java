/*
 * Extends WebView with three additions: touch events are logged by action name, scroll changes go
 * to one optional listener, and pinch zoom can be driven from code. For pinch, the constructor
 * follows private Chromium WebView fields by reflection (mProvider, then mAwContents, then
 * mContentViewCore) to reach a gesture handler object. It also looks up pinchBegin, pinchBy and
 * pinchEnd on that handler's class. The three public pinch methods return without effect when the
 * handler or their own Method is null, so the view still works as a plain WebView when a lookup
 * fails.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MailWebView extends WebView {

    /**
     * Set once by initPinchMethods; null when its own lookup, or any lookup before it, failed.
     */
    private Method pinchBy;
    private Method pinchBegin;
    private Method pinchEnd;

    /**
     * Target object for the three Method fields; null when any step of the reflective walk failed.
     */
    private Object mGestureHandler;

    /**
     * Only one listener is held; setting another replaces it, and null removes it.
     */
    private OnScrollChangeListener scrollListener;

    public MailWebView(Context context) {
        this(context, null);
    }

    public MailWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // Must run after super() so that mProvider is already set; a null result is stored as is,
        // and the pinch methods then do nothing.
        mGestureHandler = getContentViewGestureHandler();
        // Lookup failures are only logged, so any of the three Method fields may stay null and the
        // pinch calls then do nothing.
        initPinchMethods();
    }

    /**
     * Overrides only to make the inherited protected method public, so outside code can read the
     * scroll range; the value is the one super computes.
     */
    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    /**
     * Logs every event, then leaves all handling to WebView, so touch behaviour is unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(MailWebView.class.getSimpleName(), "onTouchEvent, action = " + getActionStr(event));
        return super.onTouchEvent(event);
    }

    /**
     * Uses the masked action, so pointer index bits are stripped; any other action, such as
     * ACTION_POINTER_DOWN for a second finger, yields the empty string.
     */
    public static String getActionStr(MotionEvent event) {
        String result = "";
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL: result = "ACTION_CANCEL"; break;
            case MotionEvent.ACTION_DOWN: result = "ACTION_DOWN"; break; // 0
            case MotionEvent.ACTION_UP: result = "ACTION_UP  ";  break; // 1
            case MotionEvent.ACTION_MOVE: result = "ACTION_MOVE"; break; // 2
        }

        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the view's own scroll state is updated before the listener sees the
        // new and old positions.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null)
            scrollListener.onScrollChanged(l, t, oldl, oldt);
    }

    public void setScrollListener(OnScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void pinchBegin(long timeMs, int x, int y) {
        if (pinchBegin == null || mGestureHandler == null) return;
        try {
            // The long and int arguments are boxed for invoke and match the primitive parameter
            // types looked up in getPinchBeginMethod. An exception thrown inside the target
            // arrives wrapped in InvocationTargetException and is only printed.
            pinchBegin.invoke(mGestureHandler, timeMs, x, y);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void pinchBy(long timestampMs, int x, int y, float deltaScale) {
        if (pinchBy == null || mGestureHandler == null) return;
        try {
            // Same forwarding as pinchBegin, with the extra float scale change passed through
            // unchanged.
            pinchBy.invoke(mGestureHandler, timestampMs, x, y, deltaScale);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void pinchEnd(long timeMs) {
        if (pinchEnd == null || mGestureHandler == null) return;
        try {
            // Passes only the timestamp, matching the single long parameter of the looked-up
            // pinchEnd.
            pinchEnd.invoke(mGestureHandler, timeMs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step reads a private field or method from the object made by the step before, so a
     * renamed class, field or method in the WebView implementation makes that lookup throw. The
     * five listed checked exceptions are printed and turn into a null result; unchecked exceptions
     * are not caught here and reach the constructor.
     */
    private Object getContentViewGestureHandler() {
        try {
            Field mProvider = WebView.class.getDeclaredField("mProvider");
            mProvider.setAccessible(true);
            // Field.get on this instance returns WebView's provider object, from which the next
            // step reads mAwContents.
            Object provider = mProvider.get(this);

            Class<?> chromium = Class.forName("com.android.webview.chromium.WebViewChromium");
            Field mAwContents = chromium.getDeclaredField("mAwContents");
            mAwContents.setAccessible(true);
            Object awContents = mAwContents.get(provider);

            Class<?> clazzAwContents = Class.forName("com.android.org.chromium.android_webview.AwContents");
            Field mContentViewCore = clazzAwContents.getDeclaredField("mContentViewCore");
            mContentViewCore.setAccessible(true);
            Object contentViewCore = mContentViewCore.get(awContents);

            Class<?> clazzContentViewCore = Class.forName("com.android.org.chromium.content.browser.ContentViewCore");
            Method getContentViewGestureHandler = clazzContentViewCore.getDeclaredMethod("getContentViewGestureHandler");
            getContentViewGestureHandler.setAccessible(true);
            Object mGestureHandler = getContentViewGestureHandler.invoke(contentViewCore);

            return mGestureHandler;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The lookups run in order inside one try block, so a failure stops the rest. For example, if
     * pinchBy is not found, pinchBegin stays set and usable while pinchBy and pinchEnd stay null.
     */
    private void initPinchMethods() {
        try {
            pinchBegin = getPinchBeginMethod();
            pinchBegin.setAccessible(true);
            pinchBy = getPinchByMethod();
            pinchBy.setAccessible(true);
            pinchEnd = getPinchEndMethod();
            pinchEnd.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Method getPinchEndMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?> clazzContentViewGestureHandler = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        // getDeclaredMethod finds only methods declared directly on this class, not inherited
        // ones, and needs the exact parameter list, here a single long.
        Method pinchEnd = clazzContentViewGestureHandler.getDeclaredMethod("pinchEnd", long.class);
        return pinchEnd;
    }

    private Method getPinchByMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?> clazzContentViewGestureHandler = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        // The parameter types must match the target's signature exactly and in this order:
        // timestamp, x, y, scale change.
        Method pinchBy = clazzContentViewGestureHandler.getDeclaredMethod(
                "pinchBy",
                new Class[]{long.class, int.class, int.class, float.class});
        return pinchBy;
    }

    private Method getPinchBeginMethod() throws NoSuchMethodException, ClassNotFoundException {
        Class<?> clazzContentViewGestureHandler = Class.forName("com.android.org.chromium.content.browser.ContentViewGestureHandler");
        Method pinchBegin = clazzContentViewGestureHandler.getDeclaredMethod(
                "pinchBegin",
                new Class[]{long.class, int.class, int.class});
        return pinchBegin;
    }

    /**
     * Receives the same four values as View.onScrollChanged: the new horizontal and vertical
     * scroll offsets, then the previous ones.
     */
    public static interface OnScrollChangeListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
