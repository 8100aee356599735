/*
 * Shared setup for attachment tests. setUp writes a small text file into the app's files
 * directory, and createAttachmentEntry wraps it as a local attachment with its size, path and file
 * URI. Each helper first runs MailboxNameCommand to get a server message id. It then runs the
 * upload or removal, and finally sends a draft built with that id through SendMessageCommand.
 * ProgressFlagListener records whether any upload progress was reported.
 */
package ru.pelraro.mailbox.cmd.server;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.content.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public abstract class AttachmentTestBase extends ServerCommandTestBase {
    private static final String ATTACHMENT_FILE_NAME = "attachment.txt";

    @Override
    public void setUp() throws Exception {
        super.setUp();
        writeAttachmentFile();
    }

    private void writeAttachmentFile() {
        try {
            // Mode 0 is Context.MODE_PRIVATE, so every setUp replaces the file with the 12 bytes
            // of "Hello world!". Write failures are only printed and surface later when the size
            // is looked up.
            FileOutputStream fos = getInstrumentation().getTargetContext().openFileOutput(ATTACHMENT_FILE_NAME, 0);
            fos.write("Hello world!".getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAttachmentPath() {
        return getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath() + "/" + ATTACHMENT_FILE_NAME;
    }

    /**
     * A missing file raises IllegalStateException rather than yielding a size of 0.
     */
    private long getAttachmentSize() {
        File file = new File(getAttachmentPath());
        if (file.exists()) {
            return file.length();
        }
        throw new IllegalStateException("Attachment file not found");
    }

    protected MailAttacheEntry createAttachmentEntry() {
        MailAttacheEntry attachEntry = new MailAttacheEntryLocalFile(getInstrumentation().getTargetContext(), getAttachmentSize(), ATTACHMENT_FILE_NAME, getAttachmentPath());
        // The entry carries both the filesystem path and a file: URI of the same file.
        attachEntry.setUri(getAttachmentUri());
        return attachEntry;
    }

    private String getAttachmentUri() {
        File file = new File(getAttachmentPath());
        if (file.exists()) {
            return file.toURI().toString();
        }
        throw new IllegalStateException("Attachment file not found");
    }

    /**
     * Returns the upload command for status checks. The outcome of the following draft send is not
     * returned.
     */
    protected UploadAttachmentCommand uploadAttachment(MailAttacheEntry attachEntry, ProgressFlagListener listener) {
        String firstMessageId = getFirstMessageId();
        MailboxNameCommand nameCmd = new MailboxNameCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), firstMessageId);
        nameCmd.execute();
        // The upload targets the server message id MailboxNameCommand reads; the draft is then
        // sent with that same bundle id, attaching the uploaded file.
        UploadAttachmentCommand cmd = new UploadAttachmentCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), nameCmd.getServerMessageId(), attachEntry, new Handler(), listener);
        cmd.execute();
        SendMailParameters.Builder builder = new DraftEditSendMailParameters.Builder();
        builder.setBundleMessageId(nameCmd.getServerMessageId()).setMessageBody("body").setSubject("subject").setSendingModeMessageId(firstMessageId).setHtml(false);
        new SendMessageCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), builder.build(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext())).execute();
        return cmd;
    }

    /**
     * Unlike uploadAttachment, the caller supplies the message id. The removal and the sending
     * mode use that id, while the bundle id comes from MailboxNameCommand.
     */
    protected RemoveAttachmentCommand removeAttachmentAndSendDraft(String messageId, String fileId) {
        MailboxNameCommand nameCmd = new MailboxNameCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), messageId);
        nameCmd.execute();
        RemoveAttachmentCommand cmd = new RemoveAttachmentCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), messageId, fileId);
        cmd.execute();
        SendMailParameters.Builder builder = new DraftEditSendMailParameters.Builder();
        builder.setBundleMessageId(nameCmd.getServerMessageId()).setMessageBody("body").setSubject("subject").setSendingModeMessageId(messageId).setHtml(false);
        new SendMessageCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), builder.build(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext())).execute();
        return cmd;
    }

    /**
     * Only records that onProgress was called at least once; lengths and totals are ignored.
     */
    protected class ProgressFlagListener implements UploadAttachmentCommand.ProgressListener {
        boolean called;

        protected ProgressFlagListener() {
            this.called = false;
        }

        @Override
        public void onProgress(MailAttacheEntry attach, int length, int totalSize) {
            this.called = true;
        }

        public boolean getCalled() {
            return this.called;
        }
    }
}
