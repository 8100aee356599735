package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * A page of server headers merged into a folder's stored headers: the merge reports whether the
 * page met the stored ones, so CheckNewEmailsCommand knows when to load further pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderPageMergingTest {

    private static final String LOGIN = "reader@pelraro.ru";
    private final Dao<MailMessage, Integer> mDao = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication());

    /** Server headers with the given ids, newest first, as the server lists them. */
    private List<MailMessage> page(int... ids) throws Exception {
        List<MailMessage> page = new ArrayList<MailMessage>();
        for (int id : ids) {
            // Ids are "10" followed by the number, so page(5) gives the header "105"; the other
            // fields are the same for every header.
            MailMessage message = new MailMessage(new JSONArray(new Object[] {"10" + id, 1, 0, 0, 0, 0, 0, "author"}));
            message.setAccountName(LOGIN);
            page.add(message);
        }
        return page;
    }

    private boolean merge(List<MailMessage> page, boolean firstPage) {
        // A new merger is made per call. The result is true when the page met stored headers, or
        // when there were none.
        return new ContentMerger<MailMessage, Integer>(firstPage, false, new MailMessagesMerger(mDao, 0, LOGIN)).merge(page);
    }

    private List<String> storedIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        // Rows are sorted by the _id column, descending.
        for (MailMessage message : mDao.queryBuilder().orderBy("_id", false).query()) {
            ids.add(message.getId());
        }
        return ids;
    }

    @Test
    public void pageJoinsStoredHeadersOrReportsTheGap() throws Exception {
        // Into an empty store, a first page reports true.
        assertTrue(merge(page(5, 4, 3), true));

        // newer mail with no overlap: a gap may lie between the page and what is stored
        assertFalse(merge(page(9, 8), true));
        assertEquals(Arrays.asList("109", "108", "105", "104", "103"), storedIds());

        // the next page meets the stored headers; 105 was deleted on the server
        assertTrue(merge(page(7, 6, 4), false));
        assertEquals(Arrays.asList("109", "108", "107", "106", "104", "103"), storedIds());

        // a fresh first page drops stored headers above it
        assertTrue(merge(page(8, 7), true));
        assertEquals(Arrays.asList("108", "107", "106", "104", "103"), storedIds());
    }
}
