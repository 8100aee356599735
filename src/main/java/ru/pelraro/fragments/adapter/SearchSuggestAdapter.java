/*
 * Shows search suggestions, one row per label, with an avatar, the label's key as the name and its
 * label text as the email. A null list counts as empty for count and item lookups.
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

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.FolderLabel;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class SearchSuggestAdapter extends BaseAdapter {

	private final Context context;
	private List<FolderLabel> suggestions;
	

	public SearchSuggestAdapter(Context context, List<FolderLabel> suggestions) {
		this.context = context;
		this.suggestions = suggestions;
	}

	public int getCount() {
		return (suggestions != null) ? suggestions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (suggestions != null) ? suggestions.get(position) : null;
	}

	public long getItemId(int position) {
		// The id is the suggestion's hash code, so equal suggestions share an id.
		return suggestions.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AvatarImageLoader avatarImageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
		FolderLabel labelSelf = suggestions.get(position);

		// A new row is inflated on every call; convertView is not reused.
		View v = LayoutInflater.from(context).inflate(R.layout.search_suggest_person, null);
		TextView name = (TextView) v.findViewById(R.id.contact_name);
		TextView email = (TextView) v.findViewById(R.id.contact_email);
		int contactAvatarWidth = context.getResources().getInteger(R.integer.avatar_size);
		// The avatar lookup uses both label and key, at the size given by the avatar_size integer
		// resource.
		avatarImageLoader.loadAvatar((ImageView) v.findViewById(R.id.contact_avatar), labelSelf.getLabel(), labelSelf.getKey(), contactAvatarWidth, context);
		name.setText(labelSelf.getKey());
		email.setText(labelSelf.getLabel());
		return v;
	}
	
	public void setSuggestions(List<FolderLabel> suggestion) {
		// Only replaces the list; the view shows it once notifyDataSetChanged is called.
		this.suggestions = suggestion;
	}
}
