/*
 * Loads the first page of message headers for each folder of the current account.
 * FoldersQueryCommand reads the account's folders with access_type 0 into the shared folders list.
 * It then queues a LoadFolderHeadersCommand for the head of the list, or for a new MailBoxFolder
 * marked initial when the list is empty. Each LoadFolderHeadersCommand runs the inherited header
 * check only when fewer local messages exist than the first page needs. It then queues the next
 * folder removed from the list, so every queued folder is handled once. setFolderId moves the
 * chosen folder to the front of the remaining list.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.I, tag = "HeadersPrefetch")
public class HeadersPrefetch extends FolderAwareCommand
{
	
	private static final Log LOG = Log.getLog(HeadersPrefetch.class);

	/**
	 * Used both as the request page size and as the local-count threshold in hasUnloadedHeaders.
	 */
	private static final int PAGE_SIZE = 20;
	private List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
	private final MailboxContext mailboxContext;
	private final AsyncDbHandler dbHandler;
	private final Dao<MailBoxFolder, Integer> foldersDao;

	public HeadersPrefetch(CommonDataManager mailManager, MailboxContext mailboxContext)
	{
		super(mailManager, mailboxContext);
		this.mailboxContext = mailboxContext;
		this.dbHandler = new AsyncDbHandler();
		
		foldersDao = MailContentProvider.getFoldersDao(mContext);
		addCommand(new FoldersQueryCommand());
	}
	
	@Override
	public void setFolderId(final long folderId)
	{
		super.setFolderId(folderId);
		// moves the given folder to the front
		Collections.sort(folders, new Comparator()
		{
			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareFolders((MailBoxFolder) lhs,
						(MailBoxFolder) rhs);
			}

			public int compareFolders(MailBoxFolder folder1, MailBoxFolder folder2)
			{
				return folder1.getId() == folderId ? -1 : 0;
			}
		});
	}

	private class FoldersQueryCommand extends Command
	{

		@Override
		protected void onExecute()
		{
			QueryBuilder<MailBoxFolder, Integer> queryBuilder;
			try
			{
				queryBuilder = foldersDao.queryBuilder();
				queryBuilder.where()
					.eq("account", HeadersPrefetch.this.getMailboxContext().getProfile().getLogin())
					.and()
					.eq("access_type", 0);
				// Replaces the list with the query result. On any caught exception the previous
				// list stays, empty at first, which leads to the initial path in onDone.
				folders = dbHandler.
						queryBlocking(foldersDao, queryBuilder);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onDone()
		{
			// With no stored folders, one load runs for a new MailBoxFolder with initial set.
			if (folders.isEmpty())
			{
				HeadersPrefetch.this.addCommand(new LoadFolderHeadersCommand(HeadersPrefetch.this.mContext, HeadersPrefetch.this.mHandler, mailboxContext, new MailBoxFolder(), 0, PAGE_SIZE, true));
			}
			else 
			{
				HeadersPrefetch.this.addCommand(new LoadFolderHeadersCommand(HeadersPrefetch.this.mContext, HeadersPrefetch.this.mHandler, mailboxContext, folders.remove(0), 0, PAGE_SIZE, false));
			}
			super.onDone();
		}

	}

	private class LoadFolderHeadersCommand extends CheckNewEmailsCommand implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

		private final MailBoxFolder folder;
		private final boolean initial;

		public LoadFolderHeadersCommand(Context context, ApiHandler apiHandler,
				MailboxContext mailboxContext, MailBoxFolder folder, int startIndex,
				int pageSize, boolean initial)
		{
			// Always requests from startIndex with pageSize headers for this folder's id, sharing
			// the outer dbHandler.
			super(context, apiHandler, mailboxContext, folder.getId(), startIndex, pageSize, dbHandler);
			this.folder = folder;
			this.initial = initial;
		}
		
		@Override
		protected void onExecute() {
			int count = 0;
			try {
				// If the folder reports zero messages, the local count is taken as 0 without a
				// query. Otherwise request() counts the local rows. Example: 35 messages with 12
				// stored gives 12 < min(20, 35) = 20, so headers load. With 20 stored they don't.
				if (hasMoreHeaders(folder.getMessagesCount() == 0 ? count : dbHandler.customRequestBlocking(messagesDao, this).getCount())) {
					super.onExecute();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private boolean hasMoreHeaders(int count) {
			return hasUnloadedHeaders(count) || isEmptyIncoming();
		}

		private boolean isEmptyIncoming()
		{
			// Lets folder id 0 load even when it reports no messages, where hasUnloadedHeaders
			// alone would skip it.
			return folder.getMessagesCount() == 0 && folder.getId() == 0;
		}

		private boolean hasUnloadedHeaders(int count)
		{
			// For a folder of 5 messages with 5 stored, 5 < 5 fails and loading is skipped.
			return folder.getMessagesCount() > 0 && count < Math.min(PAGE_SIZE, folder.getMessagesCount());
		}
		
		@Override
		protected void onDone() {
			if (initial) {
				// Only the command built with initial set rebinds the outer folder list; the
				// others just continue the chain.
				HeadersPrefetch.this.folders = folders;
			}
			if (!HeadersPrefetch.this.folders.isEmpty()) {
				HeadersPrefetch.this.addCommand(new LoadFolderHeadersCommand(mContext, mHandler, mailboxContext, HeadersPrefetch.this.folders.remove(0), 0, PAGE_SIZE, false));
			}
		}

		@Override
		public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao)
		{
			try
			{
				// Counts this folder's messages for the current account. On SQLException the count
				// is 0, so a folder with messages is treated as needing headers.
				int count = (int) dao.countOf(dao.queryBuilder().setCountOf(true).where()
						.eq("mFolder", folder.getId()).and()
						.eq("account", getMailboxContext().getProfile().getLogin()).prepare());
				return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(count);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
		}

	}

}
