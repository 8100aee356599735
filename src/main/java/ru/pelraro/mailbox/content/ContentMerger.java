package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges one sorted page of server items into the stored items of the same range: items on both
 * sides are changed, server-only items added, stored-only items deleted. Stored items above the
 * page's first item or below its last are removed only where the page is known to be the top or
 * the bottom of the whole list.
 */
public class ContentMerger<T extends Identifier<?>, ID> {

    private final boolean mAllowRemoveTop;
    private final boolean mAllowRemoveBottom;
    private final ContentMergerDelegate<T, ID> mDelegate;

    public ContentMerger(boolean allowRemoveTop, boolean allowRemoveBottom, ContentMergerDelegate<T, ID> delegate) {
        mAllowRemoveTop = allowRemoveTop;
        mAllowRemoveBottom = allowRemoveBottom;
        mDelegate = delegate;
    }

    public ContentMergerDelegate<T, ID> getMergerDelegate() {
        return mDelegate;
    }

    /**
     * @param items the page, sorted by the delegate's comparator
     * @return true when the page joins what was stored: nothing was stored, the page met a stored
     *         item, or the page is the whole list. False means a gap may be left between the page
     *         and the stored items.
     */
    public boolean merge(List<T> items) {
        if (items.isEmpty()) {
            // an empty page has no bounds: it clears what is stored only as the whole list (top
            // and bottom), not as an empty first page of a 0-size request
            if (mAllowRemoveTop && mAllowRemoveBottom) {
                mDelegate.removeTop(null);
            }
            return true;
        }
        T top = items.get(0);
        T bottom = items.get(items.size() - 1);
        // With nothing stored, or a page that spans the whole list, the page joins trivially.
        // Otherwise a shared or known item must prove it.
        boolean joined = mDelegate.getWholeDatasetSize() == 0 || (mAllowRemoveTop && mAllowRemoveBottom);
        Comparator<T> comparator = mDelegate.getComparator();
        List<T> stored = mDelegate.getElements(top, bottom);
        // The walk below needs both lists in the comparator's order, and getElements promises no
        // order.
        Collections.sort(stored, comparator);
        List<T> deleted = new ArrayList<T>();
        int deletedPosition = 0;
        int i = 0;
        int j = 0;
        while (i < items.size() || j < stored.size()) {
            // Once the page is used up, each remaining stored item counts as stored-only. Once the
            // stored items are used up, each remaining page item counts as server-only. Example
            // with an ascending comparator: page [5,7,9] against stored [5,6,9] changes 5 at 0,
            // deletes 6 at position 1, adds 7 at 1 and changes 9 at 2.
            int order = i == items.size() ? 1 : j == stored.size() ? -1 : comparator.compare(items.get(i), stored.get(j));
            if (order == 0) {
                mDelegate.onElementChanged(items.get(i), stored.get(j), i);
                joined = true;
                i++;
                j++;
            } else if (order < 0) {
                // A server-only item that is already stored outside the range still ties the page
                // to stored data.
                joined |= mDelegate.hasElement(items.get(i));
                mDelegate.onElementAdded(items.get(i), i);
                i++;
            } else {
                if (deleted.isEmpty()) {
                    // All deletions are reported in one batch, at the page index where the first
                    // one was found.
                    deletedPosition = i;
                }
                deleted.add(stored.get(j++));
            }
        }
        if (!deleted.isEmpty()) {
            mDelegate.onElementsDeleted(deleted, deletedPosition);
        }
        // This runs after the in-range merge, so items just created inside the range stay within
        // the bounds.
        if (mAllowRemoveTop) {
            mDelegate.removeTop(top);
        }
        if (mAllowRemoveBottom) {
            mDelegate.removeBottom(bottom);
        }
        return joined;
    }

    /**
     * Applies a merge to the storage. Elements are passed as the page's items; positions are
     * indexes in the page.
     */
    public interface ContentMergerDelegate<T extends Identifier<?>, ID> {

        Comparator<T> getComparator();

        /**
         * The stored items from top to bottom, both included.
         */
        List<T> getElements(T top, T bottom);

        /**
         * Whether the item is stored anywhere, also outside the page's range.
         */
        boolean hasElement(T element);

        void onElementAdded(T element, int position);

        void onElementChanged(T serverElement, T storedElement, int position);

        /**
         * Removes the stored items above the bound (all of them for null) and returns how many.
         */
        int removeTop(T bound);

        int removeBottom(T bound);

        void onElementsDeleted(List<T> elements, int position);

        long getWholeDatasetSize();
    }
}
