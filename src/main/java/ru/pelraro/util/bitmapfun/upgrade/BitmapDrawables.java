/*
 * Binds images to ImageViews by running one background BitmapState task per request key and
 * caching the results in a BitmapCache. loadImage first serves an unexpired hit from the cache
 * synchronously. Otherwise it installs a ProvidedBitmapDrawable, which holds a weak reference to
 * the task, and either joins a running task for the same key or starts a new one on the thread
 * pool. The task waits while work is paused, checks the cache and expiry, calls the subclass's
 * processBitmap when needed, stores the result, and then delivers it to every callback whose view
 * still shows that task. taskCache, pauseWorkLock and imageCache are the state shared by the UI
 * side and the workers. CommandTask runs cache open, flush, close and clear off the calling
 * thread.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BitmapDrawables {

    private static final String TAG = "ImageWorker";

    /**
     * Integer codes passed to CommandTask to choose the cache operation; open is sent by each
     * initImageCache.
     */
    private static final int COMMAND_FLUSH = 0;
    private static final int COMMAND_OPEN = 1;
    private static final int COMMAND_CLOSE = 2;
    private static final int COMMAND_CLEAR = 3;
    /**
     * When true, workers skip loading, though they still wait out a pause first.
     */
    private boolean exitTasksEarly = false;
    /**
     * Volatile so worker threads see a cache set or cleared elsewhere; each user copies it to a
     * local first, so a concurrent clear cannot null it mid-method.
     */
    private volatile BitmapCache imageCache;
    /**
     * Guarded by pauseWorkLock; while true, workers block in loadDrawable until
     * setPauseWork(false) or their own cancellation.
     */
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    protected Resources resources;
    protected Bitmap loadingBitmap;
    /**
     * Maps a request key to its running task so that several views asking for the same key share
     * one load; it is not synchronized.
     */
    private final HashMap<String, BitmapState> taskCache;
    private BitmapCache.CacheParams cacheParams;

    protected BitmapDrawables(Context context) {
        resources = context.getResources();
        taskCache = new HashMap<String, BitmapState>();
    }

    public void loadImage(ImageRequest data, BitmapLoadTask bitmapLoadTask, int width, int height,
                          Context applicationContext) {
        loadImage(data, bitmapLoadTask, width, height, null, applicationContext);
    }

    /**
     * Example of the cache check: a hit whose expiry date is tomorrow is shown at once, while a
     * hit that expired yesterday falls through and is reloaded in the background.
     */
    public void loadImage(ImageRequest data, BitmapLoadTask bitmapLoadTask, int width, int height,
                          ImageProcessor source, Context applicationContext) {
        if (data == null) {
            return;
        }
        BitmapDrawable value = null;
        // The cache reference is read once, so a clear that nulls imageCache during this call has
        // no effect on it.
        final BitmapCache cache = imageCache;
        if (cache != null) {
            value = cache.get(data.getKey());
            if (value != null) {
                Date expiredDate = cache.getExpiryDate(data.getKey());
                if (expiredDate != null) {
                    final Date now = new Date();
                    if (now.before(expiredDate)) {
                        bitmapLoadTask.setDrawable(value);
                        return;
                    }
                } else {
                    // A cached value with no expiry date is treated as always fresh.
                    bitmapLoadTask.setDrawable(value);
                    return;
                }
            }
        }

        // A false result means this view is already waiting on a task for the same key, so nothing
        // new is started.
        if (cancelPotentialWork(data, bitmapLoadTask.getImageView())) {
            final BitmapState task = taskCache.get(data.getKey());
            // When no task is running for this key, a new one is made, bound to the view through
            // its drawable, recorded, and started on the thread pool.
            if (task == null) {
                final BitmapState newTask = new BitmapState(data, bitmapLoadTask
                        , applicationContext, source, width, height);
                setupAsyncDrawable(bitmapLoadTask, newTask);
                taskCache.put(data.getKey(), newTask);
                Log.d("AvatarBug", "mAsyncTaskCache.put size= " + taskCache.size());
                // Start the task on the shared executor
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            } else {
                // When a task for this key is already running, the view is bound to it and added
                // as a callback instead of starting a duplicate load.
                setupAsyncDrawable(bitmapLoadTask, task);
                task.addCallback(bitmapLoadTask);
            }
        }
    }

    /**
     * The view's drawable holds the task, which lets cancelPotentialWork and pruneCallbacks later
     * find the task from the view; without a placeholder an empty drawable is used.
     */
    private void setupAsyncDrawable(BitmapLoadTask bitmapLoadTask, BitmapState task) {
        final Bitmap placeholder = bitmapLoadTask.getPlaceholder();
        final ProvidedBitmapDrawable asyncDrawable = (placeholder == null) ? new ProvidedBitmapDrawable(task) :
                new ProvidedBitmapDrawable(resources, placeholder, task);
        bitmapLoadTask.getImageView().setImageDrawable(asyncDrawable);
    }

    /**
     * Public entry without a processor; it forwards a null source to the subclass.
     */
    public Bitmap processBitmap(ImageRequest data, int width, int height, Context applicationContext) {
        return processBitmap(data, width, height, applicationContext, null);
    }

    protected abstract Bitmap processBitmap(ImageRequest data, int width, int height, Context applicationContext, ImageProcessor source);

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     */
    public void setLoadingBitmap(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     */
    public void setLoadingResource(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * The cache is found or created through the fragment manager and then opened asynchronously,
     * so the first loads may run before the open has finished.
     */
    public void initImageCache(FragmentManager fragmentManager, BitmapCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        imageCache = BitmapCache.findOrCreate(fragmentManager, this.cacheParams);
        new CommandTask().execute(COMMAND_OPEN);
    }

    public void initImageCache(FragmentActivity fragmentActivity, String uniqueName) {
        cacheParams = new BitmapCache.CacheParams(fragmentActivity, uniqueName);
        imageCache = BitmapCache.findOrCreate(fragmentActivity.getSupportFragmentManager(), cacheParams);
        new CommandTask().execute(COMMAND_OPEN);
    }

    public void initImageCache(BitmapCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        // This variant builds a new cache directly instead of looking one up through a fragment
        // manager.
        imageCache = new BitmapCache(this.cacheParams);
        new CommandTask().execute(COMMAND_OPEN);
    }

    /**
     * Also clears the pause, so that blocked workers wake up and see the new flag instead of
     * waiting forever.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    public BitmapCache getImageCache() {
        return imageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapState bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true when a new load should start for this view. Example: the view is bound to a
     * task for key A and now asks for B; the view is removed from A's callbacks, and if no
     * callbacks remain, A is cancelled and dropped from taskCache.
     */
    public boolean cancelPotentialWork(ImageRequest data, ImageView imageView) {
        final BitmapState task = getBitmapWorkerTask(imageView);

        if (task != null) {
            final ImageRequest bitmapData = task.data;
            // Equal keys mean the view is already getting this image, so the running task is kept.
            if (!bitmapData.getKey().equals(data.getKey())) {
                task.removeCallback(imageView);
                if (!task.hasCallbacks()) {
                    Log.d("AvatarBug", "task.hasCallbacks() = false, data = " + task.data);
                    task.cancel(true);
                    taskCache.remove(task.data.getKey());
                }
            } else {
                // The same work is already in progress, bail out.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static BitmapState getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapStateProvider) {
                final BitmapStateProvider downloadedDrawable = (BitmapStateProvider) drawable;
                return downloadedDrawable.getBitmapState();
            }
        }
        return null;
    }

    /**
     * Before Honeycomb the bitmap is wrapped in a BitmapSource, which counts cache and display
     * holds; later versions use a plain BitmapDrawable.
     */
    private BitmapDrawable createDrawable(Bitmap bitmap) {
        BitmapDrawable value;
        if (Platform.isHoneycombOrLater()) {
            value = new BitmapDrawable(resources, bitmap);
        } else {
            value = new BitmapSource(resources, bitmap);
        }
        return value;
    }

    /**
     * Pause any ongoing background work.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed, or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        // Unpausing calls notifyAll so that every worker waiting in loadDrawable rechecks its loop
        // condition.
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    protected void initCache() {
        if (imageCache != null) {
            imageCache.initCache();
        }
    }

    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flushCache();
        }
    }

    protected void closeCache() {
        if (imageCache != null) {
            imageCache.closeCache();
        }
    }

    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
            // After a clear, imageCache stays null, so loadImage skips the cache lookup and
            // workers neither read from nor store into a cache until initImageCache is called
            // again.
            imageCache = null;
        }
    }

    /**
     * Each of these async helpers queues a CommandTask; the matching protected method runs on the
     * task's background thread.
     */
    public void flushCacheAsync() {
        new CommandTask().execute(COMMAND_FLUSH);
    }

    public void closeCacheAsync() {
        new CommandTask().execute(COMMAND_CLOSE);
    }

    public void clearCacheAsync() {
        new CommandTask().execute(COMMAND_CLEAR);
    }

    /**
     * A wrapper{@link BitmapDrawable} that retains a
     * {@link BitmapState} reference in order to be able to cancel the
     * background work if the ImageView is cleared.
     */
    public static class ProvidedBitmapDrawable extends BitmapDrawable implements BitmapStateProvider {
        /**
         * A weak reference, so the drawable held by the view does not keep a finished or cancelled
         * task reachable.
         */
        private final WeakReference<BitmapState> taskReference;

        public ProvidedBitmapDrawable(Resources res, Bitmap bitmap, BitmapState task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapState>(task);
        }

        public ProvidedBitmapDrawable(BitmapState task) {
            super();
            taskReference = new WeakReference<BitmapState>(task);
        }

        @Override
        public BitmapState getBitmapState() {
            return taskReference.get();
        }
    }

    /**
     * Background processing.
     */
    public class BitmapState extends AsyncTask {
        private ImageRequest data;
        private final ImageProcessor source;
        /**
         * A concurrent queue, because the UI side adds and removes callbacks while the worker
         * prunes them in loadDrawable.
         */
        private final ConcurrentLinkedQueue<BitmapLoadTask> callbacks = new ConcurrentLinkedQueue<BitmapLoadTask>();
        private int requestWidth;
        private int requestHeight;
        private Context context;

        // Runs on the worker thread
        @Override
        protected Object doInBackground(Object[] params) {
            return loadDrawable(params);
        }

        // Called with the result once the work is done
        @Override
        protected void onPostExecute(Object value) {
            deliverDrawable((BitmapDrawable) value);
        }

        // Called when the task has been cancelled
        @Override
        protected void onCancelled(Object value) {
            onCancelledDrawable((BitmapDrawable) value);
        }

        /**
         * The first requester becomes the first callback before the task is started.
         */
        public BitmapState(ImageRequest data, BitmapLoadTask bitmapLoadTask
                , Context applicationContext, ImageProcessor source, int reqWidth, int reqHeight) {
            addCallback(bitmapLoadTask);
            this.data = data;
            context = applicationContext;
            this.source = source;
            requestWidth = reqWidth;
            requestHeight = reqHeight;
            Log.d("AvatarBug", "BitmapWorkerTask created for data = " + this.data);
        }

        public void addCallback(BitmapLoadTask bitmapLoadTask) {
            callbacks.add(bitmapLoadTask);
        }

        /**
         * Removes every callback for this view, including duplicates, by identity.
         */
        public void removeCallback(ImageView imageView) {
            final Iterator<BitmapLoadTask> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                BitmapLoadTask task = iterator.next();
                if (task.getImageView() == imageView) {
                    iterator.remove();
                    Log.d("AvatarBug", "callback deleted  data = " + data);
                }
            }
        }

        public boolean hasCallbacks() {
            return callbacks.size() != 0;
        }

        /**
         * Background processing.
         */
        protected BitmapDrawable loadDrawable(Object... params) {
            BitmapDrawable value = null;

            // Spurious wakeups and interrupts simply loop back to the check, and cancellation
            // breaks the wait.
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The isCancelled() check, pruneCallbacks and exitTasksEarly are tested again before each costly
            // step, so work stops once no view still waits for this task.
            final BitmapCache cache = imageCache;
            if (!isCancelled() && pruneCallbacks() && !exitTasksEarly) {
                // On a hit, the stored expiry is copied into the request so isExpired can be
                // evaluated on the branches below.
                Bitmap bitmap = cache != null ? cache.getBitmap(data.getKey()) : null;
                if (bitmap != null) {
                    Date expiredDate = getExpiredDate(context, data.getKey());
                    if (expiredDate != null) {
                        data.setExpiredDate(expiredDate);
                    }
                }
                // Cache miss: the subclass processes the request, and a non-null result is stored
                // with the request and context.
                if (bitmap == null) {
                    if (!isCancelled() && pruneCallbacks() && !exitTasksEarly) {
                        bitmap = processBitmap(data, requestWidth, requestHeight, context, source);
                    }
                    if (bitmap != null) {
                        value = createDrawable(bitmap);
                        addBitmapToCache(value);
                    }
                } else if (bitmap != null && data.isExpirable() && data.isExpired()) {
                    if (isCancelled() || !pruneCallbacks() || exitTasksEarly) {
                        return value;
                    }
                    final Bitmap newBitmap = processBitmap(data, requestWidth, requestHeight, context, source);
                    if (newBitmap == null) {
                        value = createDrawable(bitmap);
                        cacheDrawable(value);
                    } else {
                        value = createDrawable(newBitmap);
                        addToCacheAndDisplay(value);
                    }
                } else if (bitmap != null) {
                    value = createDrawable(bitmap);
                    cacheDrawable(value);
                }
                Log.d("AvatarBug", "return drawable = " + value);
            } else {
                Log.d("AvatarBug", "mImageCache.getBitmapFromDiskCache isCancelled()= " + isCancelled()
                        + ", mExitTasksEarly = " + exitTasksEarly + ", bitmap = " + null +
                        ", steelNeedDownloadImage = " + pruneCallbacks());
            }
            return value;
        }

        private void addBitmapToCache(BitmapDrawable value) {
            final BitmapCache cache = imageCache;
            if (cache != null) {
                cache.put(data, value, context);
            }
        }

        private void addToCacheAndDisplay(BitmapDrawable value) {
            final BitmapCache cache = imageCache;
            if (cache != null) {
                cache.remove(data);
                cache.put(data, value, context);
            }
        }

        private void cacheDrawable(BitmapDrawable value) {
            final BitmapCache cache = imageCache;
            if (cache != null) {
                cache.put(data.getKey(), value, data.getLogin());
            }
        }

        private BitmapDrawable createDrawable(Bitmap bitmap) {
            BitmapDrawable value;
            if (Platform.isHoneycombOrLater()) {
                value = new BitmapDrawable(resources, bitmap);
            } else {
                value = new BitmapSource(resources, bitmap);
            }
            return value;
        }

        /**
         * Reads the stored expiry for a key from the ImageRequest content provider as epoch
         * milliseconds; it returns null when there is no row, and the cursor is closed on every
         * path.
         */
        private Date getExpiredDate(Context context, String key) {
            Date result = null;
            Cursor cursor = null;
            final Uri uri = ImageRequest.CONTENT_URI.buildUpon()
                    .appendPath(key).build();
            try {
                cursor = context.getContentResolver().query(uri
                        , new String[]{"expired_date"}
                        , null, null, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    result = new Date(cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        protected void deliverDrawable(BitmapDrawable value) {
            Log.d("AvatarBug", "onPostExecute = " + data);
            // The key is removed only if the map still points at this task, so a newer task
            // registered under the same key is not dropped.
            if (taskCache.get(data.getKey()) == this) {
                taskCache.remove(data.getKey());
            }

            // Delivery goes only to callbacks that survive pruning, so views rebound to other
            // requests meanwhile never receive this image.
            if (value != null && pruneCallbacks()) {
                Log.d("AvatarBug", "onPostExecute callbackList.size = " + callbacks.size() + ", data = " + data);
                for (BitmapLoadTask task : callbacks) {
                    task.setDrawable(value);
                }
            } else {
                Log.d("AvatarBug", "onPostExecute isCancelled()= " + isCancelled()
                        + ", mExitTasksEarly = " + exitTasksEarly + ", value = " + value +
                        ", steelNeedDownloadImage = " + pruneCallbacks());
            }
        }

        /**
         * Removes this task from taskCache when it still owns the key, and wakes any thread
         * waiting on pauseWorkLock.
         */
        protected void onCancelledDrawable(BitmapDrawable value) {
            super.onCancelled(value);
            if (taskCache.get(data.getKey()) == this) {
                taskCache.remove(data.getKey());
            }
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Removes all BitmapLoadTasks from callbacks that are no longer related the given bitmap request
         *
         * @return true if there are any remaining callbacks, false if all callbacks have been removed
         */
        private boolean pruneCallbacks() {
            final Iterator<BitmapLoadTask> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                final BitmapLoadTask task = iterator.next();
                final ImageView imageView = task.getImageView();
                final BitmapState bitmapWorkerTask = getBitmapWorkerTask(imageView);

                // A callback is dropped when its view is gone or the view's drawable now belongs
                // to another task, which happens when a recycled view was given a new request.
                if (imageView == null || bitmapWorkerTask != this) {
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, data=" + data);
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, imageView=" + imageView);
                    Log.d("AvatarBug", "steelNeedDownloadImage callback removed, bitmapWorkerTask=" + bitmapWorkerTask);
                    iterator.remove();
                }
            }
            if (hasCallbacks() == false) {
                Log.d("AvatarBug", "hasCallbacks = false, data=" + data);
            }
            return hasCallbacks();
        }
    }

    /**
     * Runs cache maintenance in the background; the operation code is the first parameter, and an
     * unknown code does nothing.
     */
    protected class CommandTask extends AsyncTask {
        // Runs on the worker thread
        @Override
        protected Object doInBackground(Object[] params) {
            return runCommand(params);
        }

        protected Void runCommand(Object... params) {
            switch ((Integer) params[0]) {
                case COMMAND_FLUSH:
                    flushCache();
                    break;
                case COMMAND_OPEN:
                    initCache();
                    break;
                case COMMAND_CLOSE:
                    closeCache();
                    break;
                case COMMAND_CLEAR:
                    clearCache();
                    break;
            }
            return null;
        }
    }
}
