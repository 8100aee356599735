/*
 * Instrumentation tests for MoveMessageToFolderCommand, which moves messages on the server and
 * updates the local database. The checks mirror the MoveMessageCommandTest cases and look only at
 * the overall status. The bad-session case instead resets the account with a profile that has a
 * wrong password.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class MoveMessageToFolderCommandTest extends ServerCommandTestBase {
    private static final String TEST_MESSAGE_ID = "13833069120000000731";
    private static final String TEST_MESSAGE_ID_UNKNOWN = "13833069120000000999";
    private static final int FOLDER_ID = 1;

    @Override
    public String getTestAddress() {
        return "account.gamma@test.example";
    }

    public void testMoveMessageToFolder() {
        loadRootMessages();
        MoveMessageToFolderCommand command = moveMessagesToFolder(FOLDER_ID, TEST_MESSAGE_ID);
        // The status checked is the one left on the composite command after all of its queued
        // steps have run.
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnknownFolder() {
        loadRootMessages();
        MoveMessageToFolderCommand command = moveMessagesToFolder(999, TEST_MESSAGE_ID);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnknownMessage() {
        loadRootMessages();
        MoveMessageToFolderCommand command = moveMessagesToFolder(FOLDER_ID, TEST_MESSAGE_ID_UNKNOWN);
        // An id with no stored row still ends OK, because the database step skips ids it does not
        // find.
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testBadSession() {
        // A profile with a wrong password replaces the account before the command runs, and root
        // messages are not loaded.
        MailboxProfile profile = new MailboxProfile(getTestAddress(), "fakepassword");
        resetAccount(profile);
        MoveMessageToFolderCommand command = moveMessagesToFolder(FOLDER_ID, TEST_MESSAGE_ID);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private MoveMessageToFolderCommand moveMessagesToFolder(final int folderId, final String... messageIds) {
        MoveMessageToFolderCommand command = new MoveMessageToFolderCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), folderId, messageIds);
        command.execute();
        return command;
    }
}
