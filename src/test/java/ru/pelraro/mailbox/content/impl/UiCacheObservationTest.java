/*
 * Signs the data manager into one account and registers an observer that records a line for each
 * folder-change notice. Folders are then written through the folders DAO on a background handler.
 * After the main looper runs, the tests check the UI cache and the recorded notices. The second
 * test holds observation locks at two priorities to keep notices back and release them.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * A row the worker side writes through its DAO is mirrored into the UI cache on the main thread,
 * and observers of its MIME type are told.
 */
@RunWith(RobolectricTestRunner.class)
public class UiCacheObservationTest {

    private static final String LOGIN = "reader@pelraro.ru";

    private MailApplication mApp;
    private CommonDataManager mDataManager;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = mApp.getDataManager();
        mDataManager.setAccount(EntityFactory.createProfile(LOGIN, "secret"));
        mDataManager.registerObserver(new ResourceObserver(MailBoxFolder.CONTENT_TYPE) {
            @Override
            public void onChanged() {
                mEvents.add("folders changed");
            }
        });
    }

    private MailBoxFolder writeFolderOnWorker(String name, long id) throws Exception {
        MailBoxFolder folder = new MailBoxFolder(name, id);
        folder.setAccountName(LOGIN);
        // The insert goes through the worker-side DAO. The idle that follows runs what it posted
        // to the main looper, so the cache and the observer are up to date when this returns.
        new AsyncDbHandler().insertBlocking(MailContentProvider.getFoldersDao(mApp), folder);
        shadowOf(Looper.getMainLooper()).idle();
        return folder;
    }

    @Test
    public void workerWriteReachesUiCacheAndObserver() throws Exception {
        MailBoxFolder folder = writeFolderOnWorker("Inbox", 0);

        // assertSame shows the cache keeps the very object written, not a copy read back from the
        // database.
        assertSame(folder, mDataManager.getFolder(null, 0));
        assertEquals(Arrays.asList("folders changed"), mEvents);
    }

    @Test
    public void lockedObservationHoldsNoticeUntilItsPriorityIsReleased() throws Exception {
        mDataManager.lockObservation(CommonDataManager.LOCK_PRIOR_LOW);
        mDataManager.lockObservation(CommonDataManager.LOCK_PRIOR_HIGHT);
        writeFolderOnWorker("Spam", MailBoxFolder.FOLDER_ID_SPAM);
        // Both locks are held, so the notice for this write is kept back.
        assertEquals(0, mEvents.size());

        // the low-priority lock left does not hold back what the high-priority work changed
        mDataManager.unlockObservation(CommonDataManager.LOCK_PRIOR_HIGHT);
        assertEquals(1, mEvents.size());

        writeFolderOnWorker("Sent", MailBoxFolder.FOLDER_ID_SENT);
        // Only the low lock is held now, and it keeps this write's notice back until it is
        // released.
        assertEquals(1, mEvents.size());
        mDataManager.unlockObservation(CommonDataManager.LOCK_PRIOR_LOW);
        assertEquals(2, mEvents.size());
    }
}
