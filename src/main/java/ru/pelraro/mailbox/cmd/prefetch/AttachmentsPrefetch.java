/*
 * Prefetches attachment files for messages flagged as having attachments. A folder query filtered
 * on has_attach fills the shared messages list. When the query finishes, a chain of
 * LoadNextAttachmentCommand starts. Each link takes the head of the list, queues an
 * AttachmentsPrefetchCommand for that message, and queues the next link while messages remain.
 * setFolderId can reorder the pending list at any time, so the chain picks up the new order.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.V, tag = "AttachmentsPrefetch")
public class AttachmentsPrefetch extends FolderAwareCommand
{

	private static final Log LOG = Log.getLog(AttachmentsPrefetch.class);
	/**
	 * Pending messages, consumed from index 0; onDone replaces the list with a synchronized view.
	 */
	protected List<MailMessage> messages = new ArrayList<MailMessage>();
	private final MailboxContext mailboxContext;

	private final AsyncDbHandler dbHandler = new AsyncDbHandler();

	public AttachmentsPrefetch(CommonDataManager mailManager,
			MailboxContext mailboxContext)
	{
		super(mailManager, mailboxContext);
		this.mailboxContext = mailboxContext;
		addCommand(new FolderMessagesCommand(mContext, getMailboxContext())
		{
			@Override
			protected void onDone()
			{
				// The list is sorted by setFolderId and drained by the chain, so a synchronized
				// view is stored.
				AttachmentsPrefetch.this.messages = Collections
						.synchronizedList(messages);
				// Starting only on a non-empty list keeps the first remove(0) from throwing
				// IndexOutOfBoundsException.
				if (!AttachmentsPrefetch.this.messages.isEmpty())
				{
					AttachmentsPrefetch.this.addCommand(new LoadNextAttachmentCommand());
				}
			}

			@Override
			protected void applyFilter(Where<MailMessage, Integer> query)
			{
				try
				{
					query.eq("has_attach", Boolean.TRUE);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void setFolderId(final long folderId)
	{
		// new messages first, then messages of the given folder, then newest first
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
				int result = 1;
				if (message1.isNew() ^ message2.isNew())
				{
					// Newness is checked before folder and date: a new message from another folder
					// still sorts ahead of an old message in the chosen folder.
					result = message1.isNew() ? -1 : 1;
				}
				else if (message1.getFolder() == folderId
						^ message2.getFolder() == folderId)
				{
					result = message1.getFolder() == folderId ? -1 : 1;
				}
				else
				{
					// Arguments are reversed so a later date sorts first.
					result = message2.getmDate().compareTo(message1.getmDate());
				}
				return result;
			}
		});
		super.setFolderId(folderId);
	}

	/**
	 * One link of the download chain. It expects messages to be non-empty when it executes.
	 */
	private class LoadNextAttachmentCommand extends Command
	{
		MailMessage message;

		@Override
		protected void onExecute()
		{
			message = messages.remove(0);
			AttachmentsPrefetch.this.addCommand(new AttachmentsPrefetchCommand(AttachmentsPrefetch.this.mContext,
					AttachmentsPrefetch.this.mHandler,
					mailboxContext, message.getId(),
					message.mFromFull, dbHandler));
		}

		@Override
		protected void onDone()
		{
			if (!messages.isEmpty())
			{
				AttachmentsPrefetch.this.addCommand(new LoadNextAttachmentCommand());
			}
		}
	}

}
