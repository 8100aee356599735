/*
 * Checks that FolderAwareCommand takes its folder id from the mailbox context at construction and
 * that setFolderId replaces it. setUp builds a mock context for folder 0 and a command that uses
 * an EmptyListener as its handler.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.test.AndroidTestCase;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class FolderAwareCommandTest extends AndroidTestCase {
    private FolderAwareCommand folderCommand;
    private BaseMailboxContext account = new MockMailContext(new MailboxProfile("sample.user@mailbox.example", "<password>"), 0L);

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        folderCommand = new FolderAwareCommand(mContext, new EmptyListener(), account);
    }

    @Override
    public void testAndroidTestCaseSetupProperly() {
        super.testAndroidTestCaseSetupProperly();
        // Compares identity, so the command has to hold the very context object it was given.
        assertTrue(folderCommand.getMailboxContext() == account);
        assertTrue(folderCommand.getFolderId() == 0L);
    }

    public void testSetFolderId() {
        // A non-zero value shows that the setter, not the context, now supplies the id.
        folderCommand.setFolderId(100500);
        assertTrue(folderCommand.getFolderId() == 100500);
        assertFalse(folderCommand.getFolderId() == 0L);
    }
}
