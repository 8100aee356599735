/*
 * Contract for adapters that supply a per-position tab icon, as a drawable or a resource id, and
 * accept change observers.
 */
package ru.pelraro.fragments.view;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;

public interface PagerIconProvider {
    public abstract Drawable getIcon(int position);
	public abstract int getIconResource(int position);
    public abstract void addObserver(DataSetObserver observer);
    public abstract void removeObserver(DataSetObserver observer);
}
