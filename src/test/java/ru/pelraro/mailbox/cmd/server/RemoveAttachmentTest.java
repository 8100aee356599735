/*
 * Instrumented tests that upload an attachment and load the first message's content to get a
 * server file id. They then remove the attachment through removeAttachmentAndSendDraft and check
 * the command's status. The real pair, a made-up message id and a made-up file id all expect OK,
 * so the server is expected to accept removals it cannot match. The one test that skips
 * loadRootMessages expects BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Iterator;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessageContent;

public class RemoveAttachmentTest extends AttachmentTestBase {
	
	private final String messageId = "13837478700000000659";
	
	@Override
	public void setUp() throws Exception {
		super.setUp();
	}
	
	@Override
	public String getTestAddress() {
		return "remove.tester@testbox.example";
	}
	
	public void testRemoveAttachment() {
		loadRootMessages();

		UploadAttachmentCommand uploadCommand = uploadAttachment(createAttachmentEntry(),
				new ProgressFlagListener());
		// The upload must succeed first, so that there is an attachment to remove.
		assertEquals(ServerRequest.Status.OK, uploadCommand.getStatus());
		
		String messageId = getFirstMessageId();
		// The message id and file id both come from the server, so this removal targets a real
		// attachment.
		MailMessageContent content = loadContent(messageId);

		assertTrue(content.getAttachCount() > 0);
		Iterator<Attach> iterator = content.getAttachList().iterator();
		assertTrue(iterator.hasNext());

		Attach serverAttach = iterator.next();

		RemoveAttachmentCommand command = removeAttachmentAndSendDraft(messageId, serverAttach.getFileId());
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	/**
	 * Attach with wrong message id we delete, but message know nothing about
	 * attaches with such message id
	 */
	public void testRemoveAttachmentFromWrongMessage() {
		loadRootMessages();
		UploadAttachmentCommand postCommand = uploadAttachment(createAttachmentEntry(),
				new ProgressFlagListener());
		assertEquals(ServerRequest.Status.OK, postCommand.getStatus());
		String messageId = getFirstMessageId();
		MailMessageContent content = loadContent(messageId);
		assertTrue(content.getAttachCount() > 0);
		Iterator<Attach> iterator = content.getAttachList().iterator();
		assertTrue(iterator.hasNext());
		Attach serverAttach = iterator.next();

		// A real file id paired with a made-up message id is still expected to give OK.
		RemoveAttachmentCommand command = removeAttachmentAndSendDraft("fakemsgid", serverAttach.getFileId());
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	public void testRemoveUnknownAttachment() {
		loadRootMessages();
		UploadAttachmentCommand postCommand = uploadAttachment(createAttachmentEntry(),
				new ProgressFlagListener());
		assertEquals(ServerRequest.Status.OK, postCommand.getStatus());
		String messageId = getFirstMessageId();
		MailMessageContent content = loadContent(messageId);
		assertTrue(content.getAttachCount() > 0);
		// The iterator only confirms that an attachment exists; the file id passed below is made
		// up.
		Iterator<Attach> iterator = content.getAttachList().iterator();
		assertTrue(iterator.hasNext());

		RemoveAttachmentCommand command = removeAttachmentAndSendDraft(messageId, "fakefileid");
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	public void testRemoveAttachmentBadSession() {
		// No session is set up before this call, so BAD_SESSION is expected.
		RemoveAttachmentCommand command = removeAttachmentAndSendDraft("fakemsgid", "fakefileid");
		assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
	}

}
