/*
 * Shows search suggestions as single text rows and reuses inflated rows through a holder kept in
 * the view's tag. The list is set only by setMessages, and the adapter has no rows until then.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.mail.R;

import java.util.List;

import org.holoeverywhere.widget.TextView;

import ru.pelraro.fragments.mailbox.SearchSuggestion;

public class MessageSuggestAdapter extends BaseAdapter {
	private Context context;
	private List<SearchSuggestion> messages;

	public MessageSuggestAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return messages != null ? messages.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return messages != null ? messages.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Unlike getCount and getItem, this reads messages without a null check; the list asks
		// only for positions below getCount, which is 0 while messages is unset.
		final String message = messages.get(i).getText();
		final ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.search_suggest_message, null);
			holder = new ViewHolder();
			holder.text = (TextView) view.findViewById(R.id.suggestion);
			// Keeping the holder in the tag lets recycled rows skip findViewById.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (message != null) {
			holder.text.setText(message);
		}
		return view;
	}

	private static class ViewHolder {
		TextView text;
	}

	public void setMessages(List<SearchSuggestion> messages) {
		this.messages = messages;
	}
}
