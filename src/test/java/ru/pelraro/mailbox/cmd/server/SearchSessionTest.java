/*
 * Runs AbjsHashCommand on a test account. It expects OK and a non-null hash after
 * loadRootMessages, and BAD_SESSION when that call is skipped.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class SearchSessionTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "qa_account_four@inbox.example";
    }

    public void testSearchSession() {
        loadRootMessages();

        AbjsHashCommand result = fetchSession();
        assertEquals(ServerRequest.Status.OK, result.getStatus());
        // A non-null value means handleResponse found an AbjsHash string in the JSON reply.
        assertNotNull(result.getAbjsHash());
    }

    public void testSearchSessionBadSession() {
        AbjsHashCommand result = fetchSession();
        assertEquals(ServerRequest.Status.BAD_SESSION, result.getStatus());
    }

    private AbjsHashCommand fetchSession() {
        AbjsHashCommand request = new AbjsHashCommand(getInstrumentation().getTargetContext(),
                new EmptyListener(), getTestMailboxContext());

        request.execute();
        return request;
    }
}
