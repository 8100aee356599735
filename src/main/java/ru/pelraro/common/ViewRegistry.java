/*
 * Keeps weak references to views under an integer view id, and callbacks keyed by view id and list
 * position. This lets data that arrives after binding reach the view that shows that position.
 * dispatchData looks up both and runs the callback only when each is found. findView matches the
 * position against each view's Integer tag.
 */
package ru.pelraro.common;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewRegistry
{
    /**
     * Weak references let recycled or removed views be garbage collected while they are still
     * listed here. Cleared entries stay in the lists and are skipped during lookup.
     */
    private Map<Integer, List<WeakReference<View>>> views = new HashMap<>();

    private Map<Integer, Map<Integer, ViewDataCallback>> callbacks = new HashMap<>();

    public void addView(int viewId, View view) {
        List<WeakReference<View>> viewList = views.get(viewId);
        if (viewList == null) {
            viewList = new ArrayList<>();
            views.put(viewId, viewList);
        }
        viewList.add(new WeakReference<View>(view));
    }

    public View findView(int viewId, int position) {
        List<WeakReference<View>> viewList = views.get(viewId);
        if (viewList != null) {
            for (WeakReference<View> viewRef : viewList) {
                View view = viewRef.get();
                // Every registered view must carry an Integer tag, because the tag is cast and
                // unboxed for the comparison.
                if (view != null && (Integer) view.getTag() == position) {
                    return view;
                }
            }
        }
        return null;
    }

    public void setCallback(int viewId, final int position, ViewDataCallback viewDataCallback) {
        Map<Integer, ViewDataCallback> callbackMap = callbacks.get(viewId);
        if (callbackMap == null) {
            callbackMap = new HashMap<>();
            callbacks.put(viewId, callbackMap);
        }
        // A later callback for the same view id and position replaces the earlier one, so only the
        // most recent bind receives the data.
        callbackMap.put(position, viewDataCallback);
    }

    public ViewDataCallback getCallback(int viewId, int position) {
        Map<Integer, ViewDataCallback> callbackMap = callbacks.get(viewId);
        return callbackMap != null ? callbackMap.get(position) : null;
    }

    public void dispatchData(int viewId, int position, Object data) {
        View view = findView(viewId, position);
        ViewDataCallback callback = getCallback(viewId, position);
        if (view != null && callback != null) {
            callback.onBind(view, data);
        }
    }

    public interface ViewDataCallback {
        void onBind(View view, Object data);
    }

    public Map<Integer, Map<Integer, ViewDataCallback>> getCallbacks() {
        return callbacks;
    }

    public Map<Integer, List<WeakReference<View>>> getViews() {
        return views;
    }
}
