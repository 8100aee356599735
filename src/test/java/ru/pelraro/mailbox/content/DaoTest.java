/*
 * Instrumentation test of how ORMLite stores mailbox profiles and their sessions. setUp empties
 * the tables and saves one profile with an active session. The test then builds a second session,
 * updates the profile, reloads it by login and expects exactly one invalid session.
 */
package ru.pelraro.mailbox.content;

import android.test.AndroidTestCase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.List;

public class DaoTest extends AndroidTestCase {

    Dao<MailboxProfile, String> mProfileDao;
    Dao<Session, String> mSessionDao;

    @Override
    protected void setUp() throws Exception {
        // The cast assumes the helper registered for this authority is a SqliteHelper, which is
        // what MailContentProvider.initHelper creates.
        SqliteHelper sqliteHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getContext(), MailContentProvider.AUTHORITY);
        // Clearing the tables first makes every test start from just the profile and session
        // created below.
        sqliteHelper.clearTables();
        mProfileDao = sqliteHelper.getDao(MailboxProfile.class);
        mSessionDao = sqliteHelper.getDao(Session.class);

        MailboxProfile mailbox = new MailboxProfile("tester@inbox.example", "qwerty");
        Session validSession = new Session(mailbox, "12124124124124124125");
        mailbox.setActiveSession(validSession);
        // createOrUpdate inserts the row, or updates it if one with the same id exists.
        mProfileDao.createOrUpdate(mailbox);
        mSessionDao.createOrUpdate(mailbox.getActiveSession());

    }

    public void testStoreInvalidSession() throws Exception {
        // The profile DAO is keyed by the login string, so the login used in setUp finds it.
        MailboxProfile mailbox = mProfileDao.queryForId("tester@inbox.example");
        ForeignCollection<Session> invalidSessions = mailbox.getInvalidSessions();

        List<Session> sessions = mSessionDao.queryForAll();
        Log.d(getName(), "size = " + sessions.size());
        List<Session> sesList = null;
        if (invalidSessions == null) {
            sesList = new ArrayList<Session>();
        }
        Session session = new Session(mailbox, "12124124124124124124");
        mProfileDao.update(mailbox);

        // Reloading from the DAO gives a fresh object, so the collection is read from what is
        // stored rather than from the in-memory profile.
        mailbox = mProfileDao.queryForId("tester@inbox.example");
        invalidSessions = mailbox.getInvalidSessions();
        assertEquals(1, invalidSessions.size());
    }
}
