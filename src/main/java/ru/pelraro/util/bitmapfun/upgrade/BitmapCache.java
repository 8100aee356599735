/*
 * Holds images in three places under the request key: a memory LRU whose sizes are counted in
 * kilobytes, one PNG per key under diskCacheDir named by the key's MD5, and an expiry row reached
 * through a content uri built from the key. Mutable bitmaps that leave memory go into a set of
 * soft references, from which getReusableBitmap hands one out for decoding into. findOrCreate
 * keeps one instance in a retained fragment, so later calls get the existing cache and its first
 * params.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Images by key: drawables in memory (least recently used go first), bitmaps on disk under the
 * cache dir, and their expiry dates in {@link ImageExpiryProvider}. Bitmaps dropped from memory
 * are kept softly for decoding into again.
 */
public class BitmapCache {

    private static final String TAG = "BitmapCache";

    private final CacheParams mParams;
    private final LruCache<String, BitmapDrawable> mMemory;
    private final Set<SoftReference<Bitmap>> mReusable = new HashSet<SoftReference<Bitmap>>();

    public BitmapCache(CacheParams params) {
        mParams = params;
        mMemory = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                // Sizes are in kilobytes with a minimum of 1, matching memCacheSize: a 100x100
                // ARGB_8888 bitmap is 40000 bytes, counted as 39.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                Bitmap bitmap = oldValue.getBitmap();
                // Called on eviction, removal and replacement alike; only mutable bitmaps can be
                // decoded into, and the lock guards the set against loader threads calling
                // getReusableBitmap.
                if (bitmap != null && bitmap.isMutable()) {
                    synchronized (mReusable) {
                        mReusable.add(new SoftReference<Bitmap>(bitmap));
                    }
                }
            }
        };
    }

    /** The cache kept across re-creation of the activity that owns the fragment manager. */
    public static BitmapCache findOrCreate(FragmentManager fragmentManager, CacheParams params) {
        RetainFragment holder = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (holder == null) {
            holder = new RetainFragment();
            // commitAllowingStateLoss lets the holder be added even after the activity saved its
            // state.
            fragmentManager.beginTransaction().add(holder, TAG).commitAllowingStateLoss();
        }
        // Covers a newly added holder; an existing one keeps its cache, so params are ignored
        // after the first call.
        if (holder.cache == null) {
            holder.cache = new BitmapCache(params);
        }
        return holder.cache;
    }

    public BitmapDrawable get(Object key) {
        // Looks only in memory, using the key's toString like put does; disk is read separately
        // through getBitmap.
        return key == null ? null : mMemory.get(key.toString());
    }

    public Date getExpiryDate(String key) {
        Cursor cursor = mParams.context.getContentResolver().query(expiryUri(key), null, null, null, null);
        try {
            // The first column of the first row is read as milliseconds; no row or no cursor gives
            // null.
            return cursor != null && cursor.moveToFirst() ? new Date(cursor.getLong(0)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The bitmap kept on disk for the key, or null. */
    public Bitmap getBitmap(String key) {
        File file = diskFile(key);
        // Decodes at full size without options and does not put the result in memory.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Keeps a freshly loaded image in memory and on disk, with the expiry date it came with. */
    public void put(ImageRequest request, BitmapDrawable value, Context context) {
        put(request.getKey(), value);
        writeToDisk(request.getKey(), value.getBitmap());
        Uri uri = expiryUri(request.getKey());
        // A missing expiry date deletes the row, so no date from an earlier load of the key stays
        // behind.
        if (request.getExpiredDate() != null) {
            ContentValues values = new ContentValues();
            values.put(ImageExpiryProvider.COLUMN, request.getExpiredDate().getTime());
            context.getContentResolver().update(uri, values, null, null);
        } else {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /** Keeps in memory an image read back from disk for the login's session. */
    public void put(String key, BitmapDrawable value, String login) {
        put(key, value);
    }

    public void put(Object key, BitmapDrawable value) {
        if (key != null && value != null) {
            mMemory.put(key.toString(), value);
        }
    }

    public void remove(ImageRequest request) {
        mMemory.remove(request.getKey());
        diskFile(request.getKey()).delete();
    }

    /** A bitmap dropped from memory that can take a decode with these options, or null. */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        int sample = Math.max(1, options.inSampleSize);
        // Estimates four bytes per pixel of the sampled size: 400x300 at sample 2 needs 200*150*4
        // = 120000 bytes.
        long needed = (long) (options.outWidth / sample) * (options.outHeight / sample) * 4;
        synchronized (mReusable) {
            Iterator<SoftReference<Bitmap>> iterator = mReusable.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                // Cleared, recycled or immutable entries are pruned while scanning; the first
                // large enough one in hash-set order is taken, not the closest fit.
                if (candidate == null || candidate.isRecycled() || !candidate.isMutable()) {
                    iterator.remove();
                } else if (candidate.getAllocationByteCount() >= needed) {
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return null;
    }

    public void initCache() {
        mParams.diskCacheDir.mkdirs();
    }

    /** Disk writes go straight to their files, so there is nothing left to flush. */
    public void flushCache() {
    }

    public void closeCache() {
        // Evicting sends mutable bitmaps to the reuse set through entryRemoved; disk files are
        // left in place.
        mMemory.evictAll();
    }

    public void clearCache() {
        mMemory.evictAll();
        File[] files = mParams.diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void writeToDisk(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Creating the directory here too lets writes work after clearCache or without initCache.
        mParams.diskCacheDir.mkdirs();
        try {
            OutputStream out = new FileOutputStream(diskFile(key));
            try {
                // PNG is lossless, so the quality argument has no effect; a failed write only
                // logs, and the memory entry stays.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            android.util.Log.w(TAG, "cannot write " + key, e);
        }
    }

    private File diskFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // The digest as a positive BigInteger in base 16 drops leading zeros, so a name can be
            // shorter than 32 digits but is still one per digest.
            return new File(mParams.diskCacheDir, new BigInteger(1, digest).toString(16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Uri expiryUri(String key) {
        // appendPath encodes the key as one path segment under the expiry content uri.
        return ImageRequest.CONTENT_URI.buildUpon().appendPath(key).build();
    }

    public static class CacheParams {
        final Context context;
        final File diskCacheDir;
        /**
         * Kilobytes, as sizeOf counts them: 5 * 1024 is 5 MB.
         */
        int memCacheSize = 5 * 1024;

        public CacheParams(Context context, String uniqueName) {
            // Keeping the application context means the cache holds no activity.
            this.context = context.getApplicationContext();
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** Memory cache size as a share of the heap the app may use. */
        public void setMemCacheSizePercent(float percent) {
            // With a 64 MB heap limit, 0.25 gives 0.25 * 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        BitmapCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained fragment, and the cache field on it, survive activity re-creation.
            setRetainInstance(true);
        }
    }
}
