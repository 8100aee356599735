/*
 * Checks the message list shown after sign-in. It covers the order, sender, date and mark icons of
 * ivan's inbox rows, and the empty view of an empty folder. It also covers paging as the list is
 * scrolled or jumped to its end, a long press on the loading row, and a pulled refresh. The paging
 * tests first send 61 notes to ivan. With the inbox's 3 messages that makes 64, and all of them
 * loaded shows as an adapter count of 64.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The message list of the main screen against the stand-in server. */
public class MessageListTest extends MessageListTestBase {

    @Test
    public void showsTheFolderNewestFirstWithItsMarksAndAnEmptyFolderItsText() throws Throwable {
        openMainScreen();
        assertEquals(Arrays.asList("Meeting on Friday", "Agenda and chart", "Photos from the trip"), subjects());
        View meeting = row("Meeting on Friday"), agenda = row("Agenda and chart");
        assertEquals("Anna Smirnova", ((TextView) meeting.findViewById(R.id.sender)).getText().toString());
        assertFalse(((TextView) meeting.findViewById(R.id.date)).getText().toString().isEmpty());
        assertTrue(shows(meeting, R.id.unread));
        assertFalse(shows(meeting, R.id.flag));
        assertFalse(shows(agenda, R.id.unread));
        assertTrue(shows(agenda, R.id.flag));
        assertTrue(shows(agenda, R.id.attach));

        openFolder(1002);
        eventually(() -> {
            assertEquals(0, subjects().size());
            assertTrue(list().getEmptyView().isShown());
            assertEquals(app.getString(R.string.mails_empty_folder), ((TextView) list().getEmptyView()).getText().toString());
        });
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Throwable {
        for (int i = 1; i <= 61; i++) {
            sendToIvan("Note " + i);
        }
        openMainScreen();
        // The last note sent is the newest, so it heads the list.
        assertEquals("Note 61", subjects().get(0));
        // a finger's scroll down the list, a few rows at a time
        for (int i = 0; i < list().getAdapter().getCount(); i += 4) {
            list().setSelection(i);
            idle();
        }
        eventually(() -> assertEquals(64, mails.adapter.getCount()));
        // Position 63 is the last of the 64 rows, where the oldest message sits.
        list().setSelection(63);
        eventually(() -> assertEquals("Photos from the trip", subjects().get(subjects().size() - 1)));
    }

    @Test
    public void jumpingToTheEndLoadsTheNextPage() throws Throwable {
        for (int i = 1; i <= 61; i++) {
            sendToIvan("Note " + i);
        }
        openMainScreen();
        // straight to the last row, past the rows before it
        list().setSelection(list().getAdapter().getCount() - 1);
        eventually(() -> assertEquals(64, mails.adapter.getCount()));
    }

    @Test
    public void longPressOnTheRowThatLoadsTheNextPageSelectsNothing() throws Throwable {
        for (int i = 1; i <= 61; i++) {
            sendToIvan("Note " + i);
        }
        openMainScreen();
        // The last position is the loading row, which holds no item.
        int loading = list().getCount() - 1;
        assertNull(list().getItemAtPosition(loading));
        View row = list().getAdapter().getView(loading, null, list());
        // A false return means the long press was not taken, so nothing is selected.
        assertFalse(list().getOnItemLongClickListener().onItemLongClick(list(), row, loading, 0));
        assertFalse(mails.getBottomBar().isShown());
    }

    @Test
    public void pullingShowsAMessageThatArrivedMeanwhile() throws Throwable {
        openMainScreen();
        sendToIvan("Fresh news");
        // After the pull, the message that arrived meanwhile heads the list, above Meeting on
        // Friday.
        pull();
        eventually(() -> assertEquals(Arrays.asList("Fresh news", "Meeting on Friday"), subjects().subList(0, 2)));
    }
}
