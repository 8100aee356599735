/*
 * Exercises SpamAbuseCommand against the server. The full case logs in with loadRootMessages,
 * mails the test account to itself and reports the first message of loadMessages(0) as spam. It
 * then runs MoveToSpamCommand on the same id and expects OK from both. A made-up id still gives OK
 * once logged in, and skipping loadRootMessages gives BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.os.Handler;

import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

public class SpamAbuseCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "abuse.user@test.example";
    }

    private void sendTestMessage() {
        final SendMailParameters.Builder builder = new SendMailParameters.Builder();
        // No attachments and an empty captcha; the recipient is the same test address the mailbox
        // context belongs to.
        builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>())).setProgressHandler(new Handler())
                .setMessageBody("body").setSubject("subject").setCaptcha("").setTo(getTestAddress());
        builder.build(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext()).getCommand()
                .execute();
        try {
            // Pauses half a second after sending; an interrupt only ends the pause early.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
    }

    protected String getFirstMessageId() {
        // Throws IndexOutOfBoundsException when loadMessages(0) returns no mails, so a message
        // must already be there.
        return loadMessages(0).getMails().get(0).getId();
    }

    public void testSpamAbuseOk() {
        loadRootMessages();
        sendTestMessage();
        // The id is read only after the test message was sent, so the list has at least that
        // message.
        String messageId = getFirstMessageId();
        SpamAbuseCommand spamAbuseCommand = reportSpam(messageId);
        assertEquals(ServerRequest.Status.OK, spamAbuseCommand.getStatus());
        MoveToSpamCommand spamRemoveCommand = removeSpamReport(messageId);
        assertEquals(ServerRequest.Status.OK, spamRemoveCommand.getStatus());
    }

    public void testSpamAbuseWithIds() {
        loadRootMessages();
        SpamAbuseCommand spamAbuseCommand = reportSpam("123456");
        assertEquals(ServerRequest.Status.OK, spamAbuseCommand.getStatus());
    }

    public void testSpamAbuseWithoutSession() {
        SpamAbuseCommand spamAbuseCommand = reportSpam("13836691940000000079");
        assertEquals(ServerRequest.Status.BAD_SESSION, spamAbuseCommand.getStatus());
    }

    private SpamAbuseCommand reportSpam(String... ids) {
        final SpamAbuseCommand command = new SpamAbuseCommand(getInstrumentation().getTargetContext(), new EmptyListener(),
                getTestMailboxContext(), ids);
        command.execute();
        return command;
    }

    private MoveToSpamCommand removeSpamReport(String... ids) {
        final MoveToSpamCommand command = new MoveToSpamCommand(getInstrumentation().getTargetContext(), new EmptyListener(),
                getTestMailboxContext(), ids);
        command.execute();
        return command;
    }

}
