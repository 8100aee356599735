/*
 * Shows each key of a map as a list row with a title and a checkbox, and keeps a list of the
 * chosen map values. A row is checked when the selected list contains the value its key maps to.
 * Tapping a row adds or removes that value, marks the adapter modified and rebinds the rows. Taps
 * do nothing while the network is unavailable or the adapter is disabled. Row order follows a
 * snapshot of the map's key set, which is retaken on each notifyDataSetChanged.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.CheckBox;

import ru.pelraro.ConnectivityUtils;

public class FilterAdapter<T> extends BaseAdapter {

	private boolean enabled = true;

	private final Map<String, T> valuesByKey;
	/**
	 * Snapshot of the map's keys; positions index into this list, so changes to the map only
	 * appear after notifyDataSetChanged rebuilds it.
	 */
	private List<String> keys;
	/**
	 * Holds values, not keys, and is the very list given to the constructor, so the caller sees
	 * every toggle; getSelected returns the same list.
	 */
	private final List<T> selected;

	private final Context context;
	private final OnClickListener clickListener;

	/**
	 * Set to true by each row toggle; only setModified clears it.
	 */
	private boolean modified;

	public FilterAdapter(final Context context, final Map<String, T> values) {
		this(context, values, new ArrayList<T>());
	}

	public FilterAdapter(final Context context, final Map<String, T> values,
			final List<T> selectedValues) {
		this.context = context;
		valuesByKey = values;
		keys = new ArrayList<String>(valuesByKey.keySet());
		selected = selectedValues;
		clickListener = new ItemClickListener();
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getCount() {
		return keys == null ? 0 : keys.size();
	}

	@Override
	public Object getItem(final int position) {
		return getKey(position);
	}

	public String getKey(final int position) {
		return keys == null ? null : keys.get(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		final String key = keys.get(position);
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.push_filter_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			// The checkbox does not take taps itself, so a tap reaches the row's listener, which
			// changes the selection and lets the rebind redraw the box.
			holder.checkBox.setClickable(false);

			// The listener is attached only when a row is inflated; recycled rows keep it, and it
			// reads the key from the holder, which each bind refreshes.
			view.setOnClickListener(clickListener);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		if (key != null) {
			holder.title.setText(key);
			holder.key = key;
		}

		// The checked state comes only from the selection list, so two keys mapping to equal
		// values show the same state.
		if (selected.contains(valuesByKey.get(key))) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		applyEnabledState(view);

		return view;
	}

	private void applyEnabledState(final View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setEnabled(enabled);
		holder.checkBox.setEnabled(enabled);
	}

	@Override
	public void notifyDataSetChanged() {
		if (keys != null) {
			keys = new ArrayList<String>(valuesByKey.keySet());
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Rebinding through notifyDataSetChanged makes getView run applyEnabledState on every visible
	 * row.
	 */
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView title;
		CheckBox checkBox;
		String key;
	}

	public final List<T> getSelected() {
		return selected;
	}

	public final void selectAll() {
		// Neither select method notifies, so the caller must call notifyDataSetChanged to redraw
		// the rows.
		getSelected().clear();
		getSelected().addAll(valuesByKey.values());
	}

	public final void selectOnly(final T only) {
		getSelected().clear();
		getSelected().add(only);
	}

	public final boolean isModified() {
		return modified;
	}

	public final void setModified(final boolean modified) {
		this.modified = modified;
	}

	private class ItemClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			if (!ConnectivityUtils.isNetworkAvailable(context) || !enabled) {
				return;
			}
			final ViewHolder holder = (ViewHolder) v.getTag();
			final String key = holder.key;
			// Toggles the value: it is added when absent, and otherwise List.remove drops its
			// first occurrence.
			if (!selected.contains(valuesByKey.get(key))) {
				selected.add(valuesByKey.get(key));
			} else {
				selected.remove(valuesByKey.get(key));
			}
			modified = true;
			notifyDataSetChanged();
			// Each toggle clears the "already_send" flag in the default preferences; commit writes
			// it at once.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("already_send", false).commit();
		}
	}
}
