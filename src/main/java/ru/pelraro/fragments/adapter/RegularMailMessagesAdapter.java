/*
 * Holds the mail headers of the data manager's current folder and renders each one through the
 * base adapter's message view. loadMailHeaders replaces the list and then prunes the selection.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.ProgressListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.V, tag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends BaseMailMessageAdapter {

	private static final Log LOG = Log.getLog(RegularMailMessagesAdapter.class);
	private static final boolean IS_REGULAR = true;

	private final CommonDataManager dataManager;
	

	public RegularMailMessagesAdapter(Context context, ProgressListener listener, AccessCallBackHolder holder) throws AccessibilityException {
		super(context, listener);
		dataManager = ((MailApplication) (context.getApplicationContext())).getDataManager();
		LOG.d("RegularMailMessagesAdapter constructor->updateDataSet()...");
		// Loading at construction means an access failure propagates out of the constructor.
		loadMailHeaders(holder);
	}

	public void loadMailHeaders(AccessCallBackHolder holder) throws AccessibilityException {
		try {
			messages = dataManager.getMailHeaders(holder, dataManager.getCurrentFolderId());
			pruneSelection();
		} catch (AccessibilityException e) {
			e.printStackTrace();
			// On failure the list becomes empty before the exception is rethrown, so the adapter
			// shows no rows rather than the previous ones.
			messages = new ArrayList<>();
			throw e;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position must be below the number of loaded messages; the wrapping endless adapter
		// serves its footer row itself.
		return getMessageView(position, convertView, messages.get(position));
	}

}
