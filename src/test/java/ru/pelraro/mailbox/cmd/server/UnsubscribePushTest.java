/*
 * Instrumented tests that build and execute UnsubscribePushCommand with the test profile. They
 * expect status OK in three cases: after loading root messages, with no prior setup, and after
 * resetAccount with a made-up password.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UnsubscribePushTest extends ServerCommandTestBase{
	
	@Override
	public String getTestAddress() {
		return "pushsettings.tester@testbox.example";
	}
	
	public void testUnsubscribe(){
		loadRootMessages();
		
		UnsubscribePushCommand command = createCommand();
		
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	public void testUnsubscribeWithoutProfile(){
		UnsubscribePushCommand command = createCommand();
		
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	public void testUnsubscribeWithProfile(){
		MailboxProfile profile = new MailboxProfile(getTestAddress(), "fakepassword");
		resetAccount(profile);
		
		UnsubscribePushCommand command = createCommand();
		
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}
	
	/**
	 * Executes at once and returns the command so the caller can assert on its status.
	 */
	private UnsubscribePushCommand createCommand(){
		UnsubscribePushCommand command = new UnsubscribePushCommand(getInstrumentation().getTargetContext(), getTestProfile());
		command.execute();
		return command;
	}

}
