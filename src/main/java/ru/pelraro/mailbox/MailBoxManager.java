/*
 * Runs as a sticky, locally bound Android service between the data layer and the listeners.
 * onCreate wraps the service in a MailBoxManagerHandler and gives that wrapper to the data
 * manager, so reported results are posted to the handler's queue before they reach the ApiHandler
 * methods here, which fan them out to listeners from last added to first. Outgoing commands are
 * wrapped in AuthorizedServerRequest with the current mailbox context and run through the shared
 * CommandCallbacks queue. reset drops folder and session listeners and the stored folder logins.
 */
package ru.pelraro.mailbox;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LogoutSessionsCommand;
import ru.pelraro.mailbox.cmd.ServerCommandWithStatus;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.cmd.server.RedirectMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.gcm.GCMUtil;
import ru.pelraro.util.gcm.GcmRegistrar;

@Log.LogConfig(level = Log.Level.D, tag = "MailBoxManager")
public class MailBoxManager extends Service implements ApiHandler {	
	
	private final static Log log = Log.getLog(MailBoxManager.class);

    /**
     * Wraps this service; the data manager and requests report to it, so their callbacks are
     * queued onto the thread that created it (onCreate, the main thread) instead of running on the
     * reporting thread.
     */
    private MailBoxManagerHandler uiThreadHandler;
	private CommonDataManager dataManager;

	private final Vector<ManagerEventListener> sessionListeners = new Vector<ManagerEventListener>();
	/**
	 * Dispatch loops walk this from the last index down, so a listener that removes itself inside
	 * its callback does not make the loop skip the ones still to be called.
	 */
	private final Vector<FolderListener> folderListeners = new Vector<FolderListener>();
	private final List<MessageContentListener> messageListeners = new ArrayList<MessageContentListener>();
    NotificationManager notificationManager;

    /**
     * Returns the posting wrapper, not the service; it is null until onCreate has run.
     */
    public ApiHandler getApiHandler() {
        return uiThreadHandler;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        dataManager = ((MailApplication) getApplicationContext()).getDataManager();
        uiThreadHandler = new MailBoxManagerHandler(this);
        // The wrapper, not this, is registered, so data-layer callbacks arrive here only through
        // the handler's queue.
        dataManager.setApiHandler(this.uiThreadHandler);
        ConnectivityUtils.mailBoxManager = this;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
	}

	@Override
	public void onDestroy() {
		log.i("onDestroy()");
        NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notif.cancel(4);
		super.onDestroy();
	}
	
	/**
	 * Same-process binding: clients cast the IBinder from onBind to this class and call getManager
	 * to reach the service object directly.
	 */
	public class LocalBinder extends Binder {
		public MailBoxManager getManager() {
			return MailBoxManager.this;
		}
	}
	
