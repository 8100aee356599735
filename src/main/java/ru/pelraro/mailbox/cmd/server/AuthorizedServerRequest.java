/*
 * Wraps one or more commands in a request that can re-authorize itself when a command reports
 * missing authorization. A Synchronizer built from the mailbox profile is shared with each token
 * refresh command through its lock, and it records the profile state after each auth attempt.
 * onNoAuth asks the synchronizer whether to abort or to authorize; on GO_AUTH it first clears the
 * cached token in AccountManager and then defers to the superclass. onAuthCmdCompleted then either
 * lets the queued commands continue through onAuthSucceeded or drops them. An invalid login is
 * also reported to a stat endpoint through pullServer.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.AuthorizedCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.Synchronizer;

public class AuthorizedServerRequest extends AuthorizedCommand {

    /**
     * Set only in onNoAuth, so getInvalidationStatus returns null until the first no-auth event.
     */
    private Synchronizer.InvalidationStatus mInvalidationStatus;

    /**
     * Public and replaceable through setApiHandler; getApiHandler reads it on each call, so auth
     * commands built later get the new handler.
     */
    public ApiHandler mHandler;

    final MailboxContext mMailboxContext;

    protected Context mContext;

    /**
     * Created once per request; its lock goes to every refresh command and its state is set after
     * each auth completion.
     */
    private final Synchronizer mAuthSync;

    private static final Log LOG = Log.getLog(AuthorizedServerRequest.class);

    /**
     * Starts as the mailbox context's folder id; subclasses can change it through
     * setFolderIDforLoginRequest.
     */
    private long mFolderIDForLoginRequest;

    /**
     * Code outside subclasses and this package builds instances through createRequest.
     */
    protected AuthorizedServerRequest(Context context, ApiHandler handler, MailboxContext aMailboxContext) {
        mContext = context;
        mHandler = handler;
        mMailboxContext = aMailboxContext;
        mAuthSync = new Synchronizer(mMailboxContext.getProfile());
        mFolderIDForLoginRequest = mMailboxContext.getFolderId();
    }

    @Override
    public ApiHandler getApiHandler() {
        return mHandler;
    }

    @Override
    protected Command getAuthCommand() {
        // A new refresh command is built on each call, and each one shares this request's
        // synchronizer lock.
        return new RefreshExternalTokenCommand(getApiHandler(), mContext, mAuthSync.getLock());
    }

    /**
     * Empty hook, called from onAuthCmdCompleted only when the auth command ended with OK.
     */
    protected void onAuthSucceeded() {
    }

    @Override
    protected void onNoAuth(ServerCommandBase cmd) {
        Session session = cmd.getSession();
        // The synchronizer decides from the failed command's session, which may be null. Any
        // status other than ABORT and GO_AUTH matches no case and does nothing.
        mInvalidationStatus = mAuthSync.invalidateState(session);
        switch (mInvalidationStatus) {
            case ABORT:
                cancel();
                break;
            case GO_AUTH:
                if (session != null) {
                    // The rejected cookie value is dropped from the AccountManager token cache for
                    // this account type, so the next token request does not get it back. A null
                    // session skips this step but still goes on to the superclass.
                    AccountManager.get(mContext).invalidateAuthToken("com.my.mail", session.getCookieValue());
                }
                super.onNoAuth(cmd);
                break;
        }
    }

    // Reports the login type and the failure reason to the stat endpoint
    @Override
    protected void pullServer(ServerRequest.Status status) {
        HttpURLConnection conn = null;
        try {
            // Parameters are added in order. For example, a DEFAULT profile gives
            // logintype=password and the profile login as email.
            AuthUrlBuilder builder = new AuthUrlBuilder(mContext, "authstat");
            Uri.Builder uriBuilder = builder.getUriBuilder().appendPath("stat")
                    .appendPath("authstat")
                    .appendQueryParameter("mp", "android")
                    .appendQueryParameter("mmp", "mail")
                    .appendQueryParameter("logintype", getLoginType(mMailboxContext.getProfile().getType()))
                    .appendQueryParameter("email", mMailboxContext.getProfile().getLogin());
            // Only BAD_SESSION and ERROR_INVALID_LOGIN add an errorcode. Any other status sends
            // the report without one.
            if (status == ServerRequest.Status.BAD_SESSION) {
                uriBuilder.appendQueryParameter("errorcode", "10002");
            }
            if (status == ServerRequest.Status.ERROR_INVALID_LOGIN) {
                uriBuilder.appendQueryParameter("errorcode", "10001");
            }
            // Connecting sends the request, but the response is not read. Failures are only
            // printed, so the caller is never affected by them.
            conn = (HttpURLConnection) new URL(uriBuilder.build().toString()).openConnection();
            conn.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released whether the report succeeded or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String getLoginType(Authenticator.Type type) {
        // Any type other than DEFAULT, OAUTH and OUTLOOK_OAUTH, including null, maps to "unknown".
        return (type == Authenticator.Type.DEFAULT) ? "password" : (type == Authenticator.Type.OAUTH) ? "google" : (type == Authenticator.Type.OUTLOOK_OAUTH) ? "microsoft" : "unknown";
    }

    protected Synchronizer.InvalidationStatus getInvalidationStatus() {
        return mInvalidationStatus;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public void setApiHandler(MailBoxManagerHandler handler) {
        mHandler = handler;
    }

    @Override
    protected void onAuthCmdCompleted(Command aCommand) {
        // The completed auth command must be a ServerRequestBase; any other Command type throws
        // ClassCastException here.
        ServerRequestBase asr = (ServerRequestBase) aCommand;
        // Invalid login: the failure is reported, the profile is marked FAILED and every queued
        // command is dropped.
        if (asr.getStatus() == ServerRequest.Status.ERROR_INVALID_LOGIN) {
            pullServer(asr.getStatus());
            mAuthSync.setState(MailboxProfile.State.FAILED);
            removeAllCommands();
        } else {
            // Success marks the profile VALID and runs the hook, leaving the queued commands in
            // place.
            if (asr.getStatus() == ServerRequest.Status.OK) {
                mAuthSync.setState(MailboxProfile.State.VALID);
                onAuthSucceeded();
            } else {
                // Any other status still marks the profile VALID, but copies that status onto this
                // request and drops the queued commands.
                mAuthSync.setState(MailboxProfile.State.VALID);
                setStatus(asr.getStatus());
                removeAllCommands();//avoid futher requests
            }
        }
    }

    /**
     * Commands are added in the order given; with none, the request holds no commands.
     */
    public static AuthorizedServerRequest createRequest(Context context, ApiHandler aHandler, MailboxContext aMailboxContext, Command... commands) {
        AuthorizedServerRequest asr = new AuthorizedServerRequest(context, aHandler, aMailboxContext);
        for (Command cmd : commands) {
            asr.addCommand(cmd);
        }
        return asr;
    }

    @Override
    public long getFolderIDforLoginRequest() {
        return mFolderIDForLoginRequest;
    }

    protected void setFolderIDforLoginRequest(long aFolderIDforLoginRequest) {
        mFolderIDForLoginRequest = aFolderIDforLoginRequest;
    }
}
