/*
 * Fragment state pager adapter that also keeps its own set of DataSetObservers and implements
 * PagerIconProvider with no icons by default: a null drawable and resource 0. addObserver and
 * removeObserver manage that set. notifyDataSetChanged updates the pager first and then notifies
 * those observers.
 */
package ru.pelraro.fragments.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class ObservablePagerAdapter extends FragmentStatePagerAdapter implements PagerIconProvider {
    private final DataSetObservable observable = new DataSetObservable();

    public ObservablePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Drawable getIcon(int position) {
        return null;
    }

	@Override
	public int getIconResource(int position) {
		return 0;
	}

	@Override
    public void addObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
	}

    @Override
    public void removeObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        // The FragmentStatePagerAdapter notification is called, then this adapter's observers
        // are notified.
        super.notifyDataSetChanged();
        // Observers run after the pager has processed the change.
        observable.notifyChanged();
    }
}