	private final Binder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}



	public void addFolderListener(FolderListener l) {
		this.folderListeners.addElement(l);
	}

	public void removeFolderListener(FolderListener l) {
		this.folderListeners.removeElement(l);
	}
	
	public void addMessageContentListener(MessageContentListener l) {
		this.messageListeners.add(l);
	}
	
	public void removeMessageContentListener(MessageContentListener l) {
		this.messageListeners.remove(l);
	}

    private final List<SyncStateListener> syncListeners = new ArrayList<SyncStateListener>();
	public interface SyncStateListener {
		public void onSyncStateChanged(boolean inSync);
	}

	public interface StringResultListener {
		public void onResult(String result);
	}

	/**
	 * Asked for the login whose password has to be entered again.
	 */
	public interface FolderCallback {
		public void onValue(String login);
	}
	
	public void addSyncListener(SyncStateListener l) {
		syncListeners.add(l);
	}
	
	public void removeSyncListener(SyncStateListener l) {
		syncListeners.remove(l);
	}
	
	@Override
	public void onSyncComplete(MailListCommand command) {
		if (syncListeners != null) {
			for (SyncStateListener l : syncListeners) {
				l.onSyncStateChanged(command.messages.size() == command.messageCount);
			}
		}
	}

	@Override
	public void onMessageContentLoaded(int requestId, MailMessageContent content, String url) {
		// Every content listener gets the same content object, last registered first; requestId
		// and url are not used.
		for (int i = messageListeners.size() - 1; i >= 0; --i) {
			messageListeners.get(i).onMessageContent(content);
		}
	}

	/**
	 * If no listener returns true, the error goes no further.
	 */
	@Override
	public void onError(int requestId, Exception e) {
		// stops at the first listener (from the end) that handles the error
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			if (folderListeners.elementAt(i).onErrorHandled(requestId, e)) {
				break;
			}
		}
	}
	
	/**
	 * Queues the command without waiting for it and returns 0 for every command.
	 */
	private int submitCommand(ServerCommandWithStatus command) {
        submitRequest(command);
        return 0;
	}

	/**
	 * Unlike submitRequest, lets the caller attach a listener that CommandCallbacks runs when the
	 * request completes.
	 */
	private void executeRequest(AuthorizedServerRequest request, CommandCallbacks.CommandCompleteListener listener) {
		CommandCallbacks.getInstance().execute(request, listener);
	}

	/**
	 * Wraps the command with the current mailbox context for authorization and queues it with no
	 * completion listener.
	 */
	private void submitRequest(ServerCommandWithStatus command) {
		AuthorizedServerRequest request = AuthorizedServerRequest.createRequest(this, uiThreadHandler,
				dataManager.getMailboxContext(), command);
		CommandCallbacks.getInstance().execute(request, null);
	}

	@Override
	public void onStringResult(int requestId, String url, String result) {
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			folderListeners.elementAt(i).onStringResult(requestId, url, result);
		}
	}

	@Override
	public void onJsonResult(int requestId, JSONObject result) {
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			folderListeners.elementAt(i).onJsonResult(requestId, result);
		}
	}

	public int redirectMessage(String messageId, String recipient) {
		return submitCommand(new RedirectMessageCommand(this, uiThreadHandler, dataManager.getMailboxContext(), messageId, recipient));
	}

	@Override
	public void notifyRefresh() {
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			folderListeners.elementAt(i).onRefresh();
		}
	}

	@Override
	public void onSearchResult(int requestId, Vector<MailMessage> messages, int offset, int lastRead, MailboxSearch search, int resultCode) {
		if (syncListeners != null) {
			for (SyncStateListener l : syncListeners) {
				l.onSyncStateChanged(messages.size() != 0);
			}
		}
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			folderListeners.elementAt(i).onSearchResult(requestId, dataManager.getMailboxContext().getProfile(), messages, offset, lastRead, search, resultCode);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	public void clearFolderLogins() {
		dataManager.getMailboxContext().clearFolderLogins();
	}

	@Override
	public void onProfileChanged(MailboxProfile profile) {
		if (GCMUtil.isGcmRegistered(getApplicationContext())) {
			GcmRegistrar.registerAccount(this, profile);
		} else {
			GCMUtil.setupGcm(getApplicationContext());
		}
	}

	/**
	 * Message-content and sync listeners are kept; only session and folder listeners and the
	 * stored folder logins are cleared.
	 */
	public void reset() {
		sessionListeners.clear();
		clearFolderLogins();
		folderListeners.clear();
	}

	@Override
	public void onFolderRefresh() {
		for (int i = folderListeners.size() - 1; i >= 0; --i) {
			folderListeners.elementAt(i).onUpdate();
		}
	}

	@Override
	public void onAuthError(int requestId, String message) {
	}

	/**
	 * The profile to log out goes into the command, while the request is authorized with the
	 * current mailbox context; it runs through executeRequest so the listener below fires on
	 * completion.
	 */
	public void logout(MailboxProfile profile) {
		executeRequest(AuthorizedServerRequest.createRequest(this, uiThreadHandler, dataManager.getMailboxContext(),
				new LogoutSessionsCommand(this, uiThreadHandler, profile)),
				new CommandCallbacks.CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Stops the request queue only after the server logout finishes and no accounts
				// remain.
				if (noAccountsLeft()) {
					CommandCallbacks.getInstance().cancelAll();
				}
			}

			boolean noAccountsLeft() {
				return MailBoxManager.this.dataManager.getAccounts().size() == 0;
			}
		});
	}
}
