/*
 * Instrumentation tests for MoveMessageCommand on a test account. A normal move, an unknown folder
 * (999) and an unknown message id are all expected to end with status OK. Only a missing session
 * is expected to give BAD_SESSION. The message id is fixed per package in setUp.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class MoveMessageCommandTest extends ServerCommandTestBase {

    private static final String TEST_MESSAGE_ID_UNKNOWN = "13833057290000000999";
    private static final int FOLDER_ID = 1;
    private String messageId;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Chosen once per test; the arguments have no effect on the result.
        messageId = getTestMessageId(0, 0L);
    }

    @Override
    public String getTestAddress() {
        return "account.gamma@test.example";
    }

    public void testMoveMessage() {
        loadRootMessages();
        MoveMessageCommand command = moveMessages(FOLDER_ID, messageId);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnknownFolder() {
        loadRootMessages();
        // Folder 999 is expected to be unknown, yet the status is still expected to be OK.
        MoveMessageCommand command = moveMessages(999, messageId);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testUnknownId() {
        loadRootMessages();
        MoveMessageCommand command = moveMessages(FOLDER_ID, TEST_MESSAGE_ID_UNKNOWN);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testBadSession() {
        // Clearing the active session makes the request fail with BAD_SESSION; no messages are
        // loaded first.
        getTestProfile().setActiveSession(null);
        MoveMessageCommand command = moveMessages(FOLDER_ID, messageId);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private MoveMessageCommand moveMessages(final int folderId, final String... messageIds) {
        MoveMessageCommand command = new MoveMessageCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), folderId, messageIds);
        command.execute();
        return command;
    }

    /**
     * Ignores index and folderId and picks the id only by the installed package, or returns null
     * if neither check matches.
     */
    final private String getTestMessageId(int index, long folderId) {
        String messageId = null;
        if (isMailAppPackage()) {
            messageId = "13878755150000000353";
        } else if (isMailPackage()) {
            messageId = "13878755150000000012";
        }
        return messageId;
    }
}
