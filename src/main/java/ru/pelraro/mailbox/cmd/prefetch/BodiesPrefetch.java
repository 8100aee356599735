/*
 * Downloads and stores bodies for the account's messages that have no saved content. Construction
 * queues UnloadedMessagesQuery, which fills and sorts the shared messages list with rows where
 * has_content is false. It then queues LoadBodiesCommand, which starts a chain of
 * LoadNextBodyCommand. Each link requests one body from the server. It then marks the message as
 * having content and inserts the content and its attachments. It calls the onBodiesLoaded hook and
 * queues the next link, unless the list is empty or the command was cancelled. setFolderId
 * re-sorts the pending list so the current folder's messages move up.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerCommandWithStatus;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.I, tag = "BodiesPrefetch")
public class BodiesPrefetch extends FolderAwareCommand
{

	private static final Log LOG = Log.getLog(BodiesPrefetch.class);
	private Dao<MailMessage, Integer> messagesDao;
	private Dao<Attach, String> attachDao;
	private Dao<MailMessageContent, Integer> contentDao;
	/**
	 * Shared between the chain, which removes from index 0, and the sorts, hence synchronized.
	 */
	private List<MailMessage> messages = Collections.synchronizedList(new LinkedList<MailMessage>());
	private final Context context;
	private AsyncDbHandler dbHandler;

	public BodiesPrefetch(CommonDataManager mailManager, MailboxContext mailboxContext)
	{
		super(mailManager, mailboxContext);
		context = mailManager.getApplicationContext();
		initDaos();
	}

	private void initDaos()
	{
		messagesDao = MailContentProvider.getMailsDao(context);
		contentDao = MailContentProvider.getMailsContentDao(context);
		attachDao = MailContentProvider.getAttachDao(context);
		dbHandler = new AsyncDbHandler();
		// Order matters: LoadBodiesCommand reads messages only when it executes, so the query that
		// fills the list is queued first.
		addCommand(new UnloadedMessagesQuery());
		addCommand(new LoadBodiesCommand());
	}

	@Override
	public void setFolderId(long folderId)
	{
		super.setFolderId(folderId);
		// Sorts after super.setFolderId so the comparator's getFolderId() sees the new folder.
		sortMessages();
	}

	List<MailMessage> getMessages()
	{
		return messages;
	}

	/**
	 * Hook called once per body attempt, whether or not content arrived. It does nothing here;
	 * subclasses can count or cancel from it.
	 */
	void onBodiesLoaded()
	{
	}

	private void sortMessages()
	{
		// new messages first, then messages of the current folder, then newest first
		Collections.sort(messages, new Comparator()
		{
			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareMessages((MailMessage) lhs,
						(MailMessage) rhs);
			}

			public int compareMessages(MailMessage message1, MailMessage message2)
			{
				// Example with folder 3: an old message in folder 3 against a new message
				// elsewhere returns 1, so the new one comes first. Two old messages in folder 3
				// are ordered newest date first.
				int result = 1;
				if (message1.isNew() ^ message2.isNew())
				{
					result = message1.isNew() ? -1 : 1;
				}
				else if (message1.getFolder() == getFolderId()
						^ message2.getFolder() == getFolderId())
				{
					result = message1.getFolder() == getFolderId() ? -1 : 1;
				}
				else
				{
					result = message2.getmDate().compareTo(message1.getmDate());
				}
				return result;
			}
		});
	}

	private class LoadBodiesCommand extends AuthorizedServerRequest
	{

		public LoadBodiesCommand()
		{
			super(BodiesPrefetch.this.context, BodiesPrefetch.this.mHandler, BodiesPrefetch.this.getMailboxContext());
		}

		@Override
		protected void onExecute()
		{
			// With an empty list nothing is queued, and super.onExecute is not reached.
			if (!messages.isEmpty())
			{
				addCommand(new LoadNextBodyCommand(messages.remove(0)));
				super.onExecute();
			}
		}

		private class LoadNextBodyCommand extends ServerCommandWithStatus
		{

			private final MailMessage message;
			private MailMessageRequestCommand bodyRequest;

			public LoadNextBodyCommand(MailMessage message)
			{
				this.message = message;
			}

			@Override
			protected void onDone()
			{
				// A null body skips saving, but the hook still fires and the chain continues.
				if (bodyRequest.getMessageContent() != null)
				{
					saveBody();
				}
				onBodiesLoaded();
				// Returning here ends the chain before super.onDone runs.
				if (messages.size() < 1 || isCancelled())
				{
					return;
				}
				LoadBodiesCommand.this.addCommand(new LoadNextBodyCommand(messages.remove(0)));
				super.onDone();
			}

			private void saveBody()
			{
				try
				{
					if (bodyRequest.getMessageId() == null)
					{
					}
					// Gives the content the local message's generated id.
					bodyRequest.getMessageContent().setGeneratedId(
							message.getGeneratedId());
					final UpdateBuilder<MailMessage, Integer> messageBuilder = messagesDao.updateBuilder();
					// Setting has_content stops a later UnloadedMessagesQuery from selecting this
					// message again.
					messageBuilder.updateColumnValue("has_content", true);
					if (bodyRequest.getRequestMailboxContext() == null)
					{
					}
					// Without a profile there is no account to match, so the command cancels
					// before any write.
					if (LoadBodiesCommand.this.getMailboxContext().getProfile() == null)
					{
						cancel();
						return;
					}
					// Matches both server id and account login, so same ids in other accounts are
					// untouched.
					messageBuilder.where().eq("_id", bodyRequest.getMessageId())
						.and().eq("account", LoadBodiesCommand.this.getMailboxContext().getProfile().getLogin());
					// Steps run in order: message flag, then content, then each attachment. An
					// exception stops the remaining inserts and is only printed, so the chain
					// still goes on in onDone.
					dbHandler.updateBlocking(messagesDao, messageBuilder);
					dbHandler.insertBlocking(contentDao, bodyRequest
							.getMessageContent());
					for(Attach attach : bodyRequest.getMessageContent().getAttachList())
					{
						dbHandler.insertBlocking(attachDao, attach);
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onExecute()
			{
				if (message.getId() == null)
				{
				}
				// bodyRequest is created here, so getStatus and onDone depend on onExecute having
				// run first.
				bodyRequest = new MailMessageRequestCommand(LoadBodiesCommand.this.mContext,
						LoadBodiesCommand.this.mHandler, LoadBodiesCommand.this.getMailboxContext(),
						message.getId(), true, false);
				bodyRequest.execute();
			}

			@Override
			public ServerRequest.Status getStatus()
			{
				return bodyRequest.getStatus();
			}

			@Override
			public ApiHandler getApiHandler()
            {
				// Returns null.
				return null;
			}

		}

	}

	private class UnloadedMessagesQuery extends FolderMessagesCommand
	{

		UnloadedMessagesQuery()
		{
			super(BodiesPrefetch.this.context, BodiesPrefetch.this.getMailboxContext());
		}

		@Override
		protected void onDone()
		{
			// Stores the query result as a synchronized view; sorting is skipped if the query was
			// cancelled.
			BodiesPrefetch.this.messages = Collections.synchronizedList(messages);
			if (!isCancelled())
			{
				sortMessages();
			}
		}

		@Override
		protected void applyFilter(Where<MailMessage, Integer> query)
		{
			try
			{
				query.eq("has_content", false);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

	}

}
