/*
 * Instrumentation tests for RefreshExternalTokenCommand against the test account. They check the
 * status and, on success, that the refreshed session holds a cookie and every sign and token used
 * for bounce, sent and move actions.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class RefreshExternalTokenCommandTest extends ServerCommandTestBase {

	@Override
	public String getTestAddress() {
		return "user.two@test.example";
	}
	
	/**
	 * getTestProfile() is read again after execute, so the checks see the session the refresh set
	 * on that profile.
	 */
	public void testRefreshToken() {
		RefreshExternalTokenCommand cmd = executeRefresh(getTestProfile());
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getCookieValue()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getSignBounceMsg()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getSignSentMsg()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getSignMoveMsg()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getTokenBounceMsg()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getTokenMoveMsg()));
		assertFalse(TextUtils.isEmpty(getTestProfile().getActiveSession().getTokenSentMsg()));
	}
	
	/**
	 * Resets the account with a wrong password, then refreshes the regular test profile and
	 * expects the authenticator to reject it.
	 */
	public void testInvalidLogin() {
		MailboxProfile profile = new MailboxProfile(getTestAddress(), "fakepassword");
		resetAccount(profile);
		RefreshExternalTokenCommand cmd = executeRefresh(getTestProfile());
        assertEquals(ServerRequest.Status.ERROR_INVALID_LOGIN, cmd.getStatus());
	}
		
	/**
	 * Runs the command and returns it so the caller can read its status.
	 */
	private RefreshExternalTokenCommand executeRefresh(MailboxProfile profile) {
		 RefreshExternalTokenCommand cmd = new RefreshExternalTokenCommand(new EmptyListener(), getInstrumentation()
		                .getTargetContext(), profile);
		        cmd.execute();
        return cmd;
	}
}
