/*
 * Stores a profile and its active session after login: the session is saved first, then an
 * existing profile with the same login is updated keeping its stored order number, or a new
 * profile is created after the last one. An SQLException is printed and skips the remaining steps.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.Synchronizer;

@Log.LogConfig(level = Log.Level.D, tag = "UpdateSessionWithProfileCmd")
public class UpdateSessionWithProfileCommand extends ServerCommandWithStatus
{
	private static final Log log = Log.getLog(UpdateSessionWithProfileCommand.class);


	private final Dao<Session, String> sessionDao;
	private final Dao<MailboxProfile, String> profileDao;
	private MailboxProfile profile;

	public UpdateSessionWithProfileCommand(MailboxProfile profile, Dao<Session, String> sessionDao, Dao<MailboxProfile, String> profileDao)
	{
		this.profile = profile;
		this.profileDao = profileDao;
		this.sessionDao = sessionDao;
	}

	@Override
	public ApiHandler getApiHandler()
	{
		return null;
	}

	@Override
	protected void onExecute()
	{
		try
		{
			List<MailboxProfile> localProfiles = profileDao.queryForAll();
			// Sorted by the profiles' natural order; the last element after sorting supplies the
			// order number a new profile builds on.
			Collections.sort(localProfiles);
			MailboxProfile account = profileDao.queryForId(profile.getLogin());
			sessionDao.createOrUpdate(profile.getActiveSession());
			if (account != null)
			{
				// Keeps the stored position so an existing account does not move in the ordering.
				profile.setOrderNumber(account.getOrderNumber());
				profileDao.update(profile);
				Synchronizer synchronizer = new Synchronizer(account);
				synchronizer.setState(MailboxProfile.State.VALID);
				// From here the field refers to the stored row rather than the passed-in profile.
				profile = account;
			}
			else
			{
				if (localProfiles.size() > 0)
				{
					// E.g. if the last sorted profile has order number 4, the new one gets 5; with
					// no stored profiles the number is left as it was.
					int orderNumber = localProfiles.get(localProfiles.size() - 1).getOrderNumber();
					profile.setOrderNumber(orderNumber + 1);
				}
				profileDao.create(profile);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
