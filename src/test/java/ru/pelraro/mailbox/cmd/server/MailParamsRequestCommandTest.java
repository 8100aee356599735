/*
 * Instrumentation tests that run MailParamsRequestCommand against a test account and check its
 * status and its attachments field. Each test except testBadSession first loads the root messages;
 * the bad-session test instead clears the active session. Message ids depend on which app package
 * the test runs in, chosen by getTestMessageId.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class MailParamsRequestCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "account.alpha@test.example";
    }

    public void testWithoutAttachments() {
        loadRootMessages();
        MailParamsRequestCommand command = requestMailParams(getTestMessageId(5, 0L));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        // A message without attachments leaves the field null, not an empty list.
        assertNull(command.attachments);
    }

    public void testWithAttachments() {
        loadRootMessages();
        MailParamsRequestCommand command = this.requestMailParams(this.getTestMessageId(3, 0L));
        assertEquals(ServerRequest.Status.OK, command.getStatus());
        assertNotNull(command.attachments);
        // The message at index 3 is expected to carry exactly two attachments.
        assertEquals(2, command.attachments.size());
    }

    public void testSentMessage() {
        this.loadRootMessages();
        // Uses a literal id for a sent message; only the status is checked.
        MailParamsRequestCommand command = this.requestMailParams("13833037600000000999");
        assertEquals(ServerRequest.Status.OK, command.getStatus());
    }

    public void testBadSession() {
        String messageId = this.getTestMessageId(5, 0L);
        // Clearing the active session before execution is what should turn the status into
        // BAD_SESSION.
        this.getTestProfile().setActiveSession(null);
        MailParamsRequestCommand command = this.requestMailParams(messageId);
        assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
    }

    private MailParamsRequestCommand requestMailParams(final String messageId) {
        MailParamsRequestCommand command = new MailParamsRequestCommand(this.getInstrumentation().getTargetContext(), new EmptyListener(), this.getTestMailboxContext(), messageId);
        // The assertions read the command's fields directly after execute returns.
        command.execute();
        return command;
    }

    private String getTestMessageId(int index, long folder) {
        String messageId = null;
        // Only folder 0 with index 3 or 5 yields an id; any other pair, or a package matching
        // neither check, returns null.
        switch ((int) folder) {
            case 0:
                switch (index) {
                    case 3:
                        if (isMailAppPackage()) {
                            messageId = "13839230770000000296";
                        } else if (isMailPackage()) {
                            messageId = "13839230770000000008";
                        }
                        break;
                    case 5:
                        if (this.isMailAppPackage()) {
                            messageId = "13833037600000000004";
                        } else if (this.isMailPackage()) {
                            messageId = "13833037600000000105";
                        }
                        break;
                }
                break;
        }
        return messageId;
    }
}
