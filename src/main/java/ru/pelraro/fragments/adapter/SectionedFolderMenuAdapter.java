/*
 * Builds a sectioned menu by adding the given sections in the order passed, and inflates a caption
 * row for each section header. MenuItem2 holds one menu entry, which FolderMenuAdapter renders.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

public class SectionedFolderMenuAdapter extends CompositeAdapter {

	public static final int TYPE_HEADER = 2;
	public static final int TYPE_FOLDER = 3;
	public static final int TYPE_DIVIDER = 5;

	public SectionedFolderMenuAdapter(Context context, Section... sections) {
		super(context);
		for (Section section : sections)
			addSection(section);
	}

	@Override
	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
		// Header rows reuse convertView and only reset the caption text.
		if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_list_section_item, parent, false);
		((TextView) convertView.findViewById(R.id.text)).setText(caption);
		return convertView;
	}

	/**
	 * Holds an entry's action, icon, title and optional end drawable, all in final fields.
	 */
	public static class MenuItem2 {

		public final Runnable action;
		final int iconRes;
		final String title;
		final int endDrawableRes;

		public MenuItem2(Runnable r, int iconRes, String title) {
			// Without an end drawable the resource is 0, which FolderMenuAdapter passes to the
			// text view as no drawable.
			this(r, iconRes, title, 0);
		}

		public MenuItem2(Runnable r, int iconRes, String title, int endDrawableRes) {
			super();
			action = r;
			this.iconRes = iconRes;
			this.title = title;
			this.endDrawableRes = endDrawableRes;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public String toString() {
			// Returns the title, so any code showing the object as a string shows its title.
			return title;
		}

	}

}
