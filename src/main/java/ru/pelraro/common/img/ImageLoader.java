package ru.pelraro.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.Log;
import ru.pelraro.common.img.ImageDownloadInterface.ResourceType;

/**
 * Loads images by URL into a memory cache shared by the whole app. A cached image is returned at
 * once; otherwise it is downloaded in the background and handed to the callback on the main
 * thread.
 */
@Log.LogConfig(level = Log.Level.I, tag = "ImageLoader")
public class ImageLoader {

    private static final Log LOG = Log.getLog(ImageLoader.class);

    private static ImageLoader instance;

    public interface LoadCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    private final LruCache<String, Bitmap> cache;
    /**
     * At most two downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Callbacks are posted to the main thread, so they may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        // an eighth of the heap, in kilobytes
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The unit matches the limit, kilobytes. A 200x100 ARGB_8888 bitmap is 800 bytes
                // per row, 80000 in all, so it counts as 78. Integer division counts a bitmap
                // under 1 KB as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * The context is not used; one loader and one cache serve the whole app.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns the cached image, or null after starting its download; the callback gets the image
     * only if the download succeeds.
     */
    public Bitmap loadImage(final String url, final ResourceType resourceType, final LoadCallback callback) {
        // Requests for a URL made before it is cached each start their own download.
        Bitmap cached = cache.get(url);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed or undecodable download (decodeStream gives null) caches nothing and
                // calls no callback, so a later request tries again.
                if (bitmap != null) {
                    cache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoaded(bitmap);
                        }
                    });
                }
            }
        });
        return null;
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LOG.i("image not loaded: " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
