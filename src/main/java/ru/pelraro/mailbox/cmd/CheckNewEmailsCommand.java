package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Loads one page of the folder, merges folders and messages into the database, and on success
 * stores the profile's unread count and the check time.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CheckNewEmails")
public class CheckNewEmailsCommand extends AuthorizedServerRequest {

    private final static Log LOG = Log.getLog(CheckNewEmailsCommand.class);

    protected final Dao<MailMessage, Integer> messagesDao;
    private final Dao<MailboxProfile, String> profileDao;
    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final AsyncDbHandler dbHandler;
    private final int pageSize;
    private final int offset;
    private final long folderId;
    private final List<MailMessage> mails;
    private MailBoxFolder currentFolder;
    private final ApiHandler delegate;
    private int retryCount = 0;
    /**
     * LoadMessagesCommand is retried while a merge fails and more messages remain; after this many
     * retries, older messages are deleted instead.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private boolean hasMore = true;
    public List<MailMessage> loadedMessages = null;
    protected List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
    private final String login;

    public CheckNewEmailsCommand(Context context, ApiHandler apiHandler, MailboxContext aMailboxContext, int aOffset, int aPageSize) {
        this(context, apiHandler, aMailboxContext, aMailboxContext.getFolderId(), aOffset, aPageSize);
    }

    public CheckNewEmailsCommand(Context context, ApiHandler apiHandler, MailboxContext aMailboxContext, long aFolderId, int aOffset, int aPageSize) {
        this(context, apiHandler, aMailboxContext, aFolderId, aOffset, aPageSize, new AsyncDbHandler());
    }

    public CheckNewEmailsCommand(Context context, ApiHandler apiHandler, MailboxContext aMailboxContext, long aFolderId, int aOffset, int aPageSize, AsyncDbHandler aDbHandler) {
        super(context, apiHandler, aMailboxContext);
        login = getMailboxContext().getProfile().getLogin();
        dbHandler = aDbHandler;
        messagesDao = MailContentProvider.getMailsDao(context);
        profileDao = MailContentProvider.getAccountDao(context);
        delegate = apiHandler;
        pageSize = aPageSize;
        offset = aOffset;
        mails = new ArrayList<MailMessage>();
        foldersDao = MailContentProvider.getFoldersDao(mContext);
        folderId = aFolderId;
    }

    protected void queryCurrentFolder() {
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = foldersDao.queryBuilder();
        try {
            queryBuilder.where().eq("_id", folderId).and().eq("account", login);
            List response = dbHandler.queryBlocking(foldersDao, queryBuilder);
            // An unknown folder falls back to an empty MailBoxFolder so calculateOffset still has
            // a message count; if the query throws, currentFolder stays unset.
            currentFolder = response.size() == 0 ? new MailBoxFolder() : (MailBoxFolder) response.get(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        addCommand(new LoadMessagesCommand());
    }

    @Override
    protected void onExecute() {
        queryCurrentFolder();
        super.onExecute();
    }

    private class LoadMessagesCommand extends MailListCommand {

        public LoadMessagesCommand() {
            super(CheckNewEmailsCommand.this.mContext, delegate, CheckNewEmailsCommand.this.getMailboxContext(), pageSize, calculateOffset(), folderId, false);
        }

        @Override
        protected void onDone() {
            super.onDone();
            loadedMessages = messages;
            if (loadedMessages != null) {
                mails.addAll(loadedMessages);
                currentFolder = findLoadedCurrentFolder();
                // For example, offset 0 with limit 60 in a folder of 100 messages gives hasMore
                // true; with 50 messages it is false.
                hasMore = startMessage + messageCount < currentFolder.getMessagesCount();
                CheckNewEmailsCommand.this.folders = folders;
                // The folder merge is queued before the message merge, so folders are saved before
                // their messages.
                addCommand(new MergeFoldersCmd(dbHandler, foldersDao, folders, login));
                queryFoldersForAccount();
                addCommand(new MergeMessagesCommand(loadedMessages));
            }
            // The outer request's status follows the page load, including failure statuses.
            CheckNewEmailsCommand.this.setStatus(getStatus());
        }

        private MailBoxFolder findLoadedCurrentFolder() {
            List<MailBoxFolder> folders = this.folders;
            for (MailBoxFolder folder : folders) {
                if (folder.getId().equals(currentFolder.getId())) {
                    return folder;
                }
            }
            return currentFolder;
        }
    }

    @Override
    protected void onDone() {
        super.onDone();
        // Skipped when cancelled or not OK, so a failed check leaves the stored unread count and
        // last check time unchanged.
        if (!isCancelled() && getStatus() == Status.OK) {
            int unreadCount = countUnreadMessages();
            final MailboxProfile profile = getMailboxContext().getProfile();
            profile.setUnreadCount(unreadCount);
            try {
                dbHandler.customRequestBlocking(profileDao, new AsyncDbHandler.CustomRequest<MailboxProfile, String>() {
                    @Override
                    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
                        try {
                            dao.update(profile);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(1);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (getStatus() == Status.OK) {
                saveLastCheckDate();
            }
        }
    }

    /**
     * Trash, spam and folders with a non-zero collector id are left out of the unread total.
     */
    private int countUnreadMessages() {
        int unreadCount = 0;
        List<MailBoxFolder> folders = this.folders;
        if (!folders.isEmpty()) {
            for (MailBoxFolder current : folders) {
                unreadCount += MailBoxFolder.isTrash(current) || MailBoxFolder.isSpam(current) || current.getCollectorId() != 0 ? 0 :
                        current.getUnreadMessagesCount();
            }
        }
        return unreadCount;
    }

