/*
 * Refreshes a profile's web session through the Android AccountManager and then persists it.
 * onExecute queues a RefreshTokenRequest, which asks the account authenticator for a token. On
 * success that request stores the token as the cookie of the profile's active session, together
 * with the returned security tokens. When the request finishes OK, onExecuteCommand queues an
 * UpdateSessionWithProfileCommand. The outer command's status is copied from the token request
 * either way.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

@Log.LogConfig(level = Log.Level.V, tag = "RefreshExternalToken")
public class RefreshExternalTokenCommand extends ServerRequestBase {

    private static final Log log = Log.getLog(RefreshExternalTokenCommand.class);
    private final MailboxProfile profile;

    public RefreshExternalTokenCommand(ApiHandler handler, Context context, final MailboxProfile profile) {
        super(handler, context);
        this.profile = profile;

    }

    /**
     * Always true, so onExecute always queues the token request and its ERROR_INVALID_LOGIN branch
     * is not reached.
     */
    @Override
    protected boolean isValid() {
        return true;
    }

    @Override
    protected void onExecute() {
        if (isValid()) {
            addCommand(new RefreshTokenRequest(getContext(), profile));
        } else {
            setStatus(ServerRequest.Status.ERROR_INVALID_LOGIN);
        }
        super.onExecute();
    }

    @Override
    protected void onExecuteCommand(Command cmd) {
        super.onExecuteCommand(cmd);
        // The follow-up save is queued only after a successful refresh. When it later runs, this
        // method is called again, but the instanceof check skips it, so the status stays the token
        // request's.
        if (cmd instanceof RefreshTokenRequest) {
            ServerRequest request = (ServerRequest) cmd;
            if (request.getStatus() == ServerRequest.Status.OK) {
                addCommand(getCommand());
            }
            setStatus(request.getStatus());
        }
    }

    @Override
    public MailboxProfile getProfile() {
        return profile;
    }

    /**
     * Builds a fresh command on each call, wired to the session and account DAOs from the content
     * provider.
     */
    @Override
    public Command getCommand() {
        return new UpdateSessionWithProfileCommand(profile, MailContentProvider.getSessionDao(getContext()), MailContentProvider.getAccountDao(getContext()));
    }

    /**
     * Holds its own status and has no API handler.
     */
    public static class RefreshTokenRequest extends Command implements ServerRequest {

        private final MailboxProfile profile;
        private final AccountManager accountManager;
        private final Context context;
        private Status status;

        public RefreshTokenRequest(Context context, MailboxProfile profile) {
            this.context = context;
            accountManager = AccountManager.get(context);
            this.profile = profile;
        }

        @Override
        protected void onExecute() {
            try {
                Bundle options = new Bundle();
                options.putString("mailru_accountType", profile.getType().toString());
                // Looks up the account by login with a fixed account type and passes the profile
                // type to the authenticator in the options. getResult blocks until the
                // authenticator answers, so this must not run on the main thread.
                AccountManagerFuture<Bundle> result = accountManager.getAuthToken(new Account(profile.getLogin(), "com.my.mail"),
                        "ru.pelraro", options, null, null, null);
                Bundle bundle = result.getResult();
                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    Session session = profile.getActiveSession();
                    // With no active session a new one is created, so a profile that had none
                    // gains one on success.
                    if (session == null) {
                        session = new Session();
                    }
                    // The auth token becomes the session cookie, and the extra string is handed to
                    // handleSignsAndTokens to fill the session's signs and tokens.
                    session.setCookieValue(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    session.handleSignsAndTokens(bundle.getString("security_tokens_extra"));
                    profile.setActiveSessionGlobally(context, session);
                    setStatus(Status.OK);
                } else {
                    // A result without a token counts as a rejected login.
                    setStatus(Status.ERROR_INVALID_LOGIN);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                setStatus(Status.NO_AUTH);
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                setStatus(Status.ERROR_INVALID_LOGIN);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(Status.ERROR_CONNECTION_TIMEOUT);
            }
        }

        @Override
        public ApiHandler getApiHandler() {
            return null;
        }

        @Override
        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
