/*
 * Turns a request into a bitmap for ImageResizer: the processor (the one given, or a new
 * ServerSource) streams the image into a temp file in the cache dir, the expiry it reports is
 * stored on the request, and the file is decoded scaled toward width and height. A failed load or
 * an IOException gives null, and the temp file is deleted in the finally block once it was
 * created.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.CachedDownloadCommand;

/**
 * Loads images through an {@link ImageProcessor}: the processor writes the image to a file, which
 * is then decoded scaled toward the requested size. Without a processor the image is downloaded
 * from its url with the current account's session.
 */
public class BaseImageLoader extends ImageResizer {

    public BaseImageLoader(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(ImageRequest data, int width, int height, Context context, ImageProcessor source) {
        // A fresh ServerSource per call means no expiry date carries over from an earlier load.
        ImageProcessor processor = source != null ? source : new ServerSource();
        File file = null;
        try {
            file = File.createTempFile("image", null, context.getCacheDir());
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            boolean loaded;
            try {
                loaded = processor.process(data.getKey(), out, context, width, height);
            } finally {
                // The stream is closed before decoding so the buffered bytes are in the file when
                // it is read.
                out.close();
            }
            if (!loaded) {
                return null;
            }
            // The expiry is taken only after a successful load, so a failed one leaves the
            // request's date as it was.
            data.setExpiredDate(processor.getExpiryDate());
            return decodeSampledBitmapFromFile(file.getPath(), width, height, getImageCache());
        } catch (IOException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static class ServerSource implements ImageProcessor {
        private Date mExpiryDate;

        @Override
        public boolean process(String data, OutputStream out, Context context, int width, int height) {
            // The application context has to be a MailApplication; its mailbox context supplies
            // the session for the download.
            MailApplication application = (MailApplication) context.getApplicationContext();
            CachedDownloadCommand command = new CachedDownloadCommand(out, context, null,
                    application.getMailboxContext(), data);
            AuthorizedServerRequest.createRequest(context, null, application.getMailboxContext(), command).execute();
            mExpiryDate = command.getExpiration();
            // Only status OK counts as loaded; any other status makes processBitmap return null
            // without decoding.
            return command.getStatus() == ServerRequest.Status.OK;
        }

        @Override
        public Date getExpiryDate() {
            return mExpiryDate;
        }
    }
}
