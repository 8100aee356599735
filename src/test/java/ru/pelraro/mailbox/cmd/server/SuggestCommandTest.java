/*
 * Instrumentation tests that run SuggestCommand for Latin, Cyrillic, mixed-script and empty
 * queries after loading the account, and expect OK each time. One more test runs without a session
 * and expects BAD_SESSION. Only the status is checked, not the suggestions returned.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class SuggestCommandTest extends ServerCommandTestBase {

	@Override
	public String getTestAddress() {
		return "suggest.tester@inbox.example";
	}

	public void testSuggestLatin() {
		loadRootMessages();
		SuggestCommand cmd = executeSuggest("test");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}
	
	public void testSuggestCyrillic() {
		loadRootMessages();
		// Exercises UTF-8 encoding of non-ASCII letters in the query string.
		SuggestCommand cmd = executeSuggest("тест");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	public void testSuggestMixedScript() {
		loadRootMessages();
		// Latin and Cyrillic letters in one word go through the same encoding as a single query.
		SuggestCommand cmd = executeSuggest("teст");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}
	
	public void testSuggestEmpty() {
		loadRootMessages();
		// An empty query still sends a request, with data=[""] in the query string.
		SuggestCommand cmd = executeSuggest("");
		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
	}

	public void testSuggestBadSession() {
		// Without loadRootMessages no session exists for the request.
		SuggestCommand cmd = executeSuggest("test");
		assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
	}
	
	private SuggestCommand executeSuggest(String query) {
		SuggestCommand cmd = new SuggestCommand(getInstrumentation().getTargetContext(), new EmptyListener(),
				getTestMailboxContext(), query);
		cmd.execute();
		return cmd;
	}
}
