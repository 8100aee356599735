/*
 * Merges several child adapters into one list, with an optional header row before each section
 * that subclasses draw in getHeaderView. getCount, getItemViewType, getItem and getView walk the
 * sections in the same order and skip empty ones. Each subtracts a section's row count from the
 * position until the position falls inside a section, then maps it to the child's local index, one
 * less when there is a header. View types are packed by giving headers type 0 and shifting each
 * section's child types past the type counts of the sections before it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeAdapter extends BaseAdapter {

	protected List<Section> sections = new ArrayList<Section>();
	private static int headerViewType = 0;
	private Context context;

	public CompositeAdapter(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addSection(String title, Adapter adapter) {
		sections.add(new Section(title, adapter));
	}

	public void addSection(Section section) {
		sections.add(section);
	}

	public void removeSection(int sectionIndex) {
		sections.remove(sectionIndex);
	}

	@Override
	public int getViewTypeCount() {
		// The extra 1 reserves the header type, so sections with 1 and 2 view types report 4.
		int count = 1;
		for (Section section : sections) {
			count += section.adapter.getViewTypeCount();
		}
		return count;
	}

	public boolean isHeaderVisible() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// section item types are shifted past the header type
		int type = headerViewType + 1;
		for (Section section : sections) {
			int realSize = section.adapter.getCount();
			if (realSize != 0) {
				if (position == 0 && section.hasHeader) {
					return headerViewType;
				}
				if (section.hasHeader) {
					realSize++;
				}
				if (position < realSize) {
					int localPosition = section.hasHeader ? position - 1 : position;
					return type + section.adapter.getItemViewType(localPosition);
				}
				position -= realSize;
			}
			// Empty sections still advance the offset, so each section's type range stays fixed:
			// with sections of 1, 1 and 2 types the ranges are 1, 2 and 3-4 whether or not the
			// middle one is empty.
			type += section.adapter.getViewTypeCount();
		}
		// Reached only when the position lies past every section.
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are not clickable; any other row, including an out-of-range one reporting
		// -1, is enabled.
		return getItemViewType(position) != headerViewType;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Section section : sections) {
			int realSize = section.adapter.getCount();
			// Empty sections add no rows, not even their header; sections of 2 items with a
			// header, 0 items with a header and 3 items without give 3 + 0 + 3 = 6.
			if (realSize != 0 && section.hasHeader) {
				realSize++;
			}
			total += realSize;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			int realSize = section.adapter.getCount();
			if (realSize == 0) {
				continue;
			}
			if (position == 0 && section.hasHeader) {
				// For a header row the Section itself is returned, not a child item.
				return section;
			}
			if (section.hasHeader) {
				realSize++;
			}
			if (position < realSize) {
				int localPosition = section.hasHeader ? position - 1 : position;
				return section.adapter.getItem(localPosition);
			}
			// With the sections above, position 4 becomes 1 after the first section's 3 rows,
			// skips the empty one, and lands on item 1 of the third.
			position -= realSize;
		}
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Only children present at registration get the observer, so a section added later does
		// not forward its changes to it.
		for (Section section : sections) {
			section.adapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		for (Section section : sections) {
			section.adapter.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Section section : sections) {
			int realSize = section.adapter.getCount();
			if (realSize == 0) {
				// Counted for empty sections too, so the index passed to getHeaderView matches the
				// position in sections.
				sectionIndex++;
				continue;
			}
			if (position == 0 && section.hasHeader) {
				return getHeaderView(section.title, sectionIndex, convertView, parent);
			}
			if (section.hasHeader) {
				realSize++;
			}
			if (position < realSize) {
				int localPosition = section.hasHeader ? position - 1 : position;
				return section.adapter.getView(localPosition, convertView, parent);
			}
			position -= realSize;
			sectionIndex++;
		}
		return null;
	}

	public Adapter getAdapter(int section) {
		return sections.get(section).adapter;
	}

	public Section getSection(int section) {
		return sections.get(section);
	}

	protected abstract View getHeaderView(String caption, int sectionNum, View convertView, ViewGroup parent);

	/**
	 * Pairs a child adapter with its header caption; the one-argument constructor gives a section
	 * with no header row.
	 */
	public static class Section {
		private final String title;
		protected final Adapter adapter;
		private final boolean hasHeader;

		public Section(String title, Adapter theAdapter, boolean hasHeader) {
			this.title = title;
			adapter = theAdapter;
			this.hasHeader = hasHeader;
		}

		public Section(String title, Adapter adapter) {
			this(title, adapter, true);
		}

		public Section(Adapter adapter) {
			this("", adapter, false);
		}
	}

}
