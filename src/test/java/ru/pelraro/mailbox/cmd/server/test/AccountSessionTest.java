/*
 * Instrumentation test that runs the session-update command twice, each time on a freshly obtained
 * test profile, and reads the ORMLite DAOs back to check that the profile and its active session
 * were stored.
 */
package ru.pelraro.mailbox.cmd.server.test;

import java.util.List;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class AccountSessionTest extends ServerCommandTestBase {

    @Override
    protected String getTestAddress() {
        return "test.account@mailbox.example";
    }

    @Override
    protected String getPassword() {
        return "PASSWORD_PLACEHOLDER";
    }

    public void testProfileSessionSaved() throws Exception {
        loadRootMessages();
        // The test depends on loadRootMessages having run first, before getTestProfile is called.
        MailboxProfile check = getTestProfile();

        Dao<MailboxProfile, String> accountDao = MailContentProvider.getAccountDao(getInstrumentation().getTargetContext());
        Dao<Session, String> sessionDao = MailContentProvider.getSessionDao(getInstrumentation().getTargetContext());
        final UpdateSessionWithProfileCommand cmd = new UpdateSessionWithProfileCommand(check, sessionDao, accountDao);
        cmd.execute();

        {
            List<MailboxProfile> profiles = accountDao.queryForAll();
            // List.contains compares with equals, so this checks for an equal stored profile
            // rather than the same object.
            if (!profiles.contains(check)) {
                fail("Profile not in DB");
            }

            List<Session> query = sessionDao.queryForAll();
            if (!query.contains(check.getActiveSession())) {
                fail("Session not in DB");
            }
        }


        // Fetching and saving a second profile runs the command again while the first one is
        // already in the database.
        MailboxProfile check2 = getTestProfile();

        final UpdateSessionWithProfileCommand cmd2 = new UpdateSessionWithProfileCommand(check2, sessionDao, accountDao);
        cmd2.execute();

        {
            QueryBuilder<MailboxProfile, String> builder = accountDao.queryBuilder();
            builder.where().eq("order_number", check2.getOrderNumber());
            // If no row has this order number, get(0) throws, and the test ends with an exception
            // rather than an assertion failure.
            MailboxProfile storedProfile = accountDao.query(builder.prepare()).get(0);
            assertEquals(storedProfile.getActiveSession(), check2.getActiveSession());


            // Sessions are looked up by an _id equal to the active session's cookie value, so an
            // empty result means no row was written under that key.
            List<Session> query = sessionDao.query(sessionDao.queryBuilder().where().eq("_id", check2.getActiveSession().getCookieValue()).prepare());
            if (query.size() == 0){
                fail("Session not update");
            }
        }
    }
}
