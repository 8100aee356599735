package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class CheckNewEmailsTest extends ServerCommandTestBase {

    /**
     * The argument is used both as the mock context's page and as the command's offset.
     */
    public void testFirstPageUnread() {
        CheckNewEmailsCommand command = runCommandForPage(1);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(1, findUnreadInFolder(command, 1));
    }

    public void testSecondPageHasNoUnread() {
        CheckNewEmailsCommand command = runCommandForPage(2);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertEquals(0, findUnreadInFolder(command, 2));
    }

    public void testUnreadCountFromProfile() {
        CheckNewEmailsCommand command = runCommandForPage(0);
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        // Page 0 is expected to leave an unread total of 4 on the profile, counting only
        // non-trash, non-spam, non-collector folders.
        assertEquals(4, getTestProfile().getUnreadCount());
    }

    @Override
    protected String getTestAddress() {
        return "user.two@mail.example";
    }

    private int findUnreadInFolder(CheckNewEmailsCommand aCommand, int aFolderId) {
        for (MailBoxFolder folder : aCommand.folders) {
            if (folder.getId().longValue() == aFolderId) {
                return folder.getUnreadMessagesCount();
            }
        }
        // Fails loudly instead of returning 0, so a missing folder cannot pass as having no unread
        // messages.
        throw new IllegalStateException(String.format("folderId %d not found", aFolderId));
    }

    private CheckNewEmailsCommand runCommandForPage(int aPage) {
        CheckNewEmailsCommand command = new CheckNewEmailsCommand(getInstrumentation().getTargetContext(),
                new EmptyListener(), new MockMailContext(getTestProfile(), aPage), aPage, 60);
        command.execute();
        return command;
    }
}
