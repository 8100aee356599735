/*
 * Tests AuthGetTokenCommand against a test account. After loading the root messages, a token
 * request must succeed and leave a token on the active session. Without that load, the request
 * must end with BAD_SESSION and no active session.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class AuthGetTokenCommandTest extends ServerCommandTestBase {
    @Override
    public String getTestAddress() {
        return "second.tester@account.example";
    }

    @Override
    public String getPassword() {
        return "TEST_PASSWORD_PLACEHOLDER";
    }

    public void testGetToken() {
        loadRootMessages();
        AuthGetTokenCommand cmd = startTokenCommand();
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        assertNotNull(getTestProfile().getActiveSession().getTokenNewApi());
    }

    public void testBadSession() {
        AuthGetTokenCommand cmd = startTokenCommand();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
        assertNull(getTestProfile().getActiveSession());
    }

    private AuthGetTokenCommand startTokenCommand() {
        AuthGetTokenCommand cmd = new AuthGetTokenCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext());
        cmd.execute();
        return cmd;
    }
}
