/*
 * Wraps a message-list adapter and adds one trailing footer row that shows loading status,
 * fetching the next page of mail headers for the current folder as the user scrolls near the end.
 * getView drives loadIfNeeded, which uses lastRequestedPosition, requestedCount and hasMore to
 * decide whether requestNextPage should ask the data manager for headers starting at the current
 * row count. A resource observer reloads the wrapped adapter's headers and recomputes hasMore
 * whenever folder or message data changes; register adds it and unregister removes it. When the
 * data manager reports an empty cache, a posted task turns auto-loading off until a later getView
 * or footer click turns it back on.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.my.mail.R;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.Flurry;

@Log.LogConfig(level = Log.Level.V, tag = "EndlessRegularAdapter")
public class EndlessRegularAdapter extends EndlessAdapter implements DataManager.CacheEmptyObserver {

	private static final Log LOG = Log.getLog(EndlessRegularAdapter.class);
	/**
	 * Number of rows before the end of the loaded list at which the next page is requested.
	 */
	private static final int PREFETCH_DISTANCE = 10;

	private final Context context;
	private final CommonDataManager dataManager;
	/**
	 * Highest row position passed to loadIfNeeded since the last reset; a negative value makes the
	 * next call force a load.
	 */
	private int lastRequestedPosition = -1;
	/**
	 * Wrapped row count when the last page was requested, so each count triggers at most one
	 * prefetch request.
	 */
	private int requestedCount = -1;
	/**
	 * Created with the constructing thread's looper, so the posted reload task runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final FolderIdListener folderListener;
	/**
	 * On any change to the observed folder or message data, reloads the headers through the
	 * accessor; if access is cancelled or denied, the current folder id goes to folderListener
	 * instead.
	 */
	private final ResourceObserver folderObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
	                                                                     "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
	                                                                     "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message") {

		public void onChanged() {
			super.onChanged();
			AccessibilityAction action = new AccessibilityAction() {

				@Override
				public void access(AccessCallBackHolder accessCallBack) throws AccessibilityException {
					((RegularMailMessagesAdapter) getWrappedAdapter()).loadMailHeaders(accessCallBack);
					refreshHasMore(accessCallBack);
					notifyDataSetChanged();
				}

			};
			// onAccessed retries the same action with the same callback, while onCancelled and
			// onAccessDenied both fall back to notifying the folder listener.
			accessor.access(action, new AccessCallBack() {

				@Override
				public boolean onCancelled() {
					folderListener.onFolderChanged(dataManager.getCurrentFolderId());
					return false;
				}

				@Override
				public void onAccessed() {
					accessor.access(action, this);
				}

				@Override
				public void onAccessDenied() {
					folderListener.onFolderChanged(dataManager.getCurrentFolderId());
				}

			});
		}

		public void onInvalidated() {
			super.onInvalidated();
			// Resetting the mark makes the next getView force a page request, even for a row seen
			// before.
			lastRequestedPosition = -1;
			onChanged();
			notifyDataSetInvalidated();
		}

	};

	private final ReloadTask reloadTask;
	private final SimpleAccessor accessor;

	public EndlessRegularAdapter(Context context, BaseAdapter wrapped, CommonDataManager dataManager, FolderIdListener listener,
	        AccessCallBackHolder accessCallBack, SimpleAccessor track) throws AccessibilityException {
		super(wrapped);
		reloadTask = new ReloadTask();
		this.context = context;
		this.dataManager = dataManager;
		folderListener = listener;
		// Runs before accessor is assigned, since it needs only the data manager and the wrapped
		// adapter, whose current count sets hasMore; an AccessibilityException escapes the
		// constructor.
		refreshHasMore(accessCallBack);
		accessor = track;
	}

	protected boolean loadMore() {
		return true;
	}

	public Object getItem(int position) {
		// The row just past the wrapped rows is the footer, which has no item.
		return position == getWrappedAdapter().getCount() ? null : super.getItem(position);
	}

	protected void onLoadComplete() {}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every displayed row, footer included, is a chance to prefetch.
		loadIfNeeded(position);
		View view;
		if (position == getWrappedAdapter().getCount()) {
			// A new footer view is inflated on every call for this row, so its status reflects the
			// current autoLoad value.
			setFooter(createFooterView(parent));
			// Position 0 means the wrapped list is empty, so showing the footer then is not
			// recorded as a load-more.
			if (position > 0) Flurry.trackLoadMore();
			view = getFooter();
		} else {
			view = getWrappedAdapter().getView(position, convertView, parent);
		}
		return view;
	}

	protected View createFooterView(final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.additional_loading_layout, parent, false);
		return StatusViewBinder.bindStatus(view, context, autoLoad, new View.OnClickListener() {

			public void onClick(View v) {
				// Clicking the footer marks more data as available and calls loadIfNeeded on the
				// adapter's last row; if autoLoad was off and the network is up, that call turns
				// it back on and forces a request.
				notifyDataSetChanged();
				setHasMore(true);
				loadIfNeeded(getCount() - 1);
			}

		}, false);
	}

	public ListAdapter getWrappedAdapter() {
		return super.getWrappedAdapter();
	}

	public void register() {
		// Must be paired with unregister; resetting the mark forces a load on the first getView,
		// and setting owner lets a posted reload task act on this adapter again.
		dataManager.registerObserver(folderObserver);
		lastRequestedPosition = -1;
		reloadTask.owner = this;
	}

	public void unregister() {
		dataManager.unregisterObserver(folderObserver);
		// Clearing owner and removing pending callbacks make an already posted reload task do
		// nothing.
		reloadTask.owner = null;
		handler.removeCallbacks(reloadTask);
	}

	private void refreshHasMore(AccessCallBackHolder holder) {
		MailBoxFolder folder = dataManager.getFolder(holder, dataManager.getCurrentFolderId());
		// A missing folder counts as zero messages, so hasMore becomes false; with 120 messages in
		// the folder and 50 rows loaded, hasMore is true.
		int count = folder != null ? folder.getMessagesCount() : 0;
		setHasMore(count > getWrappedAdapter().getCount());
	}

	// Requests the next page when the list comes close to its end, or at once after auto-loading was switched back on.
	private void loadIfNeeded(int position) {
		boolean needForceLoad = false;
		// With autoLoad off, the method acts only when the network is available, and then turns
		// auto-loading on.
		if (autoLoad || ConnectivityUtils.isNetworkAvailable(context)) {
			if (!autoLoad) {
				autoLoad = true;
				// Lowering the mark by one lets the current position pass the check below even if
				// it was already reached: mark 49 and position 49 gives 48 < 49.
				lastRequestedPosition--;
				needForceLoad = true;
			}

			// The mark is negative at first and after a reset by register or onInvalidated.
			if (lastRequestedPosition < 0) needForceLoad = true;
			if (lastRequestedPosition < position) {
				lastRequestedPosition = position;
				boolean needLoading;
				// Loads when the requested row is within PREFETCH_DISTANCE rows of the end, once per
				// loaded count: with 50 loaded rows, the first of row 40 or a later row triggers it.
				needLoading = (lastRequestedPosition + PREFETCH_DISTANCE >= getWrappedAdapter().getCount()
						&& requestedCount != getWrappedAdapter().getCount());
				// A forced load skips the requestedCount check, so it can repeat a request for the
				// same count.
				needLoading |= (needForceLoad);
				// Nothing is requested once hasMore is false.
				if (hasMore() && needLoading) requestNextPage(position);
			}
		}
	}

	private void requestNextPage(int position) {
		// Recorded before the asynchronous call, so further scrolling at the same count does not
		// request again.
		requestedCount = getWrappedAdapter().getCount();
		final AccessibilityAction action = new AccessibilityAction() {

			@Override
			public void access(AccessCallBackHolder accessCallBack) throws AccessibilityException {
				// Passes the current row count as the starting offset, and this adapter as the
				// observer told when the cache becomes empty.
				dataManager.getMailHeader(accessCallBack, dataManager.getCurrentFolderId(), getWrappedAdapter().getCount(), EndlessRegularAdapter.this);
			}

		};
		// Uses the same retry and fallback handling as the observer's reload.
		accessor.access(action, new AccessCallBack() {

			@Override
			public boolean onCancelled() {
				folderListener.onFolderChanged(dataManager.getCurrentFolderId());
				return false;
			}

			@Override
			public void onAccessed() {
				accessor.access(action, this);
			}

			@Override
			public void onAccessDenied() {
				folderListener.onFolderChanged(dataManager.getCurrentFolderId());
			}

		});
	}

	@Override
	public void onCacheBecameEmpty() {
		// Posted rather than run directly, so the auto-load switch happens on the handler's
		// thread.
		handler.post(reloadTask);
	}

	/**
	 * Receives the current folder id when a data access is cancelled or denied.
	 */
	public interface FolderIdListener {

		public void onFolderChanged(long l);
	}

	/**
	 * Static, so it holds no implicit reference to the adapter; register and unregister set and
	 * clear owner.
	 */
	private static final class ReloadTask implements Runnable {

		private EndlessRegularAdapter owner;

		public void run() {
			if (owner != null) owner.setAutoLoad(false);
		}

	}

}
