package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Acting on messages from the list: a row's quick actions and the bottom bar of selected rows,
 * each seen on the stand-in server and in the list.
 */
public class MessageActionsTest extends MessageListTestBase {
    private static final long INBOX = 0, SPAM = 950, TRASH = 500002;

    /** The server's header of a message: [1] unread, [15] flagged; null if not in the folder. */
    private JSONArray header(long folder, String subject) throws Exception {
        JSONArray headers = ivan.folder(folder);
        for (int i = 0; i < headers.length(); i++) {
            // Element 9 of a header is its subject.
            if (subject.equals(headers.getJSONArray(i).getString(9))) {
                return headers.getJSONArray(i);
            }
        }
        return null;
    }

    /** The inbox's stored rows by their own ids, which a row deleted and added again changes. */
    private List<Integer> rowIds() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // Queries stored messages whose mFolder column equals the inbox id and collects their
        // generated ids.
        for (MailMessage message : MailContentProvider.getMailsDao(app).queryForEq("mFolder", INBOX)) {
            ids.add(message.getGeneratedId());
        }
        return ids;
    }

    @Test
    public void flagFromARowAndReadForMixedSelectedRowsFromTheBottomBar() throws Throwable {
        openMainScreen();
        List<Integer> rows = rowIds();
        // Quick action 3 is the one that flags, as the checks below show through the flag icon and
        // header [15].
        quickAction("Meeting on Friday", 3);
        eventually(() -> {
            assertTrue(shows(row("Meeting on Friday"), R.id.flag));
            assertEquals(1, header(INBOX, "Meeting on Friday").getInt(15));
        });
        settle();
        // the mark's new-mail check (page size 0) keeps the stored rows: none deleted and added again
        assertEquals(rows, rowIds());

        select("Meeting on Friday", "Photos from the trip");
        // one unread, one read: the button asks which mark to apply
        tapBottom(R.drawable.bottom_button_mail_read);
        // Choosing mark-all-read sets header [1] to 0 for both the unread and the read message.
        tapDialogItem(app.getString(R.string.mapp_mark_all_read));
        eventually(() -> {
            assertFalse(mails.getBottomBar().isShown());
            assertFalse(shows(row("Meeting on Friday"), R.id.unread));
            assertEquals(0, header(INBOX, "Meeting on Friday").getInt(1));
            assertEquals(0, header(INBOX, "Photos from the trip").getInt(1));
        });
    }

    @Test
    public void selectAllSelectsEveryRowAndCancelLeavesSelection() throws Throwable {
        openMainScreen();
        select("Agenda and chart");
        // One of the inbox's three messages is selected.
        assertTrue(showsText(app.getString(R.string.select_messages_from_amount, 1, 3)));
        tapTopBar(app.getString(R.string.action_bar_select_all));
        eventually(() -> assertTrue(showsText(app.getString(R.string.select_messages_from_amount, 3, 3))));
        tapTopBar(app.getString(R.string.action_bar_cancel));
        eventually(() -> {
            assertFalse(mails.getBottomBar().isShown());
            // Cancel clears the selection to size 0 and hides the bottom bar.
            assertEquals(0, mails.adapter.getSelection().size());
        });
    }

    @Test
    public void moveFromARowToAChosenFolder() throws Throwable {
        openMainScreen();
        // Quick action 2 opens a dialog listing folders to move the message into.
        quickAction("Photos from the trip", 2);
        tapDialogItem("Work");
        eventually(() -> {
            assertNull(row("Photos from the trip"));
            assertNotNull(header(1001, "Photos from the trip"));
        });
        openFolder(1001);
        eventually(() -> assertNotNull(row("Photos from the trip")));
    }

    @Test
    public void spamFromARowAndNotSpamForSelectedRowsInSpam() throws Throwable {
        openMainScreen();
        // Quick action 1 marks the message as spam after an OK confirmation.
        quickAction("Agenda and chart", 1);
        tapDialog(android.R.string.ok);
        eventually(() -> {
            assertNull(row("Agenda and chart"));
            assertNotNull(header(SPAM, "Agenda and chart"));
        });

        openFolder(SPAM);
        select("Agenda and chart", "You have won");
        tapBottom(R.drawable.bottom_button_spam_no);
        tapDialog(android.R.string.ok);
        eventually(() -> {
            // Both selected messages leave spam, so its list is empty.
            assertEquals(0, subjects().size());
            assertNotNull(header(INBOX, "Agenda and chart"));
            assertNotNull(header(INBOX, "You have won"));
        });
    }

    @Test
    public void trashAsksFirstAndFromTrashDeletesForGood() throws Throwable {
        openMainScreen();
        // Quick action 0 deletes; cancelling its dialog must leave the message both in the list
        // and on the server.
        quickAction("Meeting on Friday", 0);
        tapDialog(android.R.string.cancel);
        settle();
        assertNotNull(row("Meeting on Friday"));
        assertNotNull(header(INBOX, "Meeting on Friday"));

        select("Meeting on Friday", "Agenda and chart");
        tapBottom(R.drawable.bottom_button_trash);
        tapDialog(android.R.string.ok);
        eventually(() -> {
            // Only the unselected message is left in the inbox.
            assertEquals(Arrays.asList("Photos from the trip"), subjects());
            assertNotNull(header(TRASH, "Meeting on Friday"));
            assertNotNull(header(TRASH, "Agenda and chart"));
        });

        openFolder(TRASH);
        // Deleting from Trash removes the message from the server's Trash listing.
        quickAction("Meeting on Friday", 0);
        tapDialog(android.R.string.ok);
        eventually(() -> {
            assertEquals(Arrays.asList("Agenda and chart"), subjects());
            assertNull(header(TRASH, "Meeting on Friday"));
        });
    }
}
