/*
 * Fetches one page of a folder's message list from cgi-bin/checknew together with the account's
 * folder list. It turns the JSON array reply into MailBoxFolder and MailMessage objects. buildUri
 * encodes the folder, count and start offset. handleResponse reads folders from index 8 and checks
 * that the requested folder is among them, then reads the new-message count from index 7 and the
 * messages from index 9. If the folder is absent, the status becomes ERROR_FOLDER_NOT_EXIST and
 * messages stays null. Results are left in public fields for the caller to read after execution.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.AnalyticsManager;

@Log.LogConfig(level = Log.Level.D, tag = "MailListRequestCommand")
public class MailListCommand extends GzipServerCommand {

	/**
	 * Null until the reply has been parsed for an existing folder.
	 */
	public List<MailMessage> messages;

	public int messageCount;

	public int startMessage;

	/**
	 * Taken from index 7 of the reply; stays 0 if the folder check fails.
	 */
	public int newMessageCount = 0;

	/**
	 * Rebuilt on each parsed reply, leaving out the folder whose id is 500003.
	 */
	public List<MailBoxFolder> folders;
	private final long folderId;
	private static final Log LOG = Log.getLogger(MailListCommand.class);
	private final String accountName;

	/**
	 * The login is read from the profile once, at construction, and is stamped on every folder and
	 * message. reportError also decides whether the dispatch handler is told when parsing
	 * completes.
	 */
	public MailListCommand(Context context, ApiHandler dispatchHandler,
			MailboxContext mailboxContext, int messageCount, int startMessage,
			long folderId, boolean reportError) {
		super(context, dispatchHandler, mailboxContext);
		this.folderId = folderId;
		accountName = mailboxContext.getProfile().getLogin();
		setReportErrors(reportError);
		this.messageCount = messageCount;
		this.startMessage = startMessage;
	}

	/**
	 * Takes the folder id from the context's current folder.
	 */
	public MailListCommand(Context context, ApiHandler dispatchHandler,
			MailboxContext mailboxContext, int messageCount, int startMessage,
			boolean reportError) {
		this(context, dispatchHandler, mailboxContext, messageCount,
				startMessage, mailboxContext.getFolderId(), reportError);
	}

	public List<MailMessage> getMessages() {
		return messages;
	}

	/**
	 * Linear scan for folderId; folders must already be set by handleResponse, or the loop throws
	 * NullPointerException.
	 */
	boolean containsFolder() {
		boolean res = false;
		for (final MailBoxFolder folder : folders) {
			if (folder.getId() == folderId) {
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	protected void handleResponse(HttpResult result) {
		try {
			AnalyticsManager.trackMailListRequest(context);
			// The reply is a top-level JSON array whose parts are read by fixed index.
			JSONArray jsonObject = new JSONArray(result.getBodyString());

			JSONArray jsonFolders = jsonObject.getJSONArray(8);
			final int jfolderscount = jsonFolders.length();

			folders = new ArrayList<MailBoxFolder>();
			for (int fi = 0; fi < jfolderscount; fi++) {
				final JSONArray jfolder = jsonFolders.getJSONArray(fi);
				final MailBoxFolder f = new MailBoxFolder(jfolder);
				f.setAccountName(accountName);
				// The index is the position in the server array and is set before the skip below,
				// so skipped folders leave gaps. For example, if the second entry is skipped, the
				// kept folders have indexes 0, 2 and 3.
				f.setIndex(fi);
				if (f.getId() == 500003) {
					continue;
				}
				folders.add(f);
			}

			// Runs after the skip, so a request for folder 500003 ends in ERROR_FOLDER_NOT_EXIST.
			if (!containsFolder()) {
				setStatus(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST);
			} else {
				newMessageCount = jsonObject.getInt(7);
				final JSONArray jsonMessages = jsonObject.getJSONArray(9);
				int jdatacount = jsonMessages.length();
				messages = new ArrayList<MailMessage>();
				for (int i = 0; i < jdatacount; i++) {
					final JSONArray jsonMessage = jsonMessages
							.getJSONArray(i);
					final MailMessage message = new MailMessage(jsonMessage);
					message.setAccountName(accountName);
					// Each message is tagged with the requested folder, not with a folder read
					// from the reply.
					message.setmFolder(folderId);
					messages.add(message);
				}
				// Only commands built with reportError true notify the dispatch handler, and only
				// on this success path.
				if (isReportErrors()) {
					getDispatchHandler().onSyncComplete(this);
				}
			}

		} catch (JSONException e) {
		}
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
		// For example, folderId 0, messageCount 50 and startMessage 0 append
		// cgi-bin/checknew?force=1&sortby=D&folder=0&count=50&start_msg=0&mobile=1&noF=N&noMsg=N
		// to the base builder.
		return builder.appendPath("cgi-bin").appendPath("checknew")
                .appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("sortby", "D")
                .appendQueryParameter("folder", String.valueOf(folderId))
                .appendQueryParameter("count", String.valueOf(messageCount))
                .appendQueryParameter("start_msg", String.valueOf(startMessage))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("noF", "N")
                .appendQueryParameter("noMsg", "N").build();
	}

}
