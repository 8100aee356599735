/*
 * Shows the same folder list as its parent as a plain picker in which one folder, chosen by id, is
 * disabled. Each bound row loses its counter, clean button, divider margin and highlighting, and
 * its enabled state follows isEnabled.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.my.mail.R;

import ru.pelraro.fragments.view.HighlightedTextView;
import ru.pelraro.fragments.view.HightLightedLayout;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class ExcludedFolderAdapter extends MailFoldersAdapter {

	private long excludedFolderId;

	public ExcludedFolderAdapter(Context context, FolderClickListener listener, AccessibilityErrorDelegate errorDelegate, long excludedFolderId) throws AccessibilityException {
		super(context, listener, errorDelegate);
		this.excludedFolderId = excludedFolderId;
	}

	@Override
	protected void bindFolderView(MailBoxFolder folder, HightLightedLayout view, int position) {
		super.bindFolderView(folder, view, position);
		hideCounter(view);
		hideCleanButton(view);
		resetDividerMargin(view);
		view.setHighlighted(false);
		HighlightedTextView textView = (HighlightedTextView) view.findViewById(R.id.text);
		textView.setHighlighted(false);
		// Greys out the row view itself, while the list's clickability comes from isEnabled.
		setItemEnabled(view, position);
	}

	private void setItemEnabled(View view, int position) {
		if (!isEnabled(position)) {
			view.setEnabled(false);
		} else {
			view.setEnabled(true);
		}
	}

	private void hideCounter(View view) {
		View counter = view.findViewById(R.id.counter);
		counter.setVisibility(View.GONE);
	}

	private void resetDividerMargin(View view) {
		View divider = view.findViewById(R.id.folder_divider);
		LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) divider.getLayoutParams();
		// Changes the existing layout params object; the divider's parent must give it
		// LinearLayout params or the cast fails.
		margins.setMargins(0, 0, 0, 0);
	}

	private void hideCleanButton(View view) {
		View button = view.findViewById(R.id.button_clean);
		button.setVisibility(View.GONE);
	}

	@Override
	public boolean isEnabled(int position) {
		// getFolder indexes the folder list directly, so position must lie within it.
		return excludedFolderId != getFolder(position).getId();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list consult isEnabled for each row.
		return false;
	}

}
