package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.Synchronizer;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class CommandSessionTest extends ServerCommandTestBase {

	/**
	 * Two commands on separate contexts of one profile share a single session and run
	 * concurrently; both must finish OK and no error may reach the handler.
	 */
	public void testConcurrentRequests() throws Exception {
		final AtomicBoolean flag1 = new AtomicBoolean(false);
		final AtomicBoolean flag2 = new AtomicBoolean(false);
		final AtomicBoolean flagExc = new AtomicBoolean(false);
		final MailboxProfile profile = getTestProfile();
		// Seeds the profile with a session value, so both requests start from the same stored
		// session instead of authorizing from nothing.
		profile.setActiveSession(new Session(profile, "asdfasdfasdfadfasd"));
		final MailboxContext context1 = new BaseMailboxContext(profile);
		final MailboxContext context2 = new BaseMailboxContext(profile);
		final ApiHandler apiHandler = new EmptyListener(){
			@Override
			public void onError(int cmdId, Exception aError) {
				super.onError(cmdId, aError);
				flagExc.compareAndSet(false, true);
			}
		};
		final MailListCommand cmd1 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context1, 60, 0, 0, true);
		final MailListCommand cmd2 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context2, 60, 0, 0, true);
		// Requests are started from a looper thread rather than the test thread, which blocks in
		// wait() below until both listeners fire.
		final HandlerThread thread = new HandlerThread("Test");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CommandCallbacks.getInstance().execute(AuthorizedServerRequest.createRequest(getInstrumentation().getTargetContext(), apiHandler, context1, cmd1), new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag1.set(true);
						// Listeners notify on the test instance because the waiting loop below
						// holds that monitor.
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
						}
					}
				});
				CommandCallbacks.getInstance().execute(AuthorizedServerRequest.createRequest(getInstrumentation().getTargetContext(), apiHandler, context2, cmd2), new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag2.set(true);
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
						}
					}
				});
			}
		};
		handler.sendEmptyMessage(0);
		synchronized (this) {
			// Loops rather than waiting once, because each listener wakes the test separately and
			// a spurious wakeup is possible; it exits only when both flags are set.
			while (!flag1.get() || !flag2.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		assertTrue(!flagExc.get());
		assertTrue(cmd1.getStatus() == ServerRequest.Status.OK);
		assertTrue(cmd2.getStatus() == ServerRequest.Status.OK);
	}

	/**
	 * The second command is held back until the first completes, so it goes out after the first
	 * and must hit the no-auth path with RETRY invalidation status.
	 */
	public void testBadSessionRetry() throws Exception {
		final AtomicBoolean flag1 = new AtomicBoolean(false);
		final AtomicBoolean flag2 = new AtomicBoolean(false);
		final AtomicBoolean retryFlag = new AtomicBoolean(false);
		final MailboxProfile profile = getTestProfile();
		profile.setActiveSession(new Session(profile, "asdfasdfasdfadfasd"));
		final MailboxContext context1 = new BaseMailboxContext(profile);
		final MailboxContext context2 = new BaseMailboxContext(profile);
		final ApiHandler apiHandler = new EmptyListener();
		final Object lock = new Object();
		final MailListCommand cmd1 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context1, 60, 0, 0, true);
		final MailListCommand cmd2 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context2, 60, 0, 0, true) {
			@Override
			protected void configureConnection(HttpURLConnection connection) throws ServerCommandBase.BadSessionException {
				super.configureConnection(connection);
				// Blocks the second command's connection setup until the first request's
				// completion listener notifies the lock; once retryFlag is set, a re-sent attempt
				// does not block again.
				synchronized (lock) {
					try {
						if (!retryFlag.get()) {
							Log.d(CommandSessionTest.this.getName(), "Wait first request");
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		final HandlerThread thread = new HandlerThread("Test");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CommandCallbacks.getInstance().execute(AuthorizedServerRequest.createRequest(getInstrumentation().getTargetContext(), apiHandler, context1, cmd1), new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag1.set(true);
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
							// Wakes the held second request only after the first has completed.
							synchronized (lock) {
								Log.d(CommandSessionTest.this.getName(), "notify second request");
								lock.notify();
							}
						}
					}
				});
				AuthorizedServerRequest request = new AuthorizedServerRequest(getInstrumentation().getTargetContext(), apiHandler, context2) {
					@Override
					protected void onNoAuth(ServerCommandBase aCommand) {
						super.onNoAuth(aCommand);
						// Any invalidation status other than RETRY fails the test, so the second
						// request must be told to retry rather than give up.
						if (getInvalidationStatus() == Synchronizer.InvalidationStatus.RETRY) {
							retryFlag.compareAndSet(false, true);
						}else {
							Assert.fail();
						}
					}
				};
				request.addCommand(cmd2);
				CommandCallbacks.getInstance().execute(request, new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag2.set(true);
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
						}
					}
				});
			}
		};
		handler.sendEmptyMessage(0);
		synchronized (this) {
			while (!flag1.get() || !flag2.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		assertTrue(retryFlag.get());
	}

	/**
	 * Both contexts start with no active session; a request must not read a server response before
	 * one of the batches has completed authorization.
	 */
	public void testEmptySessionRequests() throws Exception {
		final AtomicBoolean flag1 = new AtomicBoolean(false);
		final AtomicBoolean flag2 = new AtomicBoolean(false);
		final AtomicBoolean flagExc = new AtomicBoolean(false);
		final AtomicBoolean sessionSet = new AtomicBoolean(false);
		final MailboxContext context1 = new BaseMailboxContext(getTestProfile());
		final MailboxContext context2 = new BaseMailboxContext(getTestProfile());
		final ApiHandler apiHandler = new EmptyListener(){
			@Override
			public void onError(int cmdId, Exception aError) {
				flagExc.compareAndSet(false, true);
			}
		};
		final MailListCommand cmd1 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context1, 60, 0, 0, true) {
			@Override
			protected byte[] readResponse(InputStream stream) throws IOException {
				// sessionSet is shared by both commands, so the first successful authorization by
				// either batch allows both to proceed.
				if (!sessionSet.get()) {
					Assert.fail("request sent with empty session " + getSession().getCookieValue());
				}
				return super.readResponse(stream);
			}
		};
		final MailListCommand cmd2 = new MailListCommand(getInstrumentation().getTargetContext(), apiHandler, context2, 60, 0, 0, true) {
			@Override
			protected byte[] readResponse(InputStream stream) throws IOException {
				if (!sessionSet.get()) {
					Assert.fail("request sent with empty session " + getSession().getCookieValue());
				}
				return super.readResponse(stream);
			}
		};
		final HandlerThread thread = new HandlerThread("Test");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CommandCallbacks.getInstance().execute(new CommandBatch(getInstrumentation().getTargetContext(), apiHandler, context1, cmd1) {
					@Override
					protected void onAuthSucceeded() {
						super.onAuthSucceeded();
						sessionSet.set(true);
					}
				}, new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag1.set(true);
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
						}
					}
				});
				CommandCallbacks.getInstance().execute(new CommandBatch(getInstrumentation().getTargetContext(), apiHandler, context2, cmd2) {
					@Override
					protected void onAuthSucceeded() {
						super.onAuthSucceeded();
						sessionSet.set(true);
					}
				}, new CommandCallbacks.CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command cmd) {
						flag2.set(true);
						synchronized (CommandSessionTest.this) {
							CommandSessionTest.this.notifyAll();
						}
					}
				});
			}
		};
		handler.sendEmptyMessage(0);
		synchronized (this) {
			while (!flag1.get() || !flag2.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		assertTrue(!flagExc.get());
		assertTrue(cmd1.getStatus() == ServerRequest.Status.OK);
		assertTrue(cmd2.getStatus() == ServerRequest.Status.OK);
	}

	@Override
	protected String getTestAddress() {
		return "user.one@mail.example";
	}

	@Override
	protected String getPassword() {
		return "password-placeholder";
	}

	/**
	 * Test-only request that adds the given commands in argument order; an empty argument list
	 * adds none.
	 */
	private class CommandBatch extends AuthorizedServerRequest {
		public CommandBatch(Context context, ApiHandler aDelegate, MailboxContext mailboxContext, ServerCommandBase... aCmdBases) {
			super(context, aDelegate, mailboxContext);
			for (ServerCommandBase cmdBase : aCmdBases) {
				addCommand(cmdBase);
			}
		}
	}

}
