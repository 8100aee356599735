/*
 * Downloads the attachments of one message that are not already in the local attachment cache, one
 * at a time. If cache storage is available, construction queues two steps. The load step reads the
 * message's attachment rows from the database into the shared attaches list. The download step
 * takes the head of that list, starts an AttachRequestCommand for it if it is not cached, and
 * queues another download step while entries remain. scheduleAttach lets a caller move chosen
 * attachments to the front of the list, and cancel passes cancellation on to the running download.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "MailAttachmentsPrefetch")
public class AttachmentsPrefetchCommand extends AuthorizedServerRequest {
    private static final Log LOG = Log.getLog(AttachmentsPrefetchCommand.class);
    private final Dao<Attach, String> attachDao;
    private final AsyncDbHandler dbHandler;
    private final Dao<MailMessage, Integer> mailsDao;
    private final Dao<MailMessageContent, Integer> mailsContentDao;
    private final MailboxContext mailboxContext;
    private final String messageId;
    private final String account;
    private final Context context;
    /**
     * Assigned by each download step and read by cancel.
     */
    private AttachRequestCommand currentDownload;
    /**
     * Pending attachments, head first. The load step replaces the whole list with its query
     * result, and each download step removes index 0.
     */
    private List<Attach> attaches;
    /**
     * Attachment taken by the latest download step; scheduleAttach compares against its part id.
     */
    private Attach currentAttach;

    public AttachmentsPrefetchCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String messageId, String account, AsyncDbHandler dbHandler) {
        super(context, apiHandler, mailboxContext);
        this.context = context;
        this.messageId = messageId;
        this.account = account;
        attaches = Collections.synchronizedList(new ArrayList<Attach>());
        attachDao = MailContentProvider.getAttachDao(this.context);
        mailsDao = MailContentProvider.getMailsDao(context);
        mailsContentDao = MailContentProvider.getMailsContentDao(context);
        this.dbHandler = dbHandler;
        this.mailboxContext = mailboxContext;
        // Runs last so the queued steps find every field they read already assigned.
        enqueueCommands();
    }

    public AttachmentsPrefetchCommand(CommonDataManager aManager, String messageId, String account, AsyncDbHandler dbHandler) {
        this(aManager.getApplicationContext(), aManager.getApiHandler(), aManager.getMailboxContext(), messageId, account, dbHandler);
    }

    /**
     * Uses the given mailbox context instead of the manager's, and a fresh AsyncDbHandler.
     */
    public AttachmentsPrefetchCommand(CommonDataManager aManager, MailboxContext context, String messageId, String account) {
        this(aManager.getApplicationContext(), aManager.getApiHandler(), context, messageId, account, new AsyncDbHandler());
    }

    private void enqueueCommands() {
        // Without cache storage this class queues nothing, so no attachment rows are read and no
        // download starts.
        if (AttachFiles.isCacheStorageAvailable(context)) {
            addCommand(new LoadMessageAttachesCommand());
            addCommand(new DownloadNextAttachCommand());
        }
    }

    /**
     * If secondPriority is still pending or is the attachment being downloaded, the whole prefetch
     * is cancelled. Otherwise priority and then priorityStub are inserted at the front of the
     * queue.
     */
    public void scheduleAttach(String secondPriority, String priority, String priorityStub) {
        if (findAttach(secondPriority) != null || secondPriority.equals(currentAttach.getPartId())) {
            cancel();
            return;
        }
        addAttachesFirst(priority, priorityStub);
    }

    /**
     * Linear search by part id that returns null when nothing matches. TextUtils.equals treats two
     * nulls as equal, so a null id matches an attach whose part id is null.
     */
    private Attach findAttach(String attachId) {
        for (Attach each : attaches) {
            if (TextUtils.equals(each.getPartId(), attachId)) {
                return each;
            }
        }
        return null;
    }

    /**
     * Each match is inserted at index 0 without removing its existing entry, so later arguments
     * end up ahead of earlier ones and duplicates remain. Example: with [a,b,c] and arguments b
     * then c, b is added to give [b,a,b,c], then c to give [c,b,a,b,c]. Ids with no pending match
     * are ignored.
     */
    private void addAttachesFirst(String... attachesNew) {
        for (String each : attachesNew) {
            Attach attach = findAttach(each);
            if (attach != null) {
                attaches.add(0, attach);
            }
        }
    }

    @Override
    public void cancel() {
        // The download and then this command are cancelled only once a download has been started.
        if (currentDownload != null) {
            currentDownload.cancel();
            super.cancel();
        }
    }

    /**
     * Resolves the message's generated row id and loads the Attach rows whose mMessageContent_id
     * equals it. It then sets on each attach the MailMessageContent row with that same id, read
     * with only _id selected. SQL, interruption and state errors are printed, and the step ends
     * with whatever attaches holds at that point.
     */
    private class LoadMessageAttachesCommand extends Command {
        @Override
        protected void onExecute() {
            QueryBuilder<Attach, String> builder = attachDao.queryBuilder();
            try {
                int messageContentId = queryMessageId();
                // When no message row matches, the id is 0 and only attachments stored with
                // content id 0 are selected.
                builder.where().eq("mMessageContent_id", messageContentId);
                attaches = dbHandler.queryBlocking(attachDao, builder);
                QueryBuilder<MailMessageContent, Integer> contentBuilder = mailsContentDao.queryBuilder();
                contentBuilder.selectColumns("_id").where().eq("id", messageContentId);

                // queryForFirst gives null when no row matches, and each attach then receives a
                // null content.
                MailMessageContent content = mailsContentDao.queryForFirst(contentBuilder.prepare());;
                for (Attach anAttach:attaches) {
                    anAttach.setMessageContent(content);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Matches the server id against _id and the profile login against account, and returns the
         * first match's generated id, or 0 when none match.
         */
        private int queryMessageId() throws SQLException, InterruptedException, IllegalStateException {
            QueryBuilder<MailMessage, Integer> builder = mailsDao.queryBuilder();
            builder.where().eq("_id", messageId).and().eq("account", AttachmentsPrefetchCommand.this.getMailboxContext().getProfile().getLogin());
            List<MailMessage> messages = dbHandler.queryBlocking(mailsDao, builder);
            return !messages.isEmpty() ? messages.get(0).getGeneratedId() : 0;
        }
    }

    private class DownloadNextAttachCommand extends Command {
        @Override
        protected void onExecute() {
            // An empty queue, a null entry or an already cached file makes this step start
            // nothing.
            if (!attaches.isEmpty()) {
                currentAttach = attaches.remove(0);
                if (currentAttach != null && !AttachFiles.isAttachmentCached(context, mailboxContext.getProfile().getLogin(), account, currentAttach)) {
                    currentDownload = new AttachRequestCommand(context, null, mailboxContext, currentAttach, account, messageId, null);
                    currentDownload.execute();
                }
            }
        }

        @Override
        protected void onDone() {
            // Chains one more step only while entries remain, so attachments are taken strictly
            // one by one and any reordering by scheduleAttach affects the next pick.
            if (!attaches.isEmpty()) {
                AttachmentsPrefetchCommand.this.addCommand(new DownloadNextAttachCommand());
            }
            super.onDone();
        }
    }
}
