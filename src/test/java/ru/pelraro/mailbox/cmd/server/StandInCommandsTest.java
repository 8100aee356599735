/*
 * Runs server commands against a local MailServer the way the app runs them. Each test signs in
 * with HttpsAuthorizeLoginRequest and wraps the resulting profile and session in a
 * BaseMailboxContext. The commands are then handed, inside an AuthorizedServerRequest, to the
 * CommandCallbacks singleton, and the test polls until its complete-listener fires. The server's
 * address goes into the BaseUrlBuilder.PREF_SERVER_ADDRESS preference before any request is made.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.common.res.ResourceIds;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

/**
 * The server commands against the stand-in, each run as the app runs it: inside an
 * AuthorizedServerRequest handed to the request dispatcher, with a session from the login request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class StandInCommandsTest {

    private MailServer server;
    private Context context;
    /**
     * A single EmptyListener serves as the handler for every command in every test.
     */
    private final EmptyListener handler = new EmptyListener();

    @Before
    public void startServer() throws Exception {
        server = new MailServer(0).start();
        context = RuntimeEnvironment.getApplication();
        // commit stores the address synchronously, before any request builds its URL from it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(BaseUrlBuilder.PREF_SERVER_ADDRESS, "127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the login request synchronously and reads its cookie and session id straight
     * afterwards. The Session is created from the cookie, given its signs and tokens from the
     * session id, and only then made the profile's active session.
     */
    private BaseMailboxContext signIn(String login, String password) {
        HttpsAuthorizeLoginRequest request = new HttpsAuthorizeLoginRequest(context, new BaseUrlBuilder(context, "auth",
                ResourceIds.auth_default_scheme, ResourceIds.auth_default_host), login, password);
        request.execute();
        MailboxProfile profile = new MailboxProfile(login, password);
        profile.setType(Authenticator.Type.DEFAULT);
        Session session = new Session(profile, request.getMpopCookie());
        session.handleSignsAndTokens(request.getSessionId());
        profile.setActiveSession(session);
        return new BaseMailboxContext(profile);
    }

    /** Submits the commands as one authorized request and waits for its complete-listener. */
    private void run(BaseMailboxContext mailbox, Command... commands) throws InterruptedException {
        // createRequest puts all the given commands into one authorized request, so they run
        // together.
        run(AuthorizedServerRequest.createRequest(context, handler, mailbox, commands));
    }

    private void run(AuthorizedServerRequest request) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        // The listener only raises a flag. The test thread polls that flag instead of blocking, so
        // the main looper can still be idled.
        CommandCallbacks.getInstance().execute(request, new CommandCallbacks.CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                done.set(true);
            }
        });
        // Allows up to 1000 rounds of 20 ms plus idle, about twenty seconds, before the check
        // below fails.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("request completed", done.get());
    }

    @Test
    public void foldersListAndMessageComeFromTheSignedInMailbox() throws Exception {
        BaseMailboxContext ivan = signIn("ivan@mail.example", "secret1");
        DirectoriesListRequest folders = new DirectoriesListRequest(context, handler, ivan);
        // The third numeric argument is the folder id; the Sent test passes FOLDER_ID_SENT there.
        // The 2 matches the two messages expected back.
        MailListCommand list = new MailListCommand(context, handler, ivan, 2, 0, 0L, false);
        // The folder list and the message list go to the server in one request.
        run(ivan, folders, list);
        assertEquals(ServerRequest.Status.OK, folders.getStatus());
        assertEquals(8, folders.getFolders().size());
        assertEquals(ServerRequest.Status.OK, list.getStatus());
        assertEquals(2, list.getMessages().size());
        assertEquals("Meeting on Friday", list.getMessages().get(0).getSubject());

        // Opens the second listed message by its id in a separate request.
        MailMessageRequestCommand read = new MailMessageRequestCommand(context, handler, ivan, list.getMessages().get(1).getId(), true, false);
        run(ivan, read);
        assertEquals(ServerRequest.Status.OK, read.getStatus());
        assertEquals("Agenda and chart", read.getMessageContent().getSubject());
        assertEquals(2, read.getMessageContent().getAttachCount());
    }

    @Test
    public void sentMessageIsListedInSent() throws Exception {
        BaseMailboxContext ivan = signIn("ivan@mail.example", "secret1");
        // The editor is empty, so nothing is uploaded. Progress is reported on a main-looper
        // Handler, which the polling loop in run drains.
        SendMailParameters params = new SendMailParameters.Builder().setTo("anna@mail.example").setSubject("Lunch")
                .setMessageBody("At one?").setAttachmentsEditor(new AttachmentsEditor(new ArrayList()))
                .setProgressHandler(new Handler(Looper.getMainLooper())).build(context, handler, ivan);
        // The built parameters already hold a complete AuthorizedServerRequest, so it is run
        // directly instead of being wrapped by createRequest.
        AuthorizedServerRequest send = params.getCommand();
        run(send);
        assertEquals(ServerRequest.Status.OK, send.getStatus());

        MailListCommand sent = new MailListCommand(context, handler, ivan, 1, 0, MailBoxFolder.FOLDER_ID_SENT, false);
        run(ivan, sent);
        assertEquals("Lunch", sent.getMessages().get(0).getSubject());
    }

    @Test
    public void staleCookieSignsInAgainAndTheCommandSucceeds() throws Exception {
        // The account and its password are stored before the cookie is broken. The renewed sign-in
        // is checked below through the session's cookie value.
        AccountManager.get(context).addAccountExplicitly(new Account("ivan@mail.example", "com.my.mail"), "secret1", null);
        BaseMailboxContext ivan = signIn("ivan@mail.example", "secret1");
        // Replaces the session cookie with a value the server never issued.
        ivan.getProfile().getActiveSession().setCookieValue("0123456789abcdef");
        DirectoriesListRequest folders = new DirectoriesListRequest(context, handler, ivan);
        run(ivan, folders);
        assertEquals(ServerRequest.Status.OK, folders.getStatus());
        // A new cookie value on the same session shows that the request obtained a fresh session
        // while it ran.
        assertFalse(ivan.getProfile().getActiveSession().getCookieValue().equals("0123456789abcdef"));
    }
}
