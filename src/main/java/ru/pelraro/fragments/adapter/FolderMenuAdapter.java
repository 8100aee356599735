/*
 * Lists menu entries; each row shows the entry's icon, its title and an optional drawable at the
 * end of the title.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

public class FolderMenuAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private List<SectionedFolderMenuAdapter.MenuItem2> items;

	public FolderMenuAdapter(Context context, List<SectionedFolderMenuAdapter.MenuItem2> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, and icon, text and end drawable are all reset, so
		// nothing from the previous entry remains.
		if (convertView == null) convertView = inflater.inflate(R.layout.folder_list_item, null);
		((ImageView) convertView.findViewById(R.id.left_icon)).setImageResource(getItemAt(position).iconRes);
		final int imageRes = getItemAt(position).endDrawableRes;
		TextView textView = (TextView) convertView.findViewById(R.id.text);
		textView.setText(getItemAt(position).title);
		// An endDrawableRes of 0 means no end drawable.
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageRes, 0);
		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public SectionedFolderMenuAdapter.MenuItem2 getItemAt(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell entries apart.
		return 0;
	}

}
