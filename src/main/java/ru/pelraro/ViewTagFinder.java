/*
 * Searches a view tree depth-first for the first view whose tag under a given key equals a given
 * value.
 */
package ru.pelraro;

import android.view.View;
import android.view.ViewGroup;

public class ViewTagFinder {

    /**
     * The root is returned when it matches. Otherwise children are checked in index order, each
     * child's own tag before its subtree. So for root R with children A and B, where A's child C
     * and B both match, C is returned. Null is returned when nothing matches.
     */
    public static View findViewByTag(ViewGroup view, int tagKey, Object tagValue) {
        View result = view;
        Object tag = view.getTag(tagKey);
        if (!(tag != null && tag.equals(tagValue))) {
            for (int i = 0; i < view.getChildCount(); i++) {
                result = view.getChildAt(i);
                if (result == null) continue;
                tag = result.getTag(tagKey);
                if (tag != null && tag.equals(tagValue)) {
                    return result;
                }
                if (result instanceof ViewGroup) {
                    result = findViewByTag((ViewGroup) result, tagKey, tagValue);
                    if (result != null) return result;
                }
            }
            // Resets result so that, when no child matches, the last child visited is not
            // returned.
            result = null;
        }

        return result;
    }

}
