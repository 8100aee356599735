/*
 * Lists messages found by a search and appends each new batch after dropping messages whose id is
 * already listed. It replaces the inherited row types with versions whose checkbox cannot select
 * rows. Those versions also label each row with its folder name, looked up through the data
 * manager. Rows for drafts and sent mail show the recipients in place of the sender.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.ProgressListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SearchMailMessagesAdapter")
public class SearchMessagesAdapter extends BaseMailMessageAdapter {
	private DataManager dataManager;
	private AccessCallBackHolder accessCallBacks;
	private final LayoutInflater inflater;

	public SearchMessagesAdapter(ProgressListener progressListener, Context context, AccessCallBackHolder accessCallBacks) {
		super(context, progressListener);
		// Starts empty so appendMessages and getView can use the list before any batch arrives.
		this.messages = new ArrayList<MailMessage>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
		this.accessCallBacks = accessCallBacks;
	}

	public void addMessages(Vector<MailMessage> messages) {
		this.appendMessages(messages);
	}

	private void appendMessages(List<MailMessage> newMessages) {
		// Notifying after each batch redraws the list with the new rows below the existing ones.
		this.messages.addAll(removeDuplicates(newMessages));
		notifyDataSetChanged();
	}

	@Override
	protected ViewType<?> createAvatarViewType() {
		return new AvatarViewType() {
			@Override
			void bindExtra(AvatarHolder vh, MailMessage msg) {
				bindAvatarFolderLabel(vh, msg);
			}

			@Override
			void bindAvatar(View convertView, AvatarHolder ah, MailMessage msg, int position) {
				super.bindAvatar(convertView, ah, msg, position);
				// With its listener and tag cleared and the container disabled, tapping the avatar
				// does not toggle selection here.
				ah.checkboxContainer.setOnClickListener(null);
				ah.checkboxContainer.setTag(null);
				ah.checkboxContainer.setEnabled(false);
			}

			void bindAvatarFolderLabel(AvatarHolder vh, MailMessage msg) {
				bindFolderLabel(vh, msg);
			}
		};
	}

	@Override
	protected ViewType<?> createNoAvatarViewType() {
		return new NoAvatarViewType() {
			@Override
			void bindSelection(View convertView, ViewHolder vh, MailMessage msg, int position) {
				super.bindSelection(convertView, vh, msg, position);
				vh.checkboxContainer.setOnClickListener(null);
				vh.checkboxContainer.setTag(null);
				// For rows without an avatar, the checkbox area is hidden entirely instead of
				// disabled.
				vh.checkboxContainer.setVisibility(View.GONE);
			}

			@Override
			void bindExtra(ViewHolder vh, MailMessage msg) {
				bindFolderLabel(vh, msg);
			}
		};
	}

	final void bindFolderLabel(ViewHolder vh, MailMessage msg) {
		MailBoxFolder folder = dataManager.getFolder(accessCallBacks, msg.getFolder());
		// A missing folder or an empty name hides the label, so a recycled row does not show an
		// earlier folder name.
		if (folder != null && !TextUtils.isEmpty(folder.getName())) {
			vh.folder.setVisibility(View.VISIBLE);
			vh.folder.setText(folder.getName());
		} else {
			vh.folder.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares ids only against messages already held, removes matches from the passed list itself
	 * and returns that same list; two equal ids within one batch both stay.
	 */
	private List<MailMessage> removeDuplicates(List<MailMessage> newMessages) {
		List<MailMessage> duplicates = new ArrayList<MailMessage>();
		for (MailMessage newMessage : newMessages) {
			for (MailMessage existMessage : messages) {
				if (newMessage.getId().equals(existMessage.getId())) {
					duplicates.add(newMessage);
					break;
				}
			}
		}
		newMessages.removeAll(duplicates);
		return newMessages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		if (position < messages.size()) {
			final MailMessage message = messages.get(position);
			v = getMessageView(position, convertView, message);
			// Drafts and sent mail show who the message went to, so the sender field is
			// overwritten after the normal binding.
			if (MailBoxFolder.isDraft(message.getFolder()) || MailBoxFolder.isSent(message.getFolder())) {
				TextView textView = (TextView) v.findViewById(R.id.sender);
				textView.setText(joinRecipients(message));
			}
			v.setVisibility(View.VISIBLE);
		} else {
			// Positions past the list get a hidden row from a plain inflated layout, reusing
			// convertView when one is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mail_list_item, null);
			}
			v = convertView;
			v.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * For emails ["a", "b", "c"] this gives "a, b, c"; an empty list gives an empty string.
	 */
	private static String joinRecipients(MailMessage mailMessage) {
		StringBuilder text = new StringBuilder();
		List<String> toStrings = mailMessage.getEmails();
		for (int i = 0; i < toStrings.size(); i++) {
			text.append(toStrings.get(i));
			if (i != toStrings.size() - 1) {
				text.append(", ");
			}
		}
		return text.toString();
	}
}
