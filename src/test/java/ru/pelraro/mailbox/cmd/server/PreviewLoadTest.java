/*
 * Instrumentation tests that download an attachment thumbnail with CachedDownloadCommand into an
 * in-memory stream and decode it as a Bitmap. setUp builds two preview URLs on the preview host
 * taken from a string resource. One uses an id chosen by the installed package, and the other a
 * fixed id that the server is expected to reject. The tests cover a good download, a failing id
 * and a missing session.
 */
package ru.pelraro.mailbox.cmd.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.my.mail.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class PreviewLoadTest extends ServerCommandTestBase {
	/**
	 * Recreated for each test in setUp; the command writes into it and closes it.
	 */
	ByteArrayOutputStream output;
	private String previewUrl;
	private String fixedPreviewUrl;

	@Override
	public void setUp() throws Exception {
		super.setUp();
		output = new ByteArrayOutputStream();
		// Index 5 in folder 0 is the only pair getPreviewId maps to an id.
		String previewId = getPreviewId(5, 0L);
		previewUrl = "http://"
				+ getInstrumentation().getTargetContext().getString(
						R.string.attach_preview_default_host)
				+ "/cgi-bin/readmsg/thumbnail.jpg?id=" + previewId
				+ ";0;1&mode=attachment&channel=&preview=1&full=1&&px=100&exif=1";
		fixedPreviewUrl = "http://"
				+ getInstrumentation().getTargetContext().getString(
						R.string.attach_preview_default_host)
				+ "/cgi-bin/readmsg/thumbnail.jpg?id=13832280000000128;0;1&mode=attachment&channel=&preview=1&full=1&&px=100&exif=1";
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		output = null;
	}

	@Override
	public String getTestAddress() {
		return "preview.tester@inbox.example";
	}

	public void testLoadPreview() {
		loadRootMessages();
		CachedDownloadCommand cmd = executeLoad(previewUrl);

		assertEquals(ServerRequest.Status.OK, cmd.getStatus());
		assertNotNull(output);
		Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(output
				.toByteArray()));
		assertTrue(bmp.getWidth() > 0);
		assertTrue(bmp.getHeight() > 0);
		// Exact dimensions expected for the stored test image.
		assertEquals(379, bmp.getWidth());
		assertEquals(203, bmp.getHeight());
	}

	public void testLoadPreviewError() {
		loadRootMessages();
		CachedDownloadCommand cmd = executeLoad(fixedPreviewUrl);
		// The fixed id is expected to make the download fail, giving ERROR rather than OK.
		assertEquals(ServerRequest.Status.ERROR, cmd.getStatus());

	}

	public void testLoadPreviewBadSession() {
		// Clearing the active session is expected to make the command report BAD_SESSION.
		getTestProfile().setActiveSession(null);
		CachedDownloadCommand cmd = executeLoad(previewUrl);
		assertEquals(ServerRequest.Status.BAD_SESSION, cmd.getStatus());
	}

	private CachedDownloadCommand executeLoad(String url) {
		CachedDownloadCommand cmd = new CachedDownloadCommand(output,
				getInstrumentation().getTargetContext(), new EmptyListener(),
				getTestMailboxContext(), url);
		cmd.execute();
		return cmd;
	}

	private String getPreviewId(int index, long folderId) {
		// The nested switch picks an id that depends on which app package runs the tests; any
		// unmatched case ends at return null.
		switch ((int) folderId) {
		case 0: {
			switch (index) {
			case 5:
				if (isMailAppPackage()) {
					return "13832283650000000128";
				} else if (isMailPackage()) {
					return "13832283650000000005";
				}
			}
		}
		}
		return null;
	}
}
