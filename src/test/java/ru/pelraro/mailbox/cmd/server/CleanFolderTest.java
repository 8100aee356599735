/*
 * Runs CleanFolderCommand against a test account. It expects OK after loading root messages and
 * fetching a token, and BAD_SESSION with no setup. An unknown folder id also gives OK. The second
 * folder gives OK after a folder login and FOLDER_ACCESS_DENIED without one.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class CleanFolderTest extends ServerCommandTestBase {

    private static final int FOLDER_ID_FIRST = 1;
    /**
     * The tests expect this folder to need a folder login before it can be cleaned.
     */
    private static final int FOLDER_ID_SECOND = 2;

    @Override
    public String getTestAddress() {
        return "tester.two@demo.example";
    }

    /**
     * The messages load and the token is fetched first, so the session and folders exist before the
     * clean.
     */
    public void testCleanFolderOk() {
        loadRootMessages();
        fetchToken();
        CleanFolderCommand cleanFolderCommand = startCleanFolder(FOLDER_ID_FIRST);
        assertEquals(ServerRequest.Status.OK, cleanFolderCommand.getStatus());
    }

    public void testCleanFolderBadSession() {
        CleanFolderCommand cleanFolderCommand = startCleanFolder(FOLDER_ID_FIRST);
        assertEquals(ServerRequest.Status.BAD_SESSION, cleanFolderCommand.getStatus());
    }

    public void testCleanFolderMissingId() {
        loadRootMessages();
        fetchToken();
        // This id is meant to match no folder, and the expected status is still OK.
        int missingFolderId = 9999;
        CleanFolderCommand cleanFolderCommand = startCleanFolder(missingFolderId);
        assertEquals(ServerRequest.Status.OK, cleanFolderCommand.getStatus());
    }

    public void testCleanFolderAfterFolderLogin() {
        loadRootMessages();
        fetchToken();
        // The login data pairs the second folder's id with the account password and runs before
        // the clean.
        AuthResult loginData = new AuthResult(FOLDER_ID_SECOND, getPassword());
        FolderLoginCommand loginCommand = new FolderLoginCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), loginData);
        loginCommand.execute();
        CleanFolderCommand cleanFolderCommand = startCleanFolder(FOLDER_ID_SECOND);
        assertEquals(ServerRequest.Status.OK, cleanFolderCommand.getStatus());
    }

    public void testCleanFolderAccessDenied() {
        loadRootMessages();
        fetchToken();
        // The same folder as the login test but without a folder login, so access is expected to
        // be denied.
        CleanFolderCommand cleanFolderCommand = startCleanFolder(FOLDER_ID_SECOND);
        assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, cleanFolderCommand.getStatus());
    }

    private CleanFolderCommand startCleanFolder(int aFolderId) {
        // An EmptyListener serves as the handler, and the status is read right after execute
        // returns.
        CleanFolderCommand cleanFolderCommand = new CleanFolderCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), aFolderId);
        cleanFolderCommand.execute();
        return cleanFolderCommand;
    }
}
