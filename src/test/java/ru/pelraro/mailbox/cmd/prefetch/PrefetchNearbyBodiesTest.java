/*
 * Instrumentation test checking that ContentNeighborsCommand stores the bodies of a message's next
 * and previous messages. setUp wires the application's data manager to the test profile and clears
 * the database cache. The test loads folder 0 from the server and fetches the content of a random
 * message among up to 20 stored ones. It checks that no neighbour content is stored yet, runs the
 * neighbour prefetch, and checks that the stored neighbour contents match the non-zero neighbour
 * ids.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PrefetchNearbyBodiesTest")
public class PrefetchNearbyBodiesTest extends AndroidTestCase {

    private static final Log LOG = Log.getLog(PrefetchNearbyBodiesTest.class);

    private CommonDataManager dataManager;
    private MailboxProfile profile = new MailboxProfile("sample.user@mailbox.example", "<password>");
    private MailBoxManagerHandler apiHandler = new MailBoxManagerHandler(new EmptyListener());
    private Dao<MailMessage, Integer> messagesDao;

    @Override
    protected void setUp() throws Exception {
        dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
        dataManager.setApiHandler(apiHandler);
        dataManager.setAccount(profile);
        messagesDao = MailContentProvider.getMailsDao(getContext());
        // Clearing here keeps the later check for no stored neighbours from seeing rows left by
        // earlier runs.
        clearDbCache();
    }

    private void clearDbCache() {
        ((SqliteHelper) MailContentProvider.getDataBaseHelper(getContext(), "com.my.mailbox.content")).clearCache();
    }

    public void testPrefetchNearbyBodies() throws AccessibilityException {
        // Fills the database with messages of folder 0 so a message can be picked.
        loadFolder(0L);

        MailMessageContent message = pickRandomMessage(queryFolderMessages(0L));

        // Fetching one message's content must not already store its neighbours.
        assertTrue(queryNeighbors(message).size() == 0);

        prefetchNeighbors(message);

        List<MailMessageContent> neighbors = queryNeighbors(message);
        Set<String> neighIds = collectNeighborIds(message);
        // Equal sizes plus containment show that each stored neighbour is expected and no expected
        // id is missing.
        assertTrue(neighIds.size() == neighbors.size());

        for(MailMessageContent neigh : neighbors) {
            assertTrue(neighIds.contains(neigh.getId()));
        }
    }

    /**
     * An id of "0" means there is no neighbour in that direction, the same skip rule
     * ContentNeighborsCommand applies. A set merges equal next and previous ids.
     */
    private Set<String> collectNeighborIds(MailMessageContent aMessage) {
        Set<String> neighbors = new HashSet<String>();
        if (!aMessage.getNextMessageId().equals("0")) {
            neighbors.add(aMessage.getNextMessageId());
        }
        if (!aMessage.getPrevMessageId().equals("0")) {
            neighbors.add(aMessage.getPrevMessageId());
        }
        return neighbors;
    }

    private void loadFolder(long folderId) {
        new CheckNewEmailsCommand(getContext(),
                apiHandler,
                dataManager.getMailboxContext(),
                folderId, 0, 60) {
            @Override
            protected void onDone() {
                super.onDone();
            }
        }.execute();
    }

    private MailMessageContent pickRandomMessage(List<MailMessage> messages) {
        // The pick is random, so runs may test different messages. An empty list makes nextInt
        // throw IllegalArgumentException.
        MailMessage message = messages.get(new Random().nextInt(messages.size()));

        // Uses the same false, false flags as ContentNeighborsCommand, so the picked message and
        // its neighbours are fetched alike.
        GetMailMessageCommand cmd = new GetMailMessageCommand(dataManager,
                dataManager.getMailboxContext(),
                message.getId(),
                false, false);
        cmd.execute();
        // The returned content's next and previous ids drive the rest of the test.
        return cmd.getContent();
    }

    private List<MailMessage> queryFolderMessages(long folderId) {
        List<MailMessage> messages = new ArrayList<MailMessage>();

        QueryBuilder<MailMessage, Integer> messagesQuery = messagesDao.queryBuilder();
        try {
            messagesQuery.where().eq("mFolder", folderId).and().
                    eq("account", profile.getLogin());
            // Takes up to 20 rows with no ordering set.
            messagesQuery.limit(20l);
            messages.addAll(messagesQuery.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return messages;
    }

    private void prefetchNeighbors(MailMessageContent message) {
        new ContentNeighborsCommand(dataManager, dataManager.getMailboxContext(), message).execute();
    }

    /**
     * Content rows whose _id equals either neighbour id. An id of "0" adds a row only if a row
     * with that id is stored.
     */
    private List<MailMessageContent> queryNeighbors(MailMessageContent message) {
        List<MailMessageContent> neighbours = new ArrayList<MailMessageContent>();

        QueryBuilder<MailMessageContent, Integer> builder = MailContentProvider.getMailsContentDao(getContext()).queryBuilder();
        try {
            builder.where().eq("_id", message.getNextMessageId()).or().
                    eq("_id", message.getPrevMessageId());
            neighbours.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return neighbours;
    }
}
