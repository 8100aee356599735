/*
 * Instrumentation tests that run RedirectMessageCommand synchronously for the test account and
 * check only the resulting status. Each success case loads the root messages first and redirects a
 * message to the account's own address. The bad-session case skips that step.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class RedirectMessageCommandTest extends ServerCommandTestBase {
    private final static String MESSAGE_ID = "13833125390000000443";
    private final static String OTHER_MESSAGE_ID = "13833125390000000488";

    @Override
    public String getTestAddress() {
        return "user.one@test.example";
    }

    public void testRedirect () {
        loadRootMessages();
        RedirectMessageCommand cmd = runRedirect(MESSAGE_ID, getTestAddress());
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }

    /**
     * Same id and target as testRedirect, so a repeated redirect of one message is expected to
     * succeed too.
     */
    public void testRedirectRepeat () {
        loadRootMessages();
        final RedirectMessageCommand cmd = runRedirect(MESSAGE_ID, getTestAddress());
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }

    /**
     * The other message id is expected to succeed as well, so the status does not tell the two ids
     * apart.
     */
    public void testRedirectOtherMessage () {
        loadRootMessages();
        final RedirectMessageCommand cmd = runRedirect(OTHER_MESSAGE_ID, getTestAddress());
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }

    /**
     * Differs from testRedirect only by omitting loadRootMessages, and expects BAD_SESSION.
     */
    public void testRedirectBadSession () {
        final RedirectMessageCommand cmd = runRedirect(MESSAGE_ID, getTestAddress());
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    /**
     * The status is read right after execute() returns; EmptyListener serves as the API handler.
     */
    private RedirectMessageCommand runRedirect(final String messageId, final String redirectTo) {
        final RedirectMessageCommand cmd = new RedirectMessageCommand(getInstrumentation()
                .getTargetContext(), new EmptyListener(), getTestMailboxContext(), messageId, redirectTo);
        cmd.execute();
        return cmd;
    }
}
