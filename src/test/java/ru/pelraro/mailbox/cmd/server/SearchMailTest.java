/*
 * Instrumented tests for SearchMailsCommand. runSearch builds the command with a
 * SearchResultCollector as its ApiHandler and executes it. Each test then checks the command's
 * status and what the collector captured. The expected counts depend on the test mailbox: the two
 * numeric search types and the empty query find nothing, and "mail" finds four. A search without
 * loadRootMessages expects BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Vector;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchMailTest extends ServerCommandTestBase {

	/**
	 * Keeps the last onSearchResult arguments in public fields so assertions can read them. It is
	 * passed wherever an ApiHandler is needed.
	 */
	private class SearchResultCollector extends EmptyListener {
		public int resultCode;
		public Vector<MailMessage> messages;
		public int offset;
		public int limit;
		public MailboxSearch query;
		public int totalCount;

		@Override
		public void onSearchResult(int resultCode,
				Vector<MailMessage> messages, int offset, int limit,
				MailboxSearch query, int totalCount) {
			this.resultCode = resultCode;
			this.messages = messages;
			this.offset = offset;
			this.limit = limit;
			this.query = query;
			this.totalCount = totalCount;
		}

	}

	SearchResultCollector collector;

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Each test gets a fresh collector, so captured values never carry over between tests.
		collector = new SearchResultCollector();
	}

	@Override
	public String getTestAddress() {
		return "search.tester@testbox.example";
	}

	public void testSearchTypeTwo() {
		loadRootMessages();

		SearchMailsCommand command = runSearch(new MailboxSearch(2),
				collector);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
		assertEquals(0, collector.totalCount);
		// messages is set only when onSearchResult ran; if no result arrived, it is null and this
		// assertion throws.
		assertEquals(0, collector.messages.size());
	}

	public void testSearchTypeOne() {
		loadRootMessages();

		SearchMailsCommand command = runSearch(
				new MailboxSearch(1), collector);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
		assertEquals(0, collector.totalCount);
		assertEquals(0, collector.messages.size());
	}

	public void testSearchMail() {
		loadRootMessages();

		SearchMailsCommand command = runSearch(new MailboxSearch(
				"mail"), collector);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
		assertEquals(4, collector.totalCount);
		assertEquals(4, collector.messages.size());
	}

	public void testEmptySearch() {
		loadRootMessages();

		SearchMailsCommand command = runSearch(new MailboxSearch(
				""), collector);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
		assertEquals(0, collector.totalCount);
		assertEquals(0, collector.messages.size());

	}

	public void testSearchBadSession() {
		SearchMailsCommand command = runSearch(new MailboxSearch(
				"Testbox"), collector);
		assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
	}

	private SearchMailsCommand runSearch(
			MailboxSearch search, ApiHandler apiHandler) {
		// Offset and limit are both passed as 0.
		SearchMailsCommand command = new SearchMailsCommand(getInstrumentation().getTargetContext(),
				apiHandler, getTestMailboxContext(), 0, 0, search);
		command.execute();
		return command;
	}

}
