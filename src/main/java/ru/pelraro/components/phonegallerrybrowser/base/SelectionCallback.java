/*
 * Contract for marking items selected or deselected and querying that.
 */
package ru.pelraro.components.phonegallerrybrowser.base;

public interface SelectionCallback<T> {
	void setSelected(final T item, final boolean selected);
	boolean isSelected(final T item);
}
