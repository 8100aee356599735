/*
 * Exercises FolderMessagesCommand with an anonymous subclass that filters on has_attach, run
 * against whatever the local database holds. setUp points the application's data manager at the
 * test profile and handler. One test checks that each returned message has attachments. The other
 * checks that each returned message also appears in an unfiltered per-folder query of the top 20
 * rows.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loading first 20 mails from each folder.
 *
 */
public class MessagesWithAttachesTest extends AndroidTestCase {

    private CommonDataManager dataManager;
    private Dao<MailMessage, Integer> messagesDao;
    private MailboxProfile profile = new MailboxProfile("sample.user@mailbox.example", "<password>");
    private MailBoxManagerHandler apiHandler = new MailBoxManagerHandler(new EmptyListener());

    @Override
    protected void setUp() throws Exception {
        // The application's own data manager is used, so its mailbox context is the one the
        // command reads.
        dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
        dataManager.setApiHandler(apiHandler);
        dataManager.setAccount(profile);
        messagesDao = MailContentProvider.getMailsDao(getContext());
    }

    public void testAllMessagesHaveAttaches() {
        FolderMessagesCommand command = createAttachesCommand();

        command.execute();
        for (MailMessage message:command.messages) {
            assertTrue(message.hasAttaches());
        }
    }

    public void testAttachesFilter() {
        FolderMessagesCommand command = createAttachesCommand();

        command.execute();

        // containsAll relies on MailMessage equals and hashCode to match rows coming from two
        // separate queries.
        HashSet<MailMessage> messages = new HashSet<MailMessage>(command.messages);

        assertTrue(queryFoldersMessages(command.getFolders()).containsAll(messages));
    }

    private FolderMessagesCommand createAttachesCommand() {
        // The filter adds only the has_attach condition, and FolderMessagesCommand then joins the
        // id subquery to it with and.
        return new FolderMessagesCommand(getContext(), dataManager.getMailboxContext()) {
            @Override
            protected void applyFilter(Where<MailMessage, Integer> where) {
                try {
                    where.eq("has_attach", true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Repeats the command's per-folder subquery without the filter, so the filtered result has to
     * be a subset of this union over all folders.
     */
    private Set<MailMessage> queryFoldersMessages(List<MailBoxFolder> folders) {
        Set<MailMessage> messages = new HashSet<MailMessage>();
        for (MailBoxFolder folder : folders) {
            QueryBuilder<MailMessage, Integer> messagesQuery = messagesDao.queryBuilder();
            try {
                messagesQuery.selectColumns("id").limit(20l).orderBy("_id", false).where()
                        .eq("mFolder", folder.getId()).and().eq("account", profile.getLogin());
                List<MailMessage> folderMessages = messagesQuery.query();
                messages.addAll(folderMessages);
                // Each folder query returns at most 20 rows.
                assertTrue(folderMessages.size() <= 20);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }
}
