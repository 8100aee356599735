/*
 * Shared base for server command instrumentation tests: before each test it registers a fresh
 * system account for the subclass's test address and password and wraps the profile in a
 * MockMailContext; after each test it removes that account. Account removal is asynchronous, so
 * removeAccount blocks on the test profile's monitor until RemoveAccountCallback checks the result
 * and notifies. Helpers run mail commands on the shared context and return them for status and
 * content checks.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.test.InstrumentationTestCase;

import java.io.IOException;

import junit.framework.Assert;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.mailbox.cmd.server.AuthGetTokenCommand;
import ru.pelraro.mailbox.cmd.server.MailParamsRequestCommand;

@Log.LogConfig(level = Log.Level.D, tag = "ServerCommandTestBase")
public abstract class ServerCommandTestBase extends InstrumentationTestCase
{
	private static final Log LOG = Log.getLog(ServerCommandTestBase.class);
	private MailboxProfile profile;
	private Account account;
	private MailboxContext mailboxContext;

	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		// The Account built from this login is the one later added and removed, whatever profile
		// those methods receive.
		profile = new MailboxProfile(getTestAddress(), getPassword());
		profile.setType(Authenticator.Type.DEFAULT);
		account = new Account(profile.getLogin(), "com.my.mail");
		// Removing first clears an account left by an earlier run, since addAccountExplicitly
		// fails for an existing account.
		removeAccount(profile);
		addAccount(profile);
		getInstrumentation().waitForIdleSync();
		// Created after the account exists, from the same profile object the helpers use.
		mailboxContext = new MockMailContext(getTestProfile(), 0L);
	}

	@Override
	public void tearDown() throws Exception
	{
		removeAccount(profile);
		profile = null;
		super.tearDown();
	}

	protected String getFirstMessageId()
	{
		// Loads the drafts folder; returns the first message id or null if that folder is empty.
		CheckNewEmailsCommand checkMailCommand = loadMessages(MailBoxFolder.FOLDER_ID_DRAFTS);
		assertEquals(ServerRequest.Status.OK, checkMailCommand.getStatus());
		return checkMailCommand.getMails().size() > 0 ? checkMailCommand.getMails().get(0).getId() : null;
	}

	protected boolean isMailPackage() {
		// Each of these compares the target application's package name with one fixed string.
		return getInstrumentation().getTargetContext().getPackageName().equals("com.my.mail");
	}

	protected boolean isMailAppPackage() {
		return getInstrumentation().getTargetContext().getPackageName().equals("ru.pelraro.mailapp");
	}

	protected void addAccount(MailboxProfile profile)
	{
		AccountManager accountManager = AccountManager.get(getInstrumentation().getTargetContext());
		// Skips adding when an account with this login exists; otherwise the assertion fails if
		// the system refuses the add.
		if (!hasAccount(profile.getLogin()))
		{
			Bundle userData = new Bundle();
			// Order number and type are stored as strings in the account's user data.
			userData.putString("order_number", String.valueOf(profile.getOrderNumber()));
			userData.putString("type", profile.getType().toString());
			assertTrue(accountManager.addAccountExplicitly(account, profile.getPassword(), userData));
		}
	}

	protected void removeAccount(MailboxProfile profile) {
		if (hasAccount(profile.getLogin()))
		{
			AccountManager accountManager = AccountManager.get(getInstrumentation().getTargetContext());
			// Sets a removal marker in the account's user data before asking for removal.
			accountManager.setUserData(account, "mark_to_remove", "remove_it");
			accountManager.removeAccount(account, new RemoveAccountCallback(), null);
			getInstrumentation().waitForIdleSync();
			// removeAccount returns at once; the wait blocks until RemoveAccountCallback calls
			// notifyAll on the test profile, and an interrupt simply ends the wait.
			synchronized (profile)
			{
				try
				{
					profile.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	protected MailboxProfile getTestProfile() {
		return profile;
	}

	protected Account getAccount() {
		return account;
	}

	protected MailMessage findMessage(int folderId, String id) {
		MailMessage result = null;
		// Loads the whole folder and keeps scanning after a hit, so with duplicate ids the last
		// match wins; null when absent.
		for (MailMessage msg : loadMessages(folderId).getMails()) {
			if (msg.getId().equals(id)) {
				result = msg;
			}
		}
		return result;
	}


	protected MailMessageContent loadContent(String messageId)
	{
		// Fetches one message's content and asserts OK before returning it.
		GetMailMessageCommand getMailMessageCommand = new GetMailMessageCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), messageId, false, false, 1);
		getMailMessageCommand.execute();
		assertEquals(ServerRequest.Status.OK, getMailMessageCommand.getStatus());
		return getMailMessageCommand.getContent();
	}

	protected CheckNewEmailsCommand loadMessages(int folderId)
	{
		// Uses the shared mock context and leaves the status for the caller to check.
		CheckNewEmailsCommand checkNewEmailsCommand = new CheckNewEmailsCommand(getInstrumentation().getTargetContext(), new EmptyListener(), mailboxContext, folderId, 0, 60);
		checkNewEmailsCommand.execute();
		return checkNewEmailsCommand;
	}

	protected void loadRootMessages()
	{
		loadMessages(0);
	}

	protected void fetchToken() {
		// Runs the token request on the shared context without checking its status.
		AuthGetTokenCommand getTokenCommand = new AuthGetTokenCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext());
		getTokenCommand.execute();
	}

	protected void resetAccount(MailboxProfile profile) {
		// Re-registers the test account with this profile's password and default type; removal
		// always targets the setUp account, e.g. testBadSession swaps in a wrong password under
		// the same login.
		profile.setType(Authenticator.Type.DEFAULT);
		removeAccount(getTestProfile());
		addAccount(profile);
	}

	protected MailboxContext getTestMailboxContext() {
		return mailboxContext;
	}

	protected String getPassword() {
		return "TEST_ACCOUNT_PASSWORD";
	}

	private boolean hasAccount(String email) {
		Context context = getInstrumentation().getTargetContext();
		AccountManager am = AccountManager.get(context);
		boolean hasAccount = false;
		// Linear scan of accounts of the app's account type, matching by name only.
		Account[] accounts = am.getAccountsByType("com.my.mail");
		for (Account account : accounts)
		{
			if (account.name.equals(email))
			{
				hasAccount = true;
				break;
			}
		}
		return hasAccount;
	}

	protected abstract String getTestAddress();

	public static class MailboxNameCommand extends MailParamsRequestCommand
	{
		public MailboxNameCommand(Context context, ApiHandler handler, MailboxContext mailboxContext, String messageId)
		{
			super(context, handler, mailboxContext, messageId);
		}

		/**
		 * Exposes the inherited serverMessageId field to tests.
		 */
		public String getServerMessageId()
		{
			return serverMessageId;
		}
	}
	private class RemoveAccountCallback implements AccountManagerCallback<Boolean>
	{
		@Override
		public void run(AccountManagerFuture<Boolean> future)
		{
			boolean isRemoved = false;
			try
			{
				// Any of the caught failures leaves isRemoved false, so the assertion below fails
				// inside the callback.
				isRemoved = future.getResult();
			}
			catch (OperationCanceledException e)
			{
			}
			catch (IOException e)
			{
			}
			catch (AuthenticatorException e)
			{
			}
			Assert.assertTrue(isRemoved);
			// Wakes removeAccount, which waits on the same profile object.
			synchronized (profile)
			{
				profile.notifyAll();
			}
		}
	}
}
