/*
 * Runs FolderLoginCommand against a test account and checks the status reported for several folder
 * id and password pairs. After loadRootMessages, folder 2 with the test password and folder 1 with
 * a wrong password are both expected to give OK. Folder 9999 is expected to give ERROR, and
 * without loadRootMessages the result is BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class FolderLoginCommandTest extends ServerCommandTestBase {
    private static final int VALID_FOLDER_ID = 1;
    private static final int OTHER_FOLDER_ID = 2;
    private static final String PASSWORD = "TEST_PASSWORD_PLACEHOLDER";

    @Override
    protected String getTestAddress() {
        return "qa_account_two@inbox.example";
    }

    public void testLogin() {
        loadRootMessages();

        FolderLoginCommand result = login(OTHER_FOLDER_ID, PASSWORD);
        assertEquals(ServerRequest.Status.OK, result.getStatus());
    }

    public void testLoginFakePassword() {
        loadRootMessages();

        // Expected to be OK despite the wrong password; loginData's error is not checked.
        FolderLoginCommand result = login(VALID_FOLDER_ID, "fakepassword");
        assertEquals(ServerRequest.Status.OK, result.getStatus());
    }

    public void testLoginError() {
        loadRootMessages();

        // Folder id 9999 is used as the case expected to produce ERROR.
        FolderLoginCommand result = login(9999, "fakepassword");
        assertEquals(ServerRequest.Status.ERROR, result.getStatus());
    }

    public void testLoginBadSession() {
        // Same arguments as testLoginError but without loadRootMessages, which changes the
        // expected status from ERROR to BAD_SESSION.
        FolderLoginCommand result = login(9999, "fakepassword");
        assertEquals(ServerRequest.Status.BAD_SESSION, result.getStatus());
    }

    private FolderLoginCommand login(int folderId, String password) {
        // A new AuthResult on each call keeps error state from one test out of the next.
        AuthResult loginData = new AuthResult(folderId, password);

        FolderLoginCommand request = new FolderLoginCommand(getInstrumentation()
                .getTargetContext(), new EmptyListener(),
                getTestMailboxContext(), loginData);

        request.execute();
        return request;
    }
}
