/*
 * Instrumentation tests for MoveToSpamCommand, each run synchronously through moveToSpam and
 * checked only by status. Both fixed message ids are expected to end with OK.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class MoveToSpamCommandTest extends ServerCommandTestBase {
    private static final String TEST_MESSAGE_ID = "13833081110000000214";
    private static final String TEST_MESSAGE_ID_SPAM = "13833081110000000299";

    @Override
    public String getTestAddress() {
        return "account.delta@test.example";
    }

    public void testMoveToSpam() {
        loadRootMessages();
        MoveToSpamCommand command = moveToSpam(TEST_MESSAGE_ID);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testMoveNonSpam() {
        loadRootMessages();
        // The second id is expected to give OK as well; only the status is compared.
        MoveToSpamCommand command = moveToSpam(TEST_MESSAGE_ID_SPAM);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testBadSession() {
        // Unlike the other tests, this one neither loads root messages nor clears the session, yet
        // expects BAD_SESSION.
        MoveToSpamCommand command = moveToSpam(TEST_MESSAGE_ID);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private MoveToSpamCommand moveToSpam(final String... messageIds) {
        MoveToSpamCommand command = new MoveToSpamCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), messageIds);
        // The status is read directly after execute returns.
        command.execute();
        return command;
    }

}
