/*
 * Exposes the ORMLite helper's SQLite database through Android's ContentProvider calls. onCreate
 * obtains the helper from the subclass, and each call then maps the URI to a table and runs the
 * matching SQLiteDatabase method. Every write notifies the request URI, which reloads cursors
 * registered in query. getDataBaseHelper lets code in the same process reach the helper directly.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Content provider over an ORMLite database. The first path segment of a URI names the table;
 * selection, projection and sort order go to SQLite as they are.
 */
public abstract class OrmContentProvider extends ContentProvider {

    private OrmLiteSqliteOpenHelper mHelper;

    protected abstract OrmLiteSqliteOpenHelper initHelper();

    @Override
    public boolean onCreate() {
        mHelper = initHelper();
        return true;
    }

    /**
     * The database helper of the provider with this authority, which must run in this process.
     */
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        // getLocalContentProvider returns null for a provider in another process, which is why the
        // provider must be local; finally releases the client on every path.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        try {
            return ((OrmContentProvider) client.getLocalContentProvider()).mHelper;
        } finally {
            client.release();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets the notifyChange calls that the write methods send for
        // the same URI reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
        notifyChange(uri);
        // SQLiteDatabase.insert returns -1 on failure, which yields null; otherwise the row id is
        // appended, e.g. id 7 gives .../7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String getTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }
}
