/*
 * Instrumentation tests that run LogoutCommand with a real session cookie, an empty cookie and a
 * made-up one. The empty and made-up cookies are tried both with and without loading the root
 * messages first. Every case expects status OK, so logout is expected to succeed whatever cookie
 * is sent.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class LogoutTest extends ServerCommandTestBase {

	@Override
	public String getTestAddress() {
		return "logout.tester@inbox.example";
	}

	public void testLogout() {
		// The cookie passed below is read from the profile's active session after the root
		// messages are loaded.
		loadRootMessages();
		LogoutCommand cmd = executeLogout(getTestMailboxContext().getProfile()
				.getActiveSession().getCookieValue());
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	public void testLogoutEmptyCookie() {
		loadRootMessages();
		LogoutCommand cmd = executeLogout("");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	public void testLogoutFakeCookie() {
		loadRootMessages();
		LogoutCommand cmd = executeLogout("fakecookie");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	/**
	 * Does not load messages, so this test sets up no session before logging out.
	 */
	public void testLogoutEmptyCookieNoSession() {
		LogoutCommand cmd = executeLogout("");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	public void testLogoutFakeCookieNoSession() {
		LogoutCommand cmd = executeLogout("fakecookie");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	/**
	 * Builds the command with an EmptyListener and runs it through execute; the tests read the
	 * status directly afterwards.
	 */
	private LogoutCommand executeLogout(String cookie) {
		LogoutCommand cmd = new LogoutCommand(getInstrumentation()
				.getTargetContext(), new EmptyListener(), getTestMailboxContext(),
				cookie);
		cmd.execute();
		return cmd;
	}
}
