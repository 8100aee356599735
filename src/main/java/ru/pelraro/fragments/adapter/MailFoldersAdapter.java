/*
 * Shows the account's folders from the application's data manager, with an icon, a name, an unread
 * counter or clean button, and highlighting of the current folder. The constructor registers an
 * observer on account, folder and message data and loads the list once. Each later change reloads
 * the whole list and notifies the view, until unregister removes the observer. getView binds each
 * row through bindFolderView, which subclasses override to change the row, and a clean-button
 * click passes that folder to the FolderClickListener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.HighlightedTextView;
import ru.pelraro.fragments.view.HightLightedLayout;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

@Log.LogConfig(level = Log.Level.V, tag = "MailFoldersAdapter")
public class MailFoldersAdapter extends BaseAdapter {

	private static final Log LOG = Log.getLog(MailFoldersAdapter.class);

	private final Context context;
	private final LayoutInflater inflater;
	private final CommonDataManager dataManager;

	private List<MailBoxFolder> folders;
	private final FolderClickListener listener;

	/**
	 * Refreshes use a null callback holder, and an AccessibilityException is only printed, leaving
	 * the previous list in place.
	 */
	private final ResourceObserver folderObserver = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
	                                                                     "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
	                                                                     "vnd.android.cursor.item/vnd.com.my.mailbox.content.folder",
	                                                                     "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
	                                                                     "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

		public void onChanged() {
			super.onChanged();
			try {
				refreshFolders(null);
			} catch (AccessibilityException e) {
				e.printStackTrace();
			}
		}

		public void onInvalidated() {
			super.onInvalidated();
			// An invalidation is handled as a change, so it also reloads the folders.
			onChanged();
		}

	};

	public MailFoldersAdapter(Context context, FolderClickListener listener, AccessibilityErrorDelegate errorDelegate) throws AccessibilityException {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		dataManager = ((MailApplication) (this.context.getApplicationContext())).getDataManager();
		// Registered before the first load, and it stays registered until unregister is called.
		dataManager.registerObserver(folderObserver);
		this.listener = listener;
		// The first load reports access errors through errorDelegate and may throw out of the
		// constructor; getCount needs this list to be set.
		refreshFolders(new AccessCallBackHolder(errorDelegate, null));
	}

	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MailBoxFolder folder = getFolder(position);
		if (folder != null) {
			if ((convertView == null || !(convertView instanceof RelativeLayout) || !(convertView instanceof LinearLayout)))
				convertView = inflater.inflate(R.layout.folder_list_item, null);

			bindFolderView(folder, (HightLightedLayout) convertView, position);
		}
		convertView.setTag(R.id.folder_list, position);
		return convertView;
	}

	protected void bindFolderView(final MailBoxFolder folder, final HightLightedLayout view, final int position) {
		// The default tag holds the folder, while the position and the system-folder key use
		// separate tag keys.
		view.setTag(folder);
		applyFolderTag(folder, view);
		ImageView folderIcon = (ImageView) view.findViewById(R.id.left_icon);
		// Only sub-folders get the left padding from subfolder_padding.
		if (folder.isSubFolder()){
			int padding = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
			folderIcon.setPadding(padding, 0, 0, 0);
		}
		HighlightedTextView textView = (HighlightedTextView) view.findViewById(R.id.text);
		textView.setText(folder.getName(context));
		bindCounters(folder, view, position);
		// Row and text are highlighted only for the folder whose id matches the data manager's
		// current folder.
		view.setHighlighted(folder.getId() == dataManager.getCurrentFolderId());
		textView.setHighlighted(folder.getId() == dataManager.getCurrentFolderId());
		folderIcon.setImageResource(getFolderIconRes(folder));
	}

	private void bindCounters(final MailBoxFolder folder, final View view, final int position) {
		TextView buttonClean = (TextView) view.findViewById(R.id.button_clean);
		TextView counter = (TextView) view.findViewById(R.id.counter);
		// Folders with no messages show neither counter nor clean button.
		if (folder.getMessagesCount() > 0) {
			// Trash and spam show a clean button instead of the counter; its click hands this
			// folder to the listener if one was given.
			if (MailBoxFolder.isTrash(folder) || MailBoxFolder.isSpam(folder)) {
				counter.setVisibility(View.GONE);
				buttonClean.setVisibility(View.VISIBLE);
				buttonClean.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) listener.onFolderClicked(folder);
					}
				});
			} else {
				final int unreadCount = folder.getUnreadMessagesCount();
				counter.setText(String.valueOf(unreadCount));
				// The counter is hidden when nothing is unread, e.g. 0 unread out of 12 messages.
				counter.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
				buttonClean.setVisibility(View.GONE);
			}
		} else {
			counter.setVisibility(View.GONE);
			buttonClean.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	public void unregister() {
		dataManager.unregisterObserver(folderObserver);
	}

	public void refreshFolders(AccessCallBackHolder holder) throws AccessibilityException {
		// Replaces the whole list; holder may be null, as the observer passes it.
		folders = dataManager.getFolders(holder);
		notifyDataSetChanged();
	}

	public MailBoxFolder getFolder(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions past the end give -1 instead of throwing as getFolder would.
		return position < folders.size() ? getFolder(position).getId() : -1;
	}

	public static interface FolderClickListener {

		void onFolderClicked(MailBoxFolder folder);

	}

	private void applyFolderTag(MailBoxFolder folder, View view) {
		// Only inbox, drafts, sent, spam and trash get a view id and a tag string under
		// folder_tag_key; the checks run in this order and the first match wins.
		if (MailBoxFolder.isIncoming(folder)) {
			view.setId(R.string.inbox_folder);
			view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
		} else if (MailBoxFolder.isDraft(folder)) {
			view.setId(R.string.drafts_folder);
			view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
		} else if (MailBoxFolder.isSent(folder)) {
			view.setId(R.string.sent_folder);
			view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
		} else if (MailBoxFolder.isSpam(folder)) {
			view.setId(R.string.spam_folder);
			view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
		} else if (MailBoxFolder.isTrash(folder)) {
			view.setId(R.string.trash_folder);
			view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
		}
	}

	public int getFolderIconRes(MailBoxFolder folder) {
		// The checks run in order, so a password folder gets the lock icon even if it is also the
		// inbox; a folder matching none gets the generic icon.
		return folder.isPasswordFolder() ? R.drawable.ic_folder_lock_folder
		        : MailBoxFolder.isIncoming(folder) ? R.drawable.ic_folder_inbox
		                : MailBoxFolder.isSpam(folder) ? R.drawable.ic_folder_spam
		                        : MailBoxFolder.isSent(folder) ? R.drawable.ic_folder_sent
		                                : MailBoxFolder.isDraft(folder) ? R.drawable.ic_folder_drafts
		                                        : MailBoxFolder.isTrash(folder) ? R.drawable.ic_folder_trash : R.drawable.ic_folder;
	}

}
