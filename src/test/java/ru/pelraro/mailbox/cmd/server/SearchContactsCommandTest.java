/*
 * Checks that a contact search succeeds after loadRootMessages whatever id is passed, whether a
 * real abjs hash, "fakesessionid" or an empty string. The search reports BAD_SESSION when no login
 * came first.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class SearchContactsCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "search.user@test.example";
    }

    public void testSearchWithSession() {
        loadRootMessages();
        SearchContactsCommand searchCommand = searchContacts(getLoginSession());
        assertEquals(ServerRequest.Status.OK, searchCommand.getStatus());
    }

    public void testSearchWithFakeSession() {
        loadRootMessages();
        // The status does not depend on the id: a made-up value still gives OK once
        // loadRootMessages has run.
        SearchContactsCommand searchCommand = searchContacts("fakesessionid");
        assertEquals(ServerRequest.Status.OK, searchCommand.getStatus());
    }

    public void testSearchWithEmptySession() {
        loadRootMessages();
        SearchContactsCommand searchCommand = searchContacts("");
        assertEquals(ServerRequest.Status.OK, searchCommand.getStatus());
    }

    public void testSearchWithoutSession() {
        // getLoginSession still runs its AbjsHashCommand here, before any loadRootMessages call.
        SearchContactsCommand searchCommand = searchContacts(getLoginSession());
        assertEquals(ServerRequest.Status.BAD_SESSION, searchCommand.getStatus());
    }

    private SearchContactsCommand searchContacts(String sessionId) {
        // Each search uses getTestMailboxContext() and an EmptyListener; only the id changes
        // between tests.
        SearchContactsCommand searchCommand = new SearchContactsCommand(getInstrumentation().getTargetContext(),
                new EmptyListener(), getTestMailboxContext(), sessionId);
        searchCommand.execute();
        return searchCommand;
    }

    /**
     * The hash from AbjsHashCommand is what searchContacts passes as the command's id.
     */
    private String getLoginSession() {
        AbjsHashCommand hashCommand = new AbjsHashCommand(getInstrumentation().getTargetContext(), new EmptyListener(),
                getTestMailboxContext());
        hashCommand.execute();
        return hashCommand.getAbjsHash();
    }

}
