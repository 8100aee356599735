/*
 * Writes a new unread count into one stored account profile: onExecute loads the row by id through
 * a blocking query, sets the count and updates it. When no row matches or a query or update fails,
 * nothing is written; errors are printed, not thrown, and this class never changes the status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

@Log.LogConfig(level = Log.Level.W, tag = "UpdateProfileUnreadCountCmd")
public class UpdateProfileUnreadCountCommand extends ServerCommandWithStatus
{
	private static final Log log = Log.getLog(UpdateProfileUnreadCountCommand.class);

	/**
	 * Fetched once in the constructor, so the Context is needed only at construction.
	 */
	private final Dao<MailboxProfile, String> accountDao;
	private final String accountId;
	private final int unreadCount;
	private final AsyncDbHandler asyncHandler;

	public UpdateProfileUnreadCountCommand(Context context, String accountId, int unreadCount)
	{
		accountDao = MailContentProvider.getAccountDao(context);
		this.accountId = accountId;
		this.unreadCount = unreadCount;
		asyncHandler = new AsyncDbHandler();
	}

	@Override
	protected void onExecute()
	{
		MailboxProfile profile = loadProfile();
		if (profile != null)
		{
			profile.setUnreadCount(unreadCount);
			try
			{
				accountDao.update(profile);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	private MailboxProfile loadProfile()
	{
		MailboxProfile profile = null;
		QueryBuilder<MailboxProfile, String> queryBuilder = accountDao.queryBuilder();
		try
		{
			queryBuilder.where().eq("_id", accountId);
			// The blocking query can throw InterruptedException, handled like the other failures
			// by leaving the profile null.
			List<MailboxProfile> profilesList = asyncHandler.queryBlocking(accountDao, queryBuilder);
			// An empty result yields null, which onExecute treats as nothing to update.
			profile = profilesList.size() > 0 ? profilesList.get(0) : null;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * No API handler, since the command only reads and writes the local database.
	 */
	@Override
	public ApiHandler getApiHandler()
	{
		return null;
	}
}
