/*
 * Instrumentation tests for MailListCommand that load message pages from particular folders of the
 * test account and check the status and message count. They cover the root folder, another folder,
 * a folder that needs its own login through FolderLoginCommand, a folder that does not exist and a
 * request with no session.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.AuthResult;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class MailListTest extends ServerCommandTestBase {

	private static final int FOLDER_TWO = 2;
	private static final int FOLDER_ONE = 1;

	@Override
	public String getTestAddress() {
		return "list.tester@inbox.example";
	}

	public void testMailList() {
		loadRootMessages();
		// Folder 0, count 50, start 0; the account is expected to hold exactly 3 messages there.
		MailListCommand cmd = loadMailList(0, 50, 0);
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		assertTrue(cmd.getMessages().size() > 0);
		assertEquals(3, cmd.getMessages().size());
	}

	public void testMailListSingleFolder() {
		loadRootMessages();
		MailListCommand cmd = loadMailList(FOLDER_ONE, 50, 0);
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		assertTrue(cmd.getMessages().size() > 0);
		assertEquals(1, cmd.getMessages().size());
	}

	public void testMailListAfterFolderLogin() {
		loadRootMessages();
		FolderLoginCommand loginCmd = new FolderLoginCommand(
				getInstrumentation().getTargetContext(), new EmptyListener(),
				getTestMailboxContext(), new AuthResult(FOLDER_TWO,
						getPassword()));
		loginCmd.execute();

		// Runs after FolderLoginCommand has unlocked folder 2, which is then expected to list 2
		// messages.
		MailListCommand cmd = loadMailList(FOLDER_TWO, 50, 0);
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		assertTrue(cmd.getMessages().size() > 0);
		assertEquals(2, cmd.getMessages().size());
	}

	public void testMailListAccessDenied() {
		loadRootMessages();
		// Same folder without the folder login, so access is expected to be denied.
		MailListCommand cmd = loadMailList(FOLDER_TWO, 50, 0);
		assertEquals(ServerRequest.Status.FOLDER_ACCESS_DENIED, cmd.getStatus());
	}

	public void testMailListFolderNotExist() {
		loadRootMessages();
		// The arguments are folderId, count and startRow, so this asks for 0 messages from offset
		// 50. The expected status comes from the unknown folder id 9999.
		MailListCommand cmd = loadMailList(9999, 0, 50);
		assertEquals(ServerRequest.Status.ERROR_FOLDER_NOT_EXIST,
				cmd.getStatus());
	}

	public void testMailListBadSession() {
		// Without loadRootMessages there is no session, so BAD_SESSION is expected instead of any
		// folder result.
		MailListCommand cmd = loadMailList(0, 0, 50);
		assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
	}

	private MailListCommand loadMailList(int folderId, int count, int startRow) {
		// MockMailContext supplies the folder id, which the shorter MailListCommand constructor
		// reads through getFolderId.
		MailboxContext context = new MockMailContext(getTestProfile(), folderId);
		MailListCommand cmd = new MailListCommand(getInstrumentation()
				.getTargetContext(), new EmptyListener(), context, count,
				startRow, false);
		cmd.execute();
		return cmd;
	}

}
