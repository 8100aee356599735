/*
 * Checks FolderLogoutCommand's status on a test account. A plain logout is expected to give OK, as
 * is a logout after a folder login on folder 1. When loadRootMessages is not called first, the
 * expected status is BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderLogoutCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "qa_account_three@inbox.example";
    }

    public void testLogout() {
        loadRootMessages();

        FolderLogoutCommand result = logout();
        assertEquals(ServerRequest.Status.OK, result.getStatus());
    }

    public void testLogoutAfterLogin() {
        loadRootMessages();

        FolderLoginCommand loginCommand = new FolderLoginCommand(getInstrumentation()
                .getTargetContext(), new EmptyListener(),
                getTestMailboxContext(), new AuthResult( 1L, "TEST_PASSWORD_PLACEHOLDER" ));
        // The login's own status is not asserted; only the logout that follows is checked.
        loginCommand.execute();

        FolderLogoutCommand result = logout();
        assertEquals(ServerRequest.Status.OK, result.getStatus());
    }

    public void testLogoutBadSession() {
        FolderLogoutCommand result = logout();
        assertEquals(ServerRequest.Status.BAD_SESSION, result.getStatus());
    }

    /**
     * Each call builds a new command, so the tests share no request state.
     */
    private FolderLogoutCommand logout() {
        FolderLogoutCommand request = new FolderLogoutCommand(getInstrumentation()
                .getTargetContext(), new EmptyListener(),
                getTestMailboxContext());

        request.execute();
        return request;
    }
}
