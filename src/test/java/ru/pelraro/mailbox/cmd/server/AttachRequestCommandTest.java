/*
 * Tests AttachRequestCommand against a test account. Each test loads the root message list, takes
 * the first attachment of a message, runs the download and checks the resulting status. One test
 * also decodes the written image and checks its dimensions. One passes a fixed id, and one clears
 * the session first and expects BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class AttachRequestCommandTest extends ServerCommandTestBase {
    private static final String KNOWN_MESSAGE_ID = "13841714530000000999";
    private static final String SCREEN_FILE_NAME = "screen.png";
    private static final String TAG = "AttachRequestCommandTest";
    private String messageId = "13841792670000000969";

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // setUp replaces the default id with the one getMessageId picks for the running package,
        // which can be null.
        this.messageId = getMessageId(4, 0L);
    }

    @Override
    public String getTestAddress() {
        return "first.tester@account.example";
    }

    /**
     * This returns a known message id only for index 4 in folder 0, and the id depends on which app
     * package is running; otherwise it returns null.
     */
    private String getMessageId(int index, long folderId) {
        switch ((int) folderId) {
            case 0:
                switch (index) {
                    case 4:
                        if (isMailAppPackage()) {
                            return "13841792670000000969";
                        }
                        if (isMailPackage()) {
                            return "13841792670000000073";
                        }
                        return null;
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    public void testDownloadAttach() {
        loadRootMessages();
        AttachRequestCommand cmd = startDownload(getFirstAttach(this.messageId), this.messageId);
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
        // Expects a 379 by 203 pixel image in mail.png in the app's files directory. A missing
        // file is only logged.
        File file = new File(getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath() + "/mail.png");
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            assertEquals(203, bitmap.getHeight());
            assertEquals(379, bitmap.getWidth());
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Attachment file not found", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
    }

    public void testDownloadByKnownId() {
        loadRootMessages();
        // The fixed id reaches the command only through startDownload; the attachment itself still
        // comes from this.messageId.
        AttachRequestCommand cmd = startDownload(getFirstAttach(this.messageId), KNOWN_MESSAGE_ID);
        assertEquals(ServerRequest.Status.OK, cmd.getStatus());
    }

    public void testDownloadBadSession() {
        loadRootMessages();
        Attach attach = getFirstAttach(this.messageId);
        // The session is cleared after the attachment is loaded, so only the download meets the
        // missing session.
        getTestProfile().setActiveSession(null);
        AttachRequestCommand cmd = startDownload(attach, this.messageId);
        assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
    }

    private AttachRequestCommand startDownload(Attach attach, String messageId) {
        // In constructor order, the arguments are an empty email, the given message id as
        // storageDir, and the app's files directory as targetDir, so a successful download is also
        // copied there.
        AttachRequestCommand cmd = new AttachRequestCommand(getInstrumentation().getTargetContext(), new Handler(), getTestMailboxContext(), attach, "", messageId, getInstrumentation().getTargetContext().getFilesDir().getAbsolutePath());
        cmd.execute();
        return cmd;
    }

    private Attach getFirstAttach(String messageId) {
        // Fails the test when the message has no attachments.
        Iterator<Attach> i = loadContent(messageId).getAttachList().iterator();
        assertTrue(i.hasNext());
        return i.next();
    }
}
