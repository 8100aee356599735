/*
 * Drives a search box's drop-down from two sections: section 0 holds matching folder labels and
 * section 1 holds message suggestions, each with a caption drawn in getHeaderView. Typed text goes
 * through the Filter. performFiltering lower-cases and trims it, runs FolderListCommand for
 * message suggestions, sorts them by position and matches labels locally. publishResults then
 * hands both lists to the section adapters and refreshes. Sections must be added in that order
 * before filtering, since the adapters are fetched by index and cast.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.fragments.mailbox.FolderLabel;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.FolderListCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SearchSuggestAdapter2 extends CompositeAdapter implements Filterable {
	private static final int MAX_SUGGESTIONS = 5;
	private List<FolderLabel> suggestions;
	private final Context context;
	private final ApiHandler dataSource;
	private final MailboxContext mailboxContext;

	private final Filter filter;

	/**
	 * Orders by getPosition from highest to lowest, so positions 1, 3, 2 become 3, 2, 1; equal
	 * positions keep their order because Collections.sort is stable.
	 */
	static final Comparator<SearchSuggestion> POSITION_DESCENDING_COMPARATOR = new Comparator() {
		@Override
		public int compare(Object o, Object o2) {
			return compareByPosition((SearchSuggestion) o, (SearchSuggestion) o2);
		}

		public int compareByPosition(SearchSuggestion o, SearchSuggestion o2) {
			return o.getPosition() < o2.getPosition() ? 1 : o.getPosition() > o2.getPosition() ? -1 : 0;
		}
	};

	public SearchSuggestAdapter2(Context context, List<FolderLabel> suggestions, ApiHandler dataSource, MailboxContext mailboxContext) {
		super(context);
		this.context = context;
		this.dataSource = dataSource;
		this.mailboxContext = mailboxContext;

		this.suggestions = suggestions;

		this.filter = new SuggestionFilter();
	}

	/**
	 * Matching is a case-sensitive substring test on the search string, while the pattern passed in
	 * is already lower-cased. At most MAX_SUGGESTIONS are returned, in list order; null
	 * suggestions or empty text give an empty list.
	 */
	private List<FolderLabel> findSuggestions(String text) {
		List<FolderLabel> results = new ArrayList<FolderLabel>();
		if (suggestions != null && !TextUtils.isEmpty(text)) {

			for (FolderLabel suggestion : suggestions) {
				// Once five matches are collected, the next label ends the loop whether it matches
				// or not.
				if ((suggestion.getSearchString().contains(text)) && results.size() < MAX_SUGGESTIONS) {
					results.add(suggestion);
				} else if (results.size() >= MAX_SUGGESTIONS) {
					break;
				}
			}
		}
		return results;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	public void setSuggestions(List<FolderLabel> suggestions) {
		// The field keeps the first non-null list it is given, and findSuggestions searches that
		// list, while the section adapter receives every new list.
		if (this.suggestions == null) {
			this.suggestions = suggestions;
		}
		getSuggestionAdapter().setSuggestions(suggestions);
	}

	@Override
	protected View getHeaderView(String caption, int sectionNum, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(caption);
		return convertView;
	}

	private class SuggestionFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			final FilterResults res;
			// Null or blank input yields two empty lists, which clears both sections once
			// published.
			if (charSequence == null) {
				res = emptyResults();
			} else {
				String pattern = charSequence.toString().toLowerCase().trim();
				if (TextUtils.isEmpty(pattern.toString())) {
					res = emptyResults();
				} else {
					FolderListCommand command = new FolderListCommand(context, dataSource, mailboxContext, pattern.toString());
					command.execute();
					List<SearchSuggestion> messageSuggestionsList = command.getSuggestions();
					Collections.sort(messageSuggestionsList, POSITION_DESCENDING_COMPARATOR);

					res = buildResults(findSuggestions(pattern.toString()), messageSuggestionsList);
				}
			}
			return res;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// values holds the label list first and the message list second, as built by
			// buildResults.
			List<List> results = (List<List>) filterResults.values;
			if (results != null && results.size() > 1) {
				setSuggestions((List<FolderLabel>) results.get(0));
				MessageSuggestAdapter messageAdapter = getMessageAdapter();
				messageAdapter.setMessages(results.get(1));
			}
			// Runs even when no lists arrived, so the combined list re-reads its sections after
			// every filtering pass.
			SearchSuggestAdapter2.this.notifyDataSetChanged();

		}

		private FilterResults buildResults(List<FolderLabel> suggestions, List<SearchSuggestion> messages) {
			List<List> newResults = new ArrayList<List>();
			newResults.add(suggestions);
			newResults.add(messages);
			FilterResults res = new FilterResults();
			res.values = newResults;
			// The count totals the rows in both lists and leaves out headers.
			res.count = suggestions.size() + messages.size();
			return res;
		}

		private FilterResults emptyResults() {
			return buildResults(new ArrayList<FolderLabel>(), new ArrayList<SearchSuggestion>());
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Children are notified first, then the composite's own observers last; an observer
		// registered through this adapter is also on each child and may be called more than once.
		getMessageAdapter().notifyDataSetChanged();
		getSuggestionAdapter().notifyDataSetChanged();
		super.notifyDataSetChanged();
	}

	/**
	 * Depends on the message section having been added second.
	 */
	private MessageSuggestAdapter getMessageAdapter() {
		return (MessageSuggestAdapter) sections.get(1).adapter;
	}

	private SearchSuggestAdapter getSuggestionAdapter() {
		return (SearchSuggestAdapter) sections.get(0).adapter;
	}
}
