/*
 * Instrumentation tests that run DirectoriesListRequest against a test account through
 * ServerCommandTestBase. The success test calls loadRootMessages first. It then expects exactly
 * six folders, including ids 0 and 1 and the drafts, sent, spam and trash folders. The bad-session
 * test skips that call, and the same request is expected to end in BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class DirectoriesListTest extends ServerCommandTestBase {

    /**
     * Linear scan by id, so neither the order of the list nor duplicates in it affect the result.
     */
    private boolean containsFolder(List<MailBoxFolder> folders, long folderId) {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == folderId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTestAddress() {
        return "qa_account_one@inbox.example";
    }

    public void testDirectoriesList() {
        loadRootMessages();

        DirectoriesListRequest result = fetchDirectories();
        assertEquals(ServerRequest.Status.OK, result.getStatus());
        // Six equals the number of ids checked below, so any extra folder on the account fails
        // here even if every id check passes.
        assertEquals(6, result.getFolders().size());
        assertTrue(containsFolder(result.getFolders(), 0L));
        assertTrue(containsFolder(result.getFolders(), 1L));
        assertTrue(containsFolder(result.getFolders(), MailBoxFolder.FOLDER_ID_DRAFTS));
        assertTrue(containsFolder(result.getFolders(), MailBoxFolder.FOLDER_ID_SENT));
        assertTrue(containsFolder(result.getFolders(), MailBoxFolder.FOLDER_ID_SPAM));
        assertTrue(containsFolder(result.getFolders(), MailBoxFolder.FOLDER_ID_TRASH));
    }

    public void testDirectoriesListBadSession() {
        DirectoriesListRequest result = fetchDirectories();
        assertEquals(ServerRequest.Status.BAD_SESSION, result.getStatus());
    }

    private DirectoriesListRequest fetchDirectories() {
        DirectoriesListRequest request = new DirectoriesListRequest(getInstrumentation()
                .getTargetContext(), new EmptyListener(),
                getTestMailboxContext());

        // The status is read straight after execute returns.
        request.execute();
        return request;
    }
}