    private void saveLastCheckDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // The key carries the folder id, so each folder keeps its own last check time.
        editor.putLong("last_checkout_date" + folderId, System.currentTimeMillis());
        editor.commit();
    }

    private class MergeMessagesCommand extends ContentMergeCmd<MailMessage, Integer> {
        private static final int RETRY_LIMIT = 5;

        public MergeMessagesCommand(List<MailMessage> newItems) {
            // The size check marks the page as the last one when the first page returns fewer
            // messages than a full page.
            super(dbHandler, messagesDao, newItems, calculateOffset() == 0, offset == 0 && newItems.size() < pageSize);

        }

        @Override
        protected void onDone() {
            super.onDone();
            if (!isMerged() && hasMore) {
                retryCount++;
                addCommand(retryCount > MAX_RETRY_COUNT ? new DeleteOldMessagesCommand() : new LoadMessagesCommand());
            }
        }

        @Override
        protected ContentMerger.ContentMergerDelegate<MailMessage, Integer> createMergerDelegate() {
            return new MailMessagesMerger(messagesDao, folderId, login) {

                @SuppressWarnings("unchecked")
                @Override
                public void onElementChanged(Identifier oldElement, Identifier newElement, int newElementIndex) {
                    MailMessage oldMessage = (MailMessage) oldElement;
                    MailMessage newMessage = (MailMessage) newElement;
                    updateMessage(oldMessage, newMessage, newElementIndex);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void updateMessage(MailMessage oldMessage, MailMessage message, int index) {
                    oldMessage.setHasContent(message.hasContent());
                    super.updateMessage(oldMessage, message, index);
                }
            };
        }

    }

    private class DeleteOldMessagesCommand extends Command {

        @Override
        protected void onExecute() {
            DeleteBuilder<MailMessage, Integer> builder = messagesDao.deleteBuilder();
            try {
                // Deletes messages in this folder and account whose id is below the last loaded
                // message; at least one message is loaded whenever this command is queued.
                builder.where().eq("mFolder", folderId).and().lt("_id", mails.get(mails.size() - 1).getId())
                        .and().eq("account", login);
                dbHandler.deleteBlocking(messagesDao, builder);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // Offset of the next page to load, clamped to the current folder's message range
    private int calculateOffset() {
        // With pageSize 60 and retryCount 2: offset 0 gives 120; offset 200 gives 200 - 120 - 5 =
        // 75. The result is then clamped to 0 .. messagesCount - 1.
        int retryDelta = retryCount * pageSize;
        int newOffset = offset == 0 ? offset + retryDelta : offset - retryDelta - 5;
        return Math.max(Math.min(newOffset, currentFolder.getMessagesCount() - 1), 0);
    }

    public List<MailMessage> getMails() {
        return mails;
    }

    public AsyncDbHandler getDbHandler() {
        return dbHandler;
    }

    public Dao<MailMessage, Integer> getMessagesDao() {
        return messagesDao;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<MailMessage> getMailsList() {
        return mails;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    private void queryFoldersForAccount() {
        try {
            for (MailBoxFolder folder : foldersDao.queryBuilder().where().eq("account", login).query()) {
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
