/*
 * Tests UploadAttachmentCommand with the small local file from AttachmentTestBase. A normal upload
 * must end OK and report progress at least once. An upload made after the session is cleared must
 * end with BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.os.Handler;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerRequest;

@Log.LogConfig(logLevel = Log.Level.D, tag = "UploadAttachmentCmdTest")
public class UploadAttachmentCommandTest extends AttachmentTestBase {
    private static final Log LOG = Log.getLog(UploadAttachmentCommandTest.class);

    @Override
    public String getTestAddress() {
        return "first.tester@account.example";
    }

    public void testUploadAttachment() {
        loadRootMessages();
        MailAttacheEntry attachment = createAttachmentEntry();
        ProgressFlagListener listener = new ProgressFlagListener();
        UploadAttachmentCommand cmd = uploadAttachment(attachment, listener);
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        // The flag is set only if copyFileData copied at least one chunk, which needs a non-empty
        // file and a command that was not cancelled.
        assertTrue(listener.getCalled());
    }

    public void testUploadBadSession() {
        MailAttacheEntry attachment = createAttachmentEntry();
        ProgressFlagListener listener = new ProgressFlagListener();
        String firstMessageId = getFirstMessageId();
        MailboxNameCommand nameCommand = new MailboxNameCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), firstMessageId);
        nameCommand.execute();
        // The session is cleared only after MailboxNameCommand has fetched the server id, so only
        // the upload runs without one.
        getTestMailboxContext().getProfile().setActiveSession(null);
        UploadAttachmentCommand cmd = new UploadAttachmentCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), nameCommand.getServerMessageId(), attachment, new Handler(), listener);
        cmd.execute();
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }
}
