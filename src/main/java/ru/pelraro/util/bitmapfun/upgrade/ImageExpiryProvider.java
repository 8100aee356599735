/*
 * Stores one expiry time per image key in private shared preferences, keyed by the last path
 * segment of the URI. query returns a one-column cursor with zero or one row. insert and update
 * both overwrite the stored long, and delete removes it.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Keeps the expiry date of each cached image, so a bitmap read back from the disk cache can be
 * fetched again once stale: {@link ImageRequest#CONTENT_URI}/key, column expired_date.
 */
public class ImageExpiryProvider extends ContentProvider {

    static final String AUTHORITY = "com.my.mail.images";
    static final String COLUMN = "expired_date";

    private SharedPreferences mDates;

    @Override
    public boolean onCreate() {
        mDates = getContext().getSharedPreferences("image_expiry", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN});
        String key = uri.getLastPathSegment();
        // A key that was never stored yields an empty cursor rather than a row holding 0, so a
        // caller can tell an unknown key from an expiry of zero.
        if (mDates.contains(key)) {
            cursor.addRow(new Object[]{mDates.getLong(key, 0)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // apply() writes in the background, and the count 1 is returned whether or not the key
        // existed before.
        mDates.edit().putLong(uri.getLastPathSegment(), values.getAsLong(COLUMN)).apply();
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mDates.edit().remove(uri.getLastPathSegment()).apply();
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
