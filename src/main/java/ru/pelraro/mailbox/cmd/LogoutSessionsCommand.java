/*
 * Logs out sessions on the server and removes their local records, in one of two modes chosen by
 * the constructor. With a cookie list, one logout runs for the first cookie. Each finished,
 * non-cancelled logout deletes the session row for its cookie and queues the next logout with the
 * remaining list, so cookies are handled one at a time in list order. The caller's list is emptied
 * as this proceeds. With a profile, its active session is logged out. Then the system account,
 * contacts, push registration, session row and profile row are removed.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.LinkedList;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.LogoutCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.gcm.GcmRegistrar;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "LogoutSessions")
public class LogoutSessionsCommand extends BatchCommand {
    /**
     * Status codes are compared by their first character as text: 200 or 204 start with "2", 302
     * with "3".
     */
    private static final String SUCCESS_CODE_PREFIX = "2";
    private static final String ERROR_CODE_PREFIX = "3";
    private static final Log LOG = Log.forClass(LogoutSessionsCommand.class);

    public LogoutSessionsCommand(Context context, ApiHandler apiHandler, LinkedList<String> cookies) {
        addCommand(new LogoutNextSessionCommand(context, apiHandler, cookies));
    }

    public LogoutSessionsCommand(Context context, ApiHandler apiHandler, MailboxProfile account) {
        addCommand(new LogoutProfileCommand(context, apiHandler, account));
    }

    @Override
    protected void onDone() {
        super.onDone();
    }

    private class LogoutProfileCommand extends LogoutCommand {

        private final Dao<MailboxProfile, String> accountDao;
        private final Dao<Session, String> sessionDao;
        private final MailboxProfile profile;

        public LogoutProfileCommand(Context context, ApiHandler apiHandler, MailboxProfile profile) {
            // The active session's cookie is read at construction, so a later change to the
            // profile's session is not seen by this logout.
            super(context, apiHandler, null, profile.getActiveSession().getCookieValue());
            this.accountDao = MailContentProvider.getAccountDao(context);
            this.sessionDao = MailContentProvider.getSessionDao(context);
            this.profile = profile;
        }

        @Override
        protected void onDone() {
            if (!isCancelled()) {
                String statusCode = String.valueOf(getResponse().getStatusCode());
                // Trace: a 500 response, or no network, writes the session back before the account
                // is removed; a 200 or 302 with a network skips that step.
                if (!(statusCode.startsWith(ERROR_CODE_PREFIX) || statusCode.startsWith(SUCCESS_CODE_PREFIX)) || !ConnectivityUtils
                        .isNetworkAvailable(getContext())) {
                    restoreSession();
                }
                removeLocalAccount();
            }
        }

        private void removeLocalAccount() {
            try {
                Session session = new Session();
                session.setCookieValue(cookie);
                // Steps run in order: system account, contacts, push registration, then the rows.
                // An SQLException from the session delete skips the profile delete.
                removeAccount(profile.getLogin());
                deleteContacts(profile.getLogin());
                GcmRegistrar.unregisterAccount(context, profile);
                sessionDao.delete(session);
                accountDao.delete(profile);
            } catch (SQLException e) {
            }
        }

        private void removeAccount(String login) {
            AccountManager accountManager = AccountManager.get(context);
            // The account is tagged with user data before removal; removeAccount gets no callback
            // or handler, so its result is not awaited.
            Account account = new Account(login, "com.my.mail");
            accountManager.setUserData(account, "mark_to_remove", "remove_it");
            accountManager.removeAccount(account, null, null);
        }

        private void deleteContacts(String accountName) {
            // Deletes contact rows whose account column equals the login, through the content
            // resolver.
            context.getContentResolver().delete(Contact.CONTENT_URI, "account= ?", new String[]{accountName});

        }

        private void restoreSession() {
            // Writes a session for this profile and cookie back through an update.
            Session session = new Session(profile, cookie);
            try {
                sessionDao.update(session);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private class LogoutNextSessionCommand extends LogoutCommand {

        private final Dao<Session, String> sessionDao;
        private LinkedList<String> pendingSessions;

        public LogoutNextSessionCommand(Context context, ApiHandler apiHandler, LinkedList<String> cookies) {
            // Polling takes the first cookie out of the shared list, so the list passed on holds
            // only those still pending; an empty list would give a null cookie.
            super(context, apiHandler, null, cookies.poll());
            this.sessionDao = MailContentProvider.getSessionDao(context);
            pendingSessions = cookies;
        }

        @Override
        protected void onDone() {
            if (!isCancelled()) {
                Session session = new Session();
                session.setCookieValue(cookie);
                try {
                    sessionDao.delete(session);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // A successor is queued only when not cancelled and cookies remain, so cancelling
                // stops the chain and leaves the remaining cookies unprocessed.
                if (!pendingSessions.isEmpty()) {
                    // The next logout is queued on the outer batch and uses this command's
                    // dispatch handler as its API handler.
                    LogoutSessionsCommand.this.addCommand(new LogoutNextSessionCommand(context, getDispatchHandler(), pendingSessions));
                }
            }
        }
    }
}
