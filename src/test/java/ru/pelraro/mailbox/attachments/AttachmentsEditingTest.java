/*
 * Checks AttachmentsEditor's bookkeeping for a forwarded message. Originals from the server are
 * built with onServer and a local file is added. One original is dropped, the server's list is
 * applied again, and the editor's state is saved and restored, with removals and pending uploads
 * checked at each stage.
 */
package ru.pelraro.mailbox.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsEditingTest {

    private static MailAttacheEntry onServer(String partId) {
        // The 10 is the entry's size. The total of 15 checked below is the remaining original (10)
        // plus the local file (5).
        return new MailAttacheEntryVirtual(null, 10, partId + ".txt", partId, false);
    }

    /**
     * What a forward sends: originals the user dropped are removed on the server by part id, also
     * after the server's list replaced the initial one; added files are uploaded once.
     */
    @Test
    public void removedOriginalsStayRemovedAndUploadsAreNotRepeated() {
        AttachmentsEditor editor = new AttachmentsEditor(new ArrayList<MailAttacheEntry>());
        editor.setAttachments(Arrays.asList(onServer("1"), onServer("2")));
        MailAttacheEntry local = new MailAttacheEntryLocalFile(null, 5, "a.png", "/tmp/a.png");
        editor.addAttachments(Arrays.asList(local));
        // Drops original "1", the first of the initial list.
        editor.removeAttachment(editor.getInitialAttachments().get(0));
        assertTrue(editor.isChanged());

        // The same server list arrives again, and the removed "1" must not reappear among the
        // attachments shown.
        editor.setAttachments(Arrays.asList(onServer("1"), onServer("2")));
        assertEquals(Arrays.asList("1"), editor.getRemovedAttachments());
        List<MailAttacheEntry> shown = editor.getAttachments();
        assertEquals(2, shown.size());
        assertEquals("2.txt", shown.get(0).getName());
        assertEquals(15, editor.getTotalSize());
        assertTrue(editor.hasOriginalAttachments());

        assertEquals(Arrays.asList(local), editor.getNewAttachments());
        // Once its upload has finished, the local file no longer counts as new.
        local.finishUpload();
        assertTrue(editor.getNewAttachments().isEmpty());

        // The restored editor keeps "1" as removed. Removing the last original adds "2", which
        // gives the list ["1", "2"].
        AttachmentsEditor restored = new AttachmentsEditor(editor.getState());
        restored.removeAttachment(local);
        restored.removeAttachment(restored.getInitialAttachments().get(0));
        assertFalse(restored.hasOriginalAttachments());
        assertEquals(Arrays.asList("1", "2"), restored.getRemovedAttachments());
    }
}
