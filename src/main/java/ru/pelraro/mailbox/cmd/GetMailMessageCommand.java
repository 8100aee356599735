/*
 * Loads one message's content for the current account, from the local store when cached and from
 * the server otherwise. The constructor queues a LoadMessageCommand, which looks up the stored
 * header's generated id by message id and login, then the content row keyed by that id. On a miss,
 * its completion queues a MailMessageRequestCommand on the outer command. That request keeps the
 * received content, saves it when the header is stored, and copies the secure folder id and
 * status. On a hit, the handler is notified if asked.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GetMailMessageCmd")
public class GetMailMessageCommand extends AuthorizedServerRequest {
    private static final Log LOG = Log.forClass(GetMailMessageCommand.class);
    private final ApiHandler apiHandler;

    private final String messageId;
    private final boolean loadAttachments;
    private final boolean notifyListener;
    /**
     * Null until loadGeneratedId finds a stored header; it stays null for messages not kept
     * locally.
     */
    private Integer generatedId;
    private MailMessageContent content;
    /**
     * Zero until a server request completes; a cache hit leaves it at zero.
     */
    private long secureFolderId;

    private final Dao<MailMessage, Integer> mailsDao;
    private final Dao<MailMessageContent, Integer> mailsContentDao;
    private final Dao<Attach, String> attachDao;
    private final AsyncDbHandler dbHandler;

    public GetMailMessageCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, String messageId,
                                 boolean loadAttachments, boolean notifyListener, int fId) {
        super(context, apiHandler, mailboxContext);
        this.messageId = messageId;
        this.loadAttachments = loadAttachments;
        this.notifyListener = notifyListener;
        this.apiHandler = apiHandler;
        this.mailsDao = MailContentProvider.getMailsDao(context);
        this.mailsContentDao = MailContentProvider.getMailsContentDao(context);
        this.attachDao = MailContentProvider.getAttachDao(context);
        this.dbHandler = new AsyncDbHandler();
        addCommand(new LoadMessageCommand());
    }

    public GetMailMessageCommand(CommonDataManager dataManager,
                                 MailboxContext mailboxContext, String messageId, boolean loadAttachments, boolean notifyListener) {
        // Takes the application context and the API handler from the data manager.
        this(dataManager.getApplicationContext(), dataManager.getApiHandler(), mailboxContext, messageId, loadAttachments, notifyListener
                , -1);
    }

    public MailMessageContent getContent() {
        return content;
    }

    public long getSecureFolderId() {
        return secureFolderId;
    }


    private class LoadMessageCommand extends ServerCommandWithStatus {

        @Override
        protected void onExecute() {
            QueryBuilder<MailMessageContent, Integer> selectBuilder = mailsContentDao.queryBuilder();
            try {
                // The generated id must be looked up first, because the content table is keyed by
                // it. A message whose header is not stored (a search result) has no cached content.
                loadGeneratedId();
                Where<MailMessageContent, Integer> where = selectBuilder.where();
                where.eq("id", generatedId);
                // The where clause is built even for a null id, but the query is skipped then and
                // cachedContent stays null.
                List<MailMessageContent> cachedContent = generatedId == null ? null : dbHandler.queryBlocking(mailsContentDao, selectBuilder);
                if (cachedContent != null && !cachedContent.isEmpty()) {
                    // Only the first matching row is used; an empty result leaves content null,
                    // which sends onDone to the server path.
                    content = cachedContent.get(0);
                }
            } catch (SQLException e) {
                // Each caught error is printed and leaves content null, so onDone falls back to
                // the server.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        private void loadGeneratedId() throws SQLException, InterruptedException, IllegalStateException {
            QueryBuilder<MailMessage, Integer> mailBuilder = mailsDao.queryBuilder();
            // Matching on both message id and login keeps equal message ids from different
            // accounts apart.
            mailBuilder.where().eq("_id", messageId).and().eq("account", GetMailMessageCommand.this.getMailboxContext().getProfile().getLogin());
            List<MailMessage> messages = dbHandler.queryBlocking(mailsDao, mailBuilder);
            if (!messages.isEmpty()) {
                // Only the first match is taken; with none, generatedId stays null and content is
                // neither read from nor saved to the store.
                generatedId = messages.get(0).getGeneratedId();
            }
        }

        @Override
        protected void onDone() {
            // Null content means nothing usable was cached, so the message is requested from the
            // server.
            if (content == null) {
                GetMailMessageCommand.this.addCommand(new MailMessageRequestCommand(GetMailMessageCommand.this.mContext, apiHandler,
                        GetMailMessageCommand.this.getMailboxContext(), messageId, loadAttachments, notifyListener) {
                    @Override
                    protected void onDone() {
                        // The received content is kept in memory even when it cannot be saved;
                        // saving needs the generated id to link it to a stored header.
                        if (getMessageContent() != null) {
                            GetMailMessageCommand.this.content = getMessageContent();
                            if (GetMailMessageCommand.this.generatedId != null) {
                                saveContent(getMessageContent());
                            }
                        }
                        // The secure folder id and status are copied only after the child's base
                        // completion has run.
                        super.onDone();
                        GetMailMessageCommand.this.secureFolderId = getSecureFolderId();
                        GetMailMessageCommand.this.setStatus(getStatus());
                    }
                });
            } else if (notifyListener && apiHandler != null) {
                // Cached content is reported with code 0 and an empty string, only when
                // notifyListener is set and a handler exists.
                apiHandler.onMessageContentLoaded(0, content, "");
            }
            // The base completion runs on both paths, after any server request has been queued.
            super.onDone();
        }

        @Override
        public ApiHandler getApiHandler() {
            return apiHandler;
        }

        private void saveContent(MailMessageContent loadedContent) {
            try {
                // The content row takes the header's generated id as its key, matching the lookup
                // in onExecute.
                loadedContent.setGeneratedId(generatedId);
                // The custom request loads the stored header by generated id, marks it as having
                // content and updates it; the response is built with 1.
                dbHandler.customRequestBlocking(mailsDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
                    @Override
                    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
                        try {
                            MailMessage mail = dao.queryForId(generatedId);
                            mail.setHasContent(true);
                            mailsDao.update(mail);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(1);
                    }
                });

                // The content row is inserted first, then each attachment one at a time; a caught
                // error stops the rest and is printed.
                dbHandler.insertBlocking(mailsContentDao, loadedContent);
                for (Attach attach : loadedContent.getAttachList()) {
                    dbHandler.insertBlocking(attachDao, attach);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
