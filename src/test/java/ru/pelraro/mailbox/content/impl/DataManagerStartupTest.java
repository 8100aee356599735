/*
 * Checks the data manager the application builds at start, using the application Robolectric
 * creates, so the real startup path runs. It must be the default implementation, over a database
 * that holds every expected table. A request handed to it must run its command on a worker thread
 * and then deliver the completion on the main looper.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailContentProvider;

@RunWith(RobolectricTestRunner.class)
public class DataManagerStartupTest {

    @Test
    public void applicationStartBuildsDataManagerOnDatabaseWithEveryTable() {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getDataManager() instanceof DefaultDataManagerImpl);
        Set<String> tables = new HashSet<String>();
        // Table names are read from sqlite_master through the provider's own database helper, so
        // this sees the schema as created rather than as exposed by content URIs.
        Cursor cursor = MailContentProvider.getDataBaseHelper(app, MailContentProvider.AUTHORITY).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        // containsAll rather than equality lets other tables exist, and when one is missing the
        // failure message lists the tables actually found.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("folder", "mais_attachments",
                "mail_message_content", "mail_message", "accounts", "sessions", "collector")));
    }

    @Test
    public void submittedRequestRunsOffTheMainThreadAndCompletesOnIt() throws Exception {
        CommonDataManager dataManager = ((MailApplication) RuntimeEnvironment.getApplication()).getDataManager();
        // The list is synchronized because the command adds to it from a worker thread and the
        // listener from the main thread.
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        Command work = new Command() {
            @Override
            protected void onExecute() {
                threads.add(Thread.currentThread());
            }
        };
        dataManager.submitRequest(AuthorizedServerRequest.createRequest(dataManager.getApplicationContext(), null,
                dataManager.getMailboxContext(), work), 0, new CommandCallbacks.CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                threads.add(Thread.currentThread());
            }
        });
        // Polls for at most 500 rounds of 10 ms, about five seconds, idling the main looper each
        // time so a completion posted to it gets to run.
        for (int i = 0; i < 500 && threads.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, threads.size());
        // Index 0 is the command's thread and index 1 the listener's, since the listener is
        // reached only after the command has run.
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
