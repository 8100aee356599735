/*
 * Instrumentation tests that fetch a message from the server and store its content and attachment
 * rows locally. They then run AttachmentsPrefetchCommand on it and count how many of its
 * attachments end up in the attachment cache. Each test clears the database cache and the
 * attachment directory, picks a fixed message id for the installed app package, and clears again.
 * prefetchAndCount then loads and saves the content, runs the prefetch, and counts cached files
 * against an expected number.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.MailBoxManagerHandler;

/**
 * Attaches prefetch tests, based on AttachRequestCommand execution
 */

public class AttachmentsPrefetchTest2 extends ServerCommandTestBase {

    /**
     * Assigned in setUp and cleared in tearDown.
     */
    private Dao<MailMessageContent, Integer> mailsContentDao;
    private Dao<Attach, String> attachDao;
    private MailBoxManagerHandler apiHandler = new MailBoxManagerHandler(new EmptyListener());
    /**
     * One handler instance stores the content here and also serves the prefetch command's queries.
     */
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    @Override
    public void setUp() throws Exception {
        super.setUp();
        attachDao = MailContentProvider.getAttachDao(getInstrumentation().getTargetContext());
        mailsContentDao = MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext());
        // Every test starts from an empty database cache and attachment directory.
        resetCaches();
    }

    @Override
    protected String getTestAddress() {
        return "sample.user@mailbox.example";
    }

    @Override
    protected String getPassword() { return "<password>"; }

    @Override
    public void tearDown() throws Exception {
        mailsContentDao = null;
        attachDao = null;
        super.tearDown();
    }

    /**
     * Expects 3 attachments of the chosen message to be cached after one prefetch run.
     */
    public void testPrefetchAttachOnce() {
        String mailId = lookupMessageId(3, 0);
        resetCaches();

        assertEquals(3, prefetchAndCount(mailId, "sample.user@mailbox.example"));
    }

    /**
     * Same flow for another message, expecting 2 cached attachments.
     */
    public void testPrefetchSecondAttach() {
        String mailId = lookupMessageId(1, 0);
        resetCaches();

        assertEquals(2, prefetchAndCount(mailId, "sample.user@mailbox.example"));
    }

    /**
     * Order matters: content and attach rows have to be stored before the prefetch, because its
     * load step reads the attachments from the database. The from value is passed as the
     * prefetch's account.
     */
    private long prefetchAndCount(String mailId, String from) {
        loadMessageContent(mailId);

        new AttachmentsPrefetchCommand(getInstrumentation().getTargetContext(),
                apiHandler,
                getTestMailboxContext(),
                mailId, from, dbHandler).execute();


        // Counting reads the stored content again, so a message that failed to load or store gives
        // 0.
        return countPrefetched(mailId);
    }

    private void loadMessageContent(String aMailId) {
        new MessageContentLoadCommand(aMailId).execute();
    }

    /**
     * Authorized request whose only subcommand fetches the message with conversation loading on
     * and attachment loading off, then saves what arrived.
     */
    private class MessageContentLoadCommand extends AuthorizedServerRequest {
        public MessageContentLoadCommand(String aMailId) {
            super(getInstrumentation().getTargetContext(), apiHandler, getTestMailboxContext());
            addCommand(new MessageContentSaveCommand(mContext, mHandler, getMailboxContext(), aMailId, true, false));
        }

        // Stores the loaded content and its attaches in the database
        private class MessageContentSaveCommand extends MailMessageRequestCommand {
            public MessageContentSaveCommand(Context aContext,
                                             ApiHandler aApiHandler,
                                             MailboxContext aMailboxContext,
                                             String aMessageId,
                                             boolean aLoadConversation,
                                             boolean aLoadAttaches) {
                super(aContext, aApiHandler, aMailboxContext, aMessageId, aLoadConversation, aLoadAttaches);
            }

            @Override
            protected void onDone() {
                // Stores only when content arrived, and skips super.onDone after cancellation.
                if (getMessageContent() != null) {
                    storeContentAndAttaches();
                }
                if (!isCancelled()) {
                    super.onDone();
                }
            }

            /**
             * Inserts the content first and then each attach. A failure is printed, and any
             * remaining inserts are skipped.
             */
            private void storeContentAndAttaches() {
                try {
                    dbHandler.insertBlocking(mailsContentDao, getMessageContent());
                    for (Attach attach : getMessageContent().getAttachList()) {
                        dbHandler.insertBlocking(attachDao, attach);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public ApiHandler getApiHandler() {
                return null;
            }
        }
    }

    private void clearAttachCache() {
        // Builds the external cache directory plus /attachments/ and deletes that directory with
        // everything below it.
        String attachDir = new StringBuffer().append(getAttachCacheDir(getInstrumentation().getTargetContext()))
                .append("/attachments/").toString();
        deleteRecursively(new File(attachDir));
    }

    private void resetCaches() {
        ((SqliteHelper)MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content")).clearCache();
        clearAttachCache();
    }

    @SuppressLint("NewApi")
    private static String getAttachCacheDir(Context aContext) {
        // From API level 8 (Froyo) on, the context's external cache directory is used; before
        // that, a fixed path under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return aContext.getExternalCacheDir().getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.pelraro.mailapp/cache";
    }


    /**
     * Works depth first, because File.delete fails on a non-empty directory, so children go before
     * their parent. listFiles returns null for a plain file or a missing path, and then only f
     * itself is deleted. Delete results are ignored.
     */
    public static void deleteRecursively(File f)
    {
        File[] childFiles = f.listFiles();

        if (childFiles != null)
        {
            for (File child: childFiles)
            {
                if (child.isDirectory())
                    deleteRecursively(child);
                else
                    child.delete();
            }
        }
        f.delete();
    }

    /**
     * Reads the stored content by _id and counts its attachments that are cached. No matching row
     * or a SQL error gives 0.
     */
    private long countPrefetched(String mailId) {
        long result = 0;

        Dao<MailMessageContent, Integer> mailsContentDao =
                MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext());
        try {
            List<MailMessageContent> contents = mailsContentDao.queryBuilder().where().
                    eq("_id", mailId).query();
            if (!contents.isEmpty()) {
                for (Attach attach : contents.get(0).getAttachList()) {
                    result += isAttachCached(attach, contents.get(0).getFrom()) ? 1 : 0;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isAttachCached(Attach aAttach, String from) {
        // Uses the same cache check as the prefetch, keyed by the test profile login and the given
        // sender.
        return AttachFiles.isAttachmentCached(getInstrumentation().getTargetContext(), getTestProfile().getLogin(), from, aAttach);
    }

    /**
     * Maps a mail number and a folder to a fixed server message id, chosen by which app package is
     * installed. Any other combination or package gives null.
     */
    private String lookupMessageId(int mail, long folder) {
        // The folder is narrowed to int for the switch, and only folder 0 has entries.
        switch ((int)folder) {
            case 0:
                switch (mail) {
                    case 1:
                        if (isMailAppPackage()) return "13691397040000000642";
                        if (isMailPackage()) return "13691397040000000003";
                        break;
                    case 3:
                        if (isMailAppPackage()) return "13691396430000000852";
                        if (isMailPackage()) return "13691396430000000001";
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        return null;
    }
}
