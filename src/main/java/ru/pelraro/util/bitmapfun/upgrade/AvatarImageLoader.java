/*
 * Loads avatar and other small images by building an ImageRequest for a URL, path or key, pairing
 * it with an ImageProcessor that writes the image bytes or an encoded thumbnail into an
 * OutputStream, and passing both to the inherited loadImage. Each ImageProcessor is called with
 * the request string, a Context and the requested size. Its process returns true only when usable
 * data was written. Content URIs are copied byte by byte through the ContentResolver. Server and
 * avatar URLs are fetched with a CachedDownloadCommand run through an AuthorizedServerRequest.
 * Local media paths are resolved to MediaStore thumbnails or decoded from the file. Only the
 * avatar processor reports an expiry date, and only after a successful download.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.components.phonegallerrybrowser.thumbnail.ThumbnailLoader;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.cmd.server.CachedDownloadCommand;

public class AvatarImageLoader extends BaseImageLoader {
    public AvatarImageLoader(Context context) {
        super(context);
    }

    /**
     * Loads an image addressed by a content URI string; the processor defined here ignores width
     * and height and passes the raw bytes on unchanged.
     */
    public void loadImageFromContentUri(String url, BitmapLoadTask bitmapLoadTask, int width
            , int height, Context applicationContext) {
        final ImageProcessor source = new ImageProcessor() {
            @Override
            public boolean process(String data, OutputStream out, Context context, int width, int height) {
                boolean result = false;
                try {
                    Log.d("loadImageByContentUri", "loadImageByContentUri start");
                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(data));
                    try {
                        int b = -1;
                        // Copies one byte per read() call until read() returns -1 at end of
                        // stream, so the output is an exact copy of the source.
                        while ((b = inputStream.read()) != -1) {
                            out.write(b);
                        }

                        Log.d("loadImageByContentUri", "loadImageByContentUri true");
                    } catch (Throwable e) {
                        // Close both streams before passing the error on
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException closeException) {
                            closeException.printStackTrace();
                            Log.d("loadImageByContentUri", "loadImageByContentUri false");
                            // Returns false when closing fails during error handling, so the
                            // original copy error is not rethrown in that case.
                            return result;
                        }
                        // Because e is effectively final, this rethrow only throws what the try
                        // block can throw; an IOException is caught by the outer handler below and
                        // gives false, while unchecked errors leave process.
                        throw e;
                    }
                    // Both streams are closed after a complete copy, and result becomes true only
                    // if these closes also succeed, so a failed flush on close still gives false.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        result = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("loadImageByContentUri", "loadImageByContentUri false");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.d("loadImageByContentUri", "loadImageByContentUri false");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("loadImageByContentUri", "loadImageByContentUri false");
                }
                return result;
            }

            @Override
            public Date getExpiryDate() {
                // Content-URI images carry no expiry date, so this always returns null.
                return null;
            }
        };
        ImageRequest request = new ImageRequest(url);
        loadImage(request, bitmapLoadTask, width, height, source, applicationContext);
    }

    /**
     * Loads an image from a server URL; the processor downloads through the mailbox context of the
     * MailApplication.
     */
    public void loadImageFromServer(String url, BitmapLoadTask bitmapLoadTask, int width
            , int height, Context applicationContext) {
        final ImageProcessor source = new ImageProcessor() {
            private Date expiryDate = null;

            @Override
            public boolean process(String data, OutputStream out, Context context, int width, int height) {
                final MailApplication application = (MailApplication) context.getApplicationContext();
                // The command is given the caller's OutputStream, so downloaded bytes go straight
                // into it; the request string is passed as the download target.
                final CachedDownloadCommand command = new CachedDownloadCommand(
                        out
                        , context
                        , null
                        , application.getMailboxContext()
                        , data
                );
                AuthorizedServerRequest.createRequest(
                        context
                        , null
                        , application.getMailboxContext()
                        , command
                ).execute();

                // Success is judged only by the command's status after execute() returns; any
                // other status gives false.
                return command.getStatus() == ServerRequest.Status.OK;
            }

            @Override
            public Date getExpiryDate() {
                return null;
            }
        };
        ImageRequest request = new ImageRequest(url);
        loadImage(request, bitmapLoadTask, width, height, source, applicationContext);
    }

    /**
     * Loads a local media file path through MediaStoreSource, which writes a JPEG thumbnail or a
     * decoded, downsampled bitmap into the output.
     */
    public void loadImageFromLocalMedia(String data, BitmapLoadTask bitmapLoadTask, int width
            , int height, Context applicationContext) {
        final MediaStoreSource mediaStoreSource = new MediaStoreSource();
        final ImageRequest imageRequest = new ImageRequest(data);
        loadImage(imageRequest, bitmapLoadTask, width, height, mediaStoreSource, applicationContext);
    }

    /**
     * Loads by any object's toString() using a square avatarSize box; a null data object shows the
     * loading bitmap at once and starts no work.
     */
    public void loadImage(Object data, ImageView imageView, int avatarSize, Context context) {
        if (data == null) {
            imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
            return;
        }

        // The placeholder set here is the image the view shows while the background load runs.
        BitmapLoadTask loadTask = new BitmapLoadTask(imageView);
        loadTask.setPlaceholder(loadingBitmap);
        ImageRequest imageRequest = new ImageRequest(data.toString());
        // This overload passes no ImageProcessor, so the processBitmap of the concrete subclass
        // handles the request alone.
        loadImage(imageRequest, loadTask, avatarSize, avatarSize, context);
    }

    /**
     * Builds an avatar URL from an address and user name and loads it square at imageSize; with a
     * null context it returns without touching the view.
     */
    public void loadAvatar(final ImageView imageView, String address, String userName
            , int imageSize, Context context) {
        if (context == null) {
            return;
        }
        // A null URL means no avatar can be requested, so the loading bitmap is shown as a final
        // image.
        String url = AvatarUrlCreator.createAvatarUrl(context, address, userName, imageSize);
        if (url == null) {
            imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
            return;
        }
        final MailApplication application = (MailApplication) context.getApplicationContext();

        // The login stays null when no mailbox context or profile is available; it is stored in
        // the request along with address, name and size.
        String login = null;
        if (application.getMailboxContext() != null && application.getMailboxContext().getProfile() != null) {
            login = application.getMailboxContext().getProfile().getLogin();
        }
        ImageRequest request = new ImageRequest(url, address, userName, imageSize, login);
        BitmapLoadTask loadTask = new BitmapLoadTask(imageView);
        loadTask.setPlaceholder(loadingBitmap);
        // Unlike the server processor, this one records the download's expiration so that cached
        // avatars can be checked against it later.
        loadImage(request, loadTask, imageSize, imageSize, new ImageProcessor() {
            private Date expiryDate = null;

            @Override
            public boolean process(String data, OutputStream out, Context context, int width, int height) {
                final MailApplication application = (MailApplication) context.getApplicationContext();
                final CachedDownloadCommand command = new CachedDownloadCommand(
                        out
                        , context
                        , null
                        , application.getMailboxContext()
                        , data
                );
                AuthorizedServerRequest.createRequest(
                        context
                        , null
                        , application.getMailboxContext()
                        , command
                ).execute();

                // The expiry date is taken only from a successful download; on failure it keeps
                // its previous value.
                final boolean result = command.getStatus() == ServerRequest.Status.OK;
                if (result) {
                    expiryDate = command.getExpiration();
                }
                return result;
            }

            @Override
            public Date getExpiryDate() {
                // Calling this before a successful process leaves expiryDate null and raises
                // IllegalStateException.
                if (expiryDate == null) {
                    throw new IllegalStateException("run getExpiredDate() if load status == ok");
                }
                return expiryDate;
            }
        }, context);
    }

    /**
     * Turns a local file path into image data in three steps: a MediaStore image thumbnail, then a
     * MediaStore video mini thumbnail, then a downsampled decode of the file itself.
     */
    private static class MediaStoreSource implements ImageProcessor {
        /**
         * Finds the MediaStore image row whose DATA column equals the path and returns its _ID, or
         * null when no row matches or the query returns no cursor.
         */
        private Long queryImageId(ContentResolver cr, String filePath) {
            final String selectionClause = MediaStore.Images.Media.DATA + "=?";
            final String[] selectionArgs = new String[]{filePath};
            final String[] selectedColumns = new String[]{MediaStore.Images.Media._ID};
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    , selectedColumns
                    , selectionClause
                    , selectionArgs
                    , null
            );
            Long id = null;
            // Only the first matching row is read; the id is read as an int and widened to Long.
            if (cursor != null && cursor.moveToFirst()) {
                final int idCoumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int value = cursor.getInt(idCoumnIndex);
                id = Long.valueOf(value);
            }
            if (cursor != null) {
                cursor.close();
            }
            return id;
        }

        /**
         * Does the same lookup as queryImageId, but against the video table, so video files get a
         * frame thumbnail.
         */
        private Long queryVideoId(ContentResolver cr, String filePath) {
            final String selectionClause = MediaStore.Video.Media.DATA + "=?";
            final String[] selectionArgs = new String[]{filePath};
            final String[] selectedColumns = new String[]{MediaStore.Video.Media._ID};
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    , selectedColumns
                    , selectionClause
                    , selectionArgs
                    , null
            );
            Long id = null;
            if (cursor != null && cursor.moveToFirst()) {
                final int idCoumnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int value = cursor.getInt(idCoumnIndex);
                id = Long.valueOf(value);
            }
            if (cursor != null) {
                cursor.close();
            }
            return id;
        }

        @Override
        public boolean process(String data, OutputStream out, Context context, int width, int height) {
            final ContentResolver cr = context.getContentResolver();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap bitmap;
            // The image table is tried first; the video table is queried only when no image row
            // matches the path.
            final Long id = queryImageId(cr, data);

            if (id != null) {
                bitmap = ThumbnailLoader.loadThumbnail(context.getContentResolver(),
                        id.longValue(), options);
            } else {
                final Long videoId = queryVideoId(cr, data);
                if(videoId != null){
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                            videoId.longValue(), MediaStore.Video.Thumbnails.MINI_KIND, options);
                }else {
                    // When the path is in neither table, the file is decoded directly, sampled
                    // down toward the requested width and height, with no reuse cache.
                    bitmap = ImageResizer.decodeSampledBitmapFromFile(data, width, height, null);
                }
            }
            boolean result = false;
            if (bitmap != null) {
                // Any bitmap found is written as JPEG at quality 100; a null bitmap from every
                // step leaves out untouched and returns false.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                result = true;
            }
            return result;
        }

        @Override
        public Date getExpiryDate() {
            return null;
        }
    }

}
