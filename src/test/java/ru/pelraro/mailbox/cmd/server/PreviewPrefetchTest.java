/*
 * Instrumentation tests that prefetch a thumbnail through Attach.buildThumbnailUrl and
 * CachedDownloadCommand. They check that the downloaded bytes decode to a Bitmap when a session
 * exists and decode to nothing without one. setUp forms the preview id from a package-dependent
 * base id plus the suffix ;0;2, and this account overrides the password.
 */
package ru.pelraro.mailbox.cmd.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class PreviewPrefetchTest extends ServerCommandTestBase {
	private String previewId;

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Index 0 in folder 0 is the only pair that getPreviewId maps to an id.
		previewId = getPreviewId(0, 0L) + ";0;2";
	}

	@Override
	protected String getTestAddress() {
		return "prefetch.tester@inbox.example";
	}

	@Override
	protected String getPassword() {
		return "TEST_PASSWORD";
	}

	public void testPrefetchPreview() throws Exception {
		loadRootMessages();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String thumbnailUrl = Attach.buildThumbnailUrl(getInstrumentation()
				.getTargetContext(), previewId, 120, 74);
		CachedDownloadCommand cmd = new CachedDownloadCommand(outputStream,
				getInstrumentation().getTargetContext(), new EmptyListener(),
				getTestMailboxContext(), thumbnailUrl);
		cmd.execute();
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
				outputStream.toByteArray()));
		assertNotNull(bitmap);
		assertEquals(cmd.getStatus(), ServerRequest.Status.OK);
	}

	public void testPrefetchBadSession() throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String thumbnailUrl = Attach.buildThumbnailUrl(getInstrumentation()
				.getTargetContext(), previewId, 120, 74);
		// The session is cleared after the URL is built and before the command runs.
		getTestProfile().setActiveSession(null);
		CachedDownloadCommand cmd = new CachedDownloadCommand(outputStream,
				getInstrumentation().getTargetContext(), new EmptyListener(),
				getTestMailboxContext(), thumbnailUrl);
		cmd.execute();
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
				outputStream.toByteArray()));
		// Without a session no image bytes are expected in the stream, so decodeStream returns
		// null.
		assertNull(bitmap);
		// Logs the status before the assertion, so a failing run still shows what came back.
		Log.d("testLoadPreviewCommandWhenBadSession", "cmd.getStatus()="
				+ cmd.getStatus());
		assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
	}

	private String getPreviewId(int index, long folderId) {
		// The result depends on which app package runs the tests; any unmatched case ends at
		// return null.
		switch ((int) folderId) {
		case 0: {
			switch (index) {
			case 0:
				if (isMailAppPackage()) {
					return "13747418590000000092";
				} else if (isMailPackage()) {
					return "13747418590000000084";
				}
			}
		}
		}
		return null;
	}
}
