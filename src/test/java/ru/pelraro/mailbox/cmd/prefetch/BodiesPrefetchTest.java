/*
 * Tests BodiesPrefetch with a mock mailbox context for the test account. setUp clears all tables,
 * checks that messages and contents are empty, loads up to 100 headers of folder 0 through an
 * authorized request, and builds the prefetch command. The tests expect every body to be stored in
 * a plain run and when the folder id changes during the run. They also expect exactly two to be
 * stored when the command is cancelled from the second onBodiesLoaded call.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.util.Log;

import java.sql.SQLException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.EntityFactory;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class BodiesPrefetchTest extends ServerCommandTestBase{

	/**
	 * Number of message contents a full prefetch is expected to store for the loaded headers.
	 */
	private static final int EXPECTED_COUNT = 4;
	private BodiesPrefetch prefetchCommand;
	/**
	 * The header load and every prefetch command share this context.
	 */
	private BaseMailboxContext mailboxContext = new MockMailContext(EntityFactory.createProfile("sample.account@demo.example", "PASSWORD_PLACEHOLDER"), 0L);
	
	@Override
	public void setUp() throws Exception {
		super.setUp();
		SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content");
		dataBaseHelper.clearTables();
		// These checks confirm the table clear worked, so later counts reflect only this test's
		// writes.
		assertEquals(0, MailContentProvider.getMailsDao(getInstrumentation().getTargetContext()).queryForAll().size());
		assertEquals(0, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
		loadMessages();
		prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext);
	} 
	
	private void loadMessages() {
		EmptyListener listener = new EmptyListener();
		// The header command is wrapped by createRequest, so it runs as an authorized request.
		AuthorizedServerRequest.createRequest(getInstrumentation().getTargetContext(), listener, mailboxContext, new CheckNewEmailsCommand(getInstrumentation().getTargetContext(), listener, mailboxContext, 0L, 0, 100)).execute();
	}
	
	public void testPrefetchAll() throws SQLException {
		prefetchCommand.execute();
		assertEquals(EXPECTED_COUNT, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
	}
	
	public void testPrefetchWithFolder() throws SQLException {
		prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext){
			@Override
			protected void onExecuteCommand(Command command) {
				super.onExecuteCommand(command);
				// Calls setFolderId each time a sub-command executes, re-sorting the pending list
				// mid-run. Sorting only reorders, so the expected total is unchanged.
				setFolderId(3L);
			}
		}; 
		prefetchCommand.execute();
		assertEquals(EXPECTED_COUNT, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
	}
	
	public void testPrefetchCancel() throws SQLException {
		prefetchCommand = new BodiesPrefetch(((MailApplication)getInstrumentation().getTargetContext().getApplicationContext()).getDataManager(), mailboxContext){
			
			private int cancelCount = 0;
			
			@Override
			void onBodiesLoaded() {
				Log.d("test", "cancel");
				// Cancels on the second hook call. Each hook call follows one body attempt, so the
				// test expects two stored contents.
				if (++cancelCount == 2) {
					BodiesPrefetchTest.this.prefetchCommand.cancel();
					
				}
				super.onBodiesLoaded();
			}
		}; 
		prefetchCommand.execute();
		assertTrue(prefetchCommand.isCancelled());
		assertEquals(2, MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext()).queryForAll().size());
	}
	
	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content");
		// Clears the tables again so data from one test does not reach the next.
		dataBaseHelper.clearTables();
	}
	
	@Override
	protected String getTestAddress() {
		return "sample.account@demo.example";
	}

	@Override
	protected String getPassword() {
		return "PASSWORD_PLACEHOLDER";
	}
}
