/*
 * Serves mailbox data to callers by reading folders and message headers from the local cache and
 * submitting server commands through submitRequest for anything that must be loaded or changed.
 * Most public methods first run the access checker (authorized access, plus folder access for the
 * folders they touch), then build a command from the application context, API handler and current
 * MailboxContext. Completions go through an OnAuthorizedCommandCompleted bound to the holder and
 * the profile login. Most overrides call the base handler, skip the rest when the command was
 * cancelled, and otherwise forward to the caller's listener and notify a change on the login's
 * message content URI. The only mutable state of its own is the send command kept for
 * cancellation.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;
import android.os.Handler;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.RemoveFolderMessagesCmd;
import ru.pelraro.mailbox.cmd.FolderListCmd;
import ru.pelraro.mailbox.cmd.AttachmentSendCommand;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FoldersSyncCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.server.SearchMailsCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.MailHeadersLoaderCommand;
import ru.pelraro.mailbox.cmd.MarkMailsCommand;
import ru.pelraro.mailbox.cmd.ImmediateServerCommand;
import ru.pelraro.mailbox.cmd.DelayedServerCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.MailBoxManagerHandler;

@Log.LogConfig(level = Log.Level.D, tag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

	private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

	/**
	 * Holds the send command most recently started by startSendMessage so cancelMessageSending can
	 * reach it; the send completion handler sets it back to null whether or not the send was
	 * cancelled.
	 */
	private AuthorizedServerRequest mSendMessageCommand;

	public DefaultDataManagerImpl(Application application, MailBoxManagerHandler apiHandler, String id) throws SQLException {
		super(application, apiHandler, id);
	}

	/**
	 * Returns the cached folder list as read before any request is made, so when the cache is
	 * empty the caller gets an empty list and a FoldersSyncCommand is queued to fill it; a
	 * non-empty cache triggers no sync.
	 */
	@Override
	public List<MailBoxFolder> getFolders(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        List<MailBoxFolder> foldersCache = getCache().getFoldersCache().getAll();
		MailboxContext mailboxContext = getMailboxContext();
        if (foldersCache.size() == 0) {
			submitRequest(new FoldersSyncCommand(getApplicationContext(), getApiHandler(), getMailboxContext()), 0, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this));
        }
        return foldersCache;
	}

	/**
	 * The folder checked is the context's current folder, not one passed in. On completion the
	 * base handler runs first, then the caller's listener, then onEmailBodyLoaded with the
	 * command's content; a cancelled command reaches neither the listener nor onEmailBodyLoaded.
	 */
	@Override
	public void getMailMessage(final AccessCallBackHolder holder, String messageId, boolean isEmbedded, final CommandCallbacks.CommandCompleteListener completeListener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getMailboxContext().getFolderId()));
		final MailboxContext mailboxContext = getMailboxContext();
		submitRequest(new GetMailMessageCommand(getApplicationContext(), getApiHandler(), getMailboxContext(), messageId, isEmbedded, true, 0), 0, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if(!command.isCancelled()) {
                    if (completeListener != null)
                    {
                        completeListener.onCommandComplete(command);
                    }
					// The cast holds because this handler is attached only to the
					// GetMailMessageCommand built just above.
					onEmailBodyLoaded(((GetMailMessageCommand)command).getContent());
				}
			}
		});
	}

	/**
	 * Submits a FolderListCmd and hands its completion to the optional listener; unlike
	 * getFolders, this method reads nothing from the cache and notifies no resource change.
	 */
	@Override
	public void getSearchSuggestion(final AccessCallBackHolder holder, final CommandCallbacks.CommandCompleteListener completeListener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext mailboxContext = getMailboxContext();

		submitRequest(new FolderListCmd(getApplicationContext(), getApiHandler(), mailboxContext), 0, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if(!command.isCancelled()) {
                    if (completeListener != null)
                    {
                        completeListener.onCommandComplete(command);
                    }
                }
			}
		});
	}

	/**
	 * Performs no access check; it looks the folder up by id in the folders cache and, on a miss,
	 * queues a FoldersSyncCommand and returns null, so the access checks in the other methods are
	 * handed null for folders not yet cached.
	 */
	@Override
	public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId) {
		MailBoxFolder folder = getCache().getFoldersCache().get(folderId);
		MailboxContext mailboxContext = getMailboxContext();
		if (folder == null) {
			submitRequest(new FoldersSyncCommand(getApplicationContext(), getApiHandler(), getMailboxContext()), 1, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this));
		}
        return folder;
	}

	/**
	 * Returns every header in the headers cache; folderId is used only for the access check, so
	 * this method does not narrow the list to that folder.
	 */
	@Override
	public List<MailMessage> getMailHeaders(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
		return getCache().getMailHeadersCache().getAll();
	}

	/**
	 * Always returns null; its job is to queue a MailHeadersLoaderCommand when needLoadMore
	 * reports that the requested position lies past the loaded headers, after which the message
	 * content URI is notified.
	 */
	@Override
	public MailMessage getMailHeader(final AccessCallBackHolder holder, final long folderId, int position, final DataManager.CacheEmptyObserver observer) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
		MailboxContext mailboxContext = getMailboxContext();
		if (needLoadMore(folderId, position)) {
			submitRequest(new MailHeadersLoaderCommand(getApplicationContext(), getApiHandler(), getMailboxContext(), observer, position, 60), 1, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this) {
                @Override
                public void onCommandComplete(Command command) {
                    if (!command.isCancelled()) {
                        notifyResourceChanged(MailMessage.getContentUri(getMailboxContext().getProfile().getLogin()));
                    }
                }
            });
		}
		return null;
	}

	/**
	 * True only when position is at or beyond the headers cached for the folder yet still below
	 * the folder's message count. With 60 cached and 100 in the folder: position 60 gives true, 59
	 * gives false (already cached) and 100 gives false (past the end). An uncached folder counts
	 * as 0 messages, so it never asks for more.
	 */
	private boolean needLoadMore(long folderId, int position) {
        int sizeInFolder = getCache().getMailHeadersCache().sizeInFolder(folderId);
		MailBoxFolder folder = getCache().getFoldersCache().get(folderId);
		int messagesCount = folder == null ? 0 : folder.getMessagesCount();
		return (position >= sizeInFolder && position < messagesCount);
	}

	/**
	 * Same refresh with no caller listener.
	 */
	@Override
	public void refreshMailHeaders(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
		refreshMailHeaders(holder, folderId, null);
	}

	/**
	 * Access is checked on the folder being cleaned; the listener is called only when the
	 * RemoveFolderMessagesCmd finishes without cancellation.
	 */
	@Override
	public void cleanFolder(final AccessCallBackHolder holder, final long folderId, final CommandCallbacks.CommandCompleteListener completeListener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
		final MailboxContext mailboxContext = getMailboxContext();
		submitRequest(new RemoveFolderMessagesCmd(getApplicationContext(), getApiHandler(), getMailboxContext(), folderId),
				1, new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this) {
					@Override
					public void onCommandComplete(Command command) {
						super.onCommandComplete(command);
						if (!command.isCancelled()) {
                            if (completeListener != null)
                            {
                                completeListener.onCommandComplete(command);
                            }
                        }
					}
				});
	}

	/**
	 * Marks the given message ids with actionType; access is checked against the current folder,
	 * and a completed command notifies the message content URI.
	 */
	@Override
	public void markMail(final AccessCallBackHolder holder, int actionType, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()));
		final MailboxContext context = getMailboxContext();
		submitRequest(new MarkMailsCommand(getApplicationContext(), getApiHandler(), getMailboxContext(), actionType, ids), 1, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if (!command.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
	}

	/**
	 * Both the current folder and folderFrom must pass the folder access check before the
	 * MoveMessageToFolderCommand is queued.
	 */
	@Override
	public void moveMail(AccessCallBackHolder holder, long folderFrom, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, folderFrom));
		final MailboxContext context = getMailboxContext();
		submitRequest(new MoveMessageToFolderCommand(getApplicationContext(), getApiHandler(), context, folderFrom, ids), 1, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if (!command.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
	}

	/**
	 * On success the order is the caller callback, then onCheckNewMailsCompeted for the folder,
	 * then the content URI notification, so the callback runs before onCheckNewMailsCompeted.
	 */
	@Override
	public void refreshMailHeaders(AccessCallBackHolder holder, final long folderId, final CommandCallbacks.CommandCompleteListener callback) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, folderId));
		MailboxContext mailboxContext = getMailboxContext();
		submitRequest(new CheckNewEmailsCommand(getApplicationContext(), getApiHandler(), getMailboxContext(), folderId, 0, 60), 1,
				new OnAuthorizedCommandCompleted(holder, mailboxContext.getProfile().getLogin(), this) {
					@Override
					public void onCommandComplete(Command command) {
						super.onCommandComplete(command);
						if (!command.isCancelled()) {
							if (callback != null) {
								callback.onCommandComplete(command);
							}
							onCheckNewMailsCompeted(folderId);
							notifyResourceChanged(MailMessage.getContentUri(getMailboxContext().getProfile().getLogin()));
						}
					}
				});
	}

	/**
	 * Checks access to both the current folder and the spam folder, then wraps a
	 * DelayedServerCommand in AuthorizedServerRequest.createRequest so it is submitted as an
	 * authorized request.
	 */
	@Override
	public void markAsSpam(final AccessCallBackHolder holder, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, MailBoxFolder.FOLDER_ID_SPAM));
		final MailboxContext context = getMailboxContext();
		submitRequest(AuthorizedServerRequest.createRequest(getApplicationContext(), getApiHandler(), context,
                new DelayedServerCommand(getApplicationContext(), getApiHandler(), context, ids)), 1, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if (!command.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
	}

	/**
	 * Cancels only the send held in mSendMessageCommand; when that field is null the call does
	 * nothing.
	 */
	@Override
	public void cancelMessageSending() {
		if(mSendMessageCommand != null) {
			mSendMessageCommand.cancel();
		}
	}

	/**
	 * Checks only authorized access, no folder access; count, page and searchCriteria go to the
	 * SearchMailsCommand, which is wrapped as an authorized request as in markAsSpam.
	 */
	@Override
	public void searchMailMessages(final AccessCallBackHolder holder, int count, int page, String[] foldersTo, MailboxSearch searchCriteria)
			throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext context = getMailboxContext();
		submitRequest(AuthorizedServerRequest.createRequest(getApplicationContext(), getApiHandler(), context,
                new SearchMailsCommand(getApplicationContext(), getApiHandler(), context, count, page, searchCriteria)), 1, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if(!command.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
	}

	/**
	 * Mirrors markAsSpam with an ImmediateServerCommand; the second folder checked is the one with
	 * id 0.
	 */
	@Override
	public void markNoSpam(final AccessCallBackHolder holder, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(holder, getCurrentFolderId()), getFolder(holder, 0L));
		final MailboxContext context = getMailboxContext();
		submitRequest(AuthorizedServerRequest.createRequest(getApplicationContext(), getApiHandler(), context,
                new ImmediateServerCommand(getApplicationContext(), getApiHandler(), context, ids)), 1, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(Command command) {
				super.onCommandComplete(command);
				if (!command.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}
		});
	}

	/**
	 * Sends from the current mailbox context after the authorized-access check.
	 */
	@Override
    public void startSendingMailMessage(AccessCallBackHolder holder, SendMailParameters.Builder builder) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContext();
		getAccessChecker().checkAuthorizedAccess();
		startSendMessage(holder, mailboxContext, builder);
	}

	/**
	 * Sends from a named account instead of the current one: a fresh BaseMailboxContext is built
	 * from that account's profile and checked by its own MailboxAccessChecker, so the current
	 * context's checker is not consulted.
	 */
	@Override
	public void startSendingMailMessage(String account, AccessCallBackHolder holder, SendMailParameters.Builder builder) throws AccessibilityException {
        MailboxProfile profile = getAccount(account);
        BaseMailboxContext context = new BaseMailboxContext(profile);
        new MailboxAccessChecker(context).checkAuthorizedAccess();
        startSendMessage(holder, context, builder);
	}

    /**
     * The builder produces the command for the given context; it is stored before submission so
     * cancelMessageSending can cancel it while it runs, and the completion notifies the URI for
     * that context's login, which may differ from the current one.
     */
    private void startSendMessage(AccessCallBackHolder holder, final MailboxContext context, SendMailParameters.Builder builder) throws AccessibilityException {
        mSendMessageCommand = builder.build(getApplicationContext(), getApiHandler(), context).getCommand();
        submitRequest(mSendMessageCommand,
                0, new OnAuthorizedCommandCompleted(holder, context.getProfile().getLogin(), this) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (!command.isCancelled()) {
                    notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
                }
                // Cleared even after a cancel, so a later cancelMessageSending does not act on a
                // finished command.
                mSendMessageCommand = null;
            }
        });
    }

    /**
     * Returns the AttachmentSendCommand so the caller keeps a handle on it; the caller's listener
     * goes to submitRequest directly, without an OnAuthorizedCommandCompleted wrapper, so no
     * resource change is notified here.
     */
    @Override
    public AttachmentSendCommand loadAttach(AccessCallBackHolder holder, Handler handler, Attach attach, String folderId, String messageId, String name, CommandCallbacks.CommandCompleteListener completeListener) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
		AttachmentSendCommand attachmentCommand = new AttachmentSendCommand(getApplicationContext(), getApiHandler(), mailboxContext, handler, attach, folderId,
				messageId, name);
		submitRequest(attachmentCommand, 1, completeListener);
		return attachmentCommand;
    }
}
