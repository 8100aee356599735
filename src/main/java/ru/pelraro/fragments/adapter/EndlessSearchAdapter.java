/*
 * Wraps search results and appends a footer row that, when shown, calls the data manager's
 * searchMailMessages for the next page. Whether more pages exist comes only from the mail box
 * manager's sync state; the constructor registers this adapter as a sync listener to receive it.
 * pageIndex counts requested pages, and requestedCount allows one request per result count.
 * Tapping the footer repeats the current page when the network is available.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleAccessor;

public class EndlessSearchAdapter extends EndlessAdapter implements MailBoxManager.SyncStateListener {

	private final Context context;
	private final MailBoxManager mailBoxManager;
	private final MailboxSearch search;
	/**
	 * Last requested page number; it starts at 0, so the first automatic request asks for page 1.
	 */
	private int pageIndex;
	/**
	 * Result count at the last page request, or -1 before any request.
	 */
	private int requestedCount = -1;

	private DataManager dataManager;
	private final SimpleAccessor accessor;

	public EndlessSearchAdapter(MailBoxManager mailBoxManager, Context context, SearchMessagesAdapter wrapped, MailboxSearch search, DataManager dataManager, SimpleAccessor track) {
		super(wrapped);
		this.context = context;
		this.mailBoxManager = mailBoxManager;
		this.search = search;
		this.mailBoxManager.addSyncListener(this);
		this.dataManager = dataManager;
		accessor = track;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The next page is requested only when results exist and hasMore is set, which follows the
		// sync state, and only once per result count.
		if (getWrappedAdapter().getCount() != 0 && position == getWrappedAdapter().getCount() && hasMore()
				&& requestedCount != getWrappedAdapter().getCount()) {
			// Recorded before the asynchronous request, so redrawing the footer at the same count
			// does not request again.
			requestedCount = getWrappedAdapter().getCount();
			final AccessibilityAction action = new AccessibilityAction() {

				@Override
				public void access(AccessCallBackHolder accessCallBack) throws AccessibilityException {
					// pageIndex is incremented before the request, so each new result count asks
					// for a new page.
					dataManager.searchMailMessages(accessCallBack, 60, ++pageIndex, null, search);
				}

			};
			accessor.access(action, new AccessCallBack() {

				@Override
				public void onAccessed() {
					// onAccessed retries the same action, while a denied or cancelled access is
					// ignored and the footer stays.
					accessor.access(action, this);
				}

				@Override
				public void onAccessDenied() {}

				@Override
				public boolean onCancelled() {
					return false;
				}

			});
			// A fresh footer is created each time a request starts.
			setFooter(createFooterView(parent));
			view = getFooter();
		} else if (position == getWrappedAdapter().getCount()) {
			// Otherwise the existing footer is reused, and one is built only if none exists yet.
			if (getFooter() == null) {
				setFooter(createFooterView(parent));
			}
			view = getFooter();
		} else {
			view = getWrappedAdapter().getView(position, convertView, parent);
		}
		return view;
	}

	protected View createFooterView(final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.additional_loading_layout, parent, false);
		// Auto-loading is passed as off, so this footer loads only on click.
		return StatusViewBinder.bindStatus(view, context, false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without network the click does nothing.
				if (ConnectivityUtils.isNetworkAvailable(context)) {
					notifyDataSetChanged();
					final AccessibilityAction action = new AccessibilityAction() {

						@Override
						public void access(AccessCallBackHolder accessCallBack) throws AccessibilityException {
							// Uses pageIndex without incrementing it, so it repeats the last
							// requested page, e.g. page 1 after the first automatic request.
							dataManager.searchMailMessages(accessCallBack, 60, pageIndex, null, search);
						}

					};
					accessor.access(action, new AccessCallBack() {

						@Override
						public void onAccessed() {
							accessor.access(action, this);
						}

						@Override
						public void onAccessDenied() {}

						@Override
						public boolean onCancelled() {
							return false;
						}

					});
				}
			}
		}, true);
	}

	protected boolean loadMore() {
		return true;
	}

	public Object getItem(int position) {
		// The footer row has no item.
		return position == getWrappedAdapter().getCount() ? null : super.getItem(position);
	}

	protected void onLoadComplete() {}

	@Override
	public void onSyncStateChanged(boolean isSyncing) {
		// More results are assumed only while syncing, and the notify redraws the footer row.
		setHasMore(isSyncing);
		notifyDataSetChanged();
	}

}
