/*
 * Finds stored sessions that no profile currently uses and queues a logout of their cookies.
 * onExecute first gathers the active session of the given profile and of every stored profile. It
 * then loads all stored sessions and removes the active ones, leaving the stale ones. Their cookie
 * values go into one list, which is handed to a LogoutSessionsCommand. That command is added to
 * this batch only when the list is non-empty, before the batch's own execution step is called.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "CompleteInvalidSessionsCmd")
public class CompleteInvalidSessionsCommand extends BatchCommand {
    private static final Log LOG = Log.forClass(CompleteInvalidSessionsCommand.class);
    private final Context context;
    private final ApiHandler apiHandler;
    private final MailboxProfile profile;
    private final Dao<Session, String> sessionDao;
    private final Dao<MailboxProfile, String> profileDao;

    public CompleteInvalidSessionsCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, MailboxProfile profile, Dao<Session, String> sessionDao, Dao<MailboxProfile, String> profileDao) {
        this.context = context;
        this.apiHandler = apiHandler;
        this.profile = profile;
        this.profileDao = profileDao;
        this.sessionDao = sessionDao;
    }

    @Override
    protected void onExecute() {
        List<Session> holdSessions = collectActiveSessions();
        // A null result means the profile query failed, so an empty list is used and nothing is
        // logged out.
        List<Session> sessions = holdSessions == null ? new ArrayList<Session>() : findStaleSessions(holdSessions);
        LinkedList<String> cookies = new LinkedList<String>();
        for (Session session : sessions) {
            cookies.add(session.getCookieValue());
        }
        // Skipping the child on an empty list matters because the logout chain polls its first
        // cookie in its constructor, which would give a null cookie.
        if (!cookies.isEmpty()) {
            addCommand(new LogoutSessionsCommand(context, apiHandler, cookies));
        }
        // Called last, after any logout command has been queued on this batch.
        super.onExecute();
    }

    private List<Session> collectActiveSessions() {
        List<Session> sessions = new ArrayList<Session>();
        // The current profile's session is always kept; when the database query fails, no session is treated as stale.
        sessions.add(profile.getActiveSession());
        try {
            // collect sessions from database and fill my sessions to do not log out them
            List<MailboxProfile> profiles = profileDao.queryForAll();
            for (MailboxProfile anotherProfile : profiles) {
                sessions.add(anotherProfile.getActiveSession());
            }
        } catch (SQLException ignored) {
            return null;
        }
        return sessions;
    }

    /**
     * removeAll matches the active sessions by Session.equals. A failed session query leaves the
     * result empty, so a database error never triggers a logout.
     */
    private List<Session> findStaleSessions(List<Session> activeSessions) {
        List<Session> sessions = new ArrayList<Session>();
        try {
            List<Session> allSessions = sessionDao.queryForAll();
            //Here we filter out all active(not nessesary to log out) sessions and fill sessions list with another ones
            allSessions.removeAll(activeSessions);
            sessions.addAll(allSessions);
        } catch (SQLException ignored) {
        }
        return sessions;
    }
}
