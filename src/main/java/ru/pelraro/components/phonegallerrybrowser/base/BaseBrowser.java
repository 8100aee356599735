/*
 * Base activity for gallery browsers. It keeps the set of selected items and answers selection
 * queries against it, and it saves that set in the instance-state bundle so it survives
 * recreation. The Home action steps back through the fragment back stack.
 */
package ru.pelraro.components.phonegallerrybrowser.base;

import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashSet;

import org.holoeverywhere.app.Activity;

public abstract class BaseBrowser<T, T1> extends Activity implements SelectionHost<T>, SelectionCallback<T1> {
	
	public final static String FILE_SET_EXTRA = "EXT_FILE_SET";
	private static final String SELECTED_FILES_KEY = "selected_files";

	/**
	 * Set semantics make selecting an item twice a no-op. The field is reassigned on restore, so a
	 * reference taken before onCreate goes stale.
	 */
	protected HashSet<T1> selectedFiles = new HashSet<T1>();

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SELECTED_FILES_KEY, selectedFiles);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectedFiles = (HashSet<T1>) savedInstanceState.getSerializable(SELECTED_FILES_KEY);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Home pops the top fragment transaction; the activity itself is not finished here.
			getSupportFragmentManager().popBackStack();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void setSelected(final T1 item, final boolean selected) {
		if (selected) {
            selectedFiles.add(item);
        }
        else {
        	selectedFiles.remove(item);
        }
	}
	
	@Override
	public boolean isSelected(final T1 item) {
		return selectedFiles.contains(item);
	}
}
