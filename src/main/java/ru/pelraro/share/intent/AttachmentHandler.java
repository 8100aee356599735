/*
 * Handles ACTION_SEND and ACTION_SEND_MULTIPLE intents that carry EXTRA_STREAM, turning each
 * stream URI into an attachment entry in the shared builder. canHandle records whether one or
 * several streams are expected. apply, which BaseShareHandler calls only after canHandle
 * succeeded, then reads the stored intent accordingly. vCard streams go through a plain query and
 * become remote entries. Other streams become a local file entry when the provider exposes a
 * usable file path outside the app's data directory, and a remote entry otherwise. When the query
 * returns no cursor, the URI is read as a file URI. Subclasses change whether text extras
 * disqualify an intent and how a found path is added.
 */
package ru.pelraro.share.intent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters.MailParametersBuilder;

class AttachmentHandler extends BaseShareHandler {

    /**
     * Set in canHandle and read in apply: true for ACTION_SEND, false for ACTION_SEND_MULTIPLE. It
     * holds state between the two calls.
     */
    private boolean single;
    /**
     * Outcome of the last apply: true when at least one entry was added.
     */
    private boolean attached;

    protected AttachmentHandler(MailParametersBuilder builder, Context context) {
        super(builder, context);
    }

    /**
     * With the base skipsTextExtras, an intent carrying a subject or text extra is declined.
     * Subclasses returning true accept such intents as well.
     */
    private boolean hasTextExtras(Bundle extras) {
        return !skipsTextExtras()
                && (extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_TEXT));
    }

    protected boolean skipsTextExtras() {
        return false;
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved before the prefix test.
     * Appending the separator stops a sibling from matching: with data dir /d/x, /d/x/f matches
     * but /d/xy does not. If a path cannot be resolved, the file counts as inside and is skipped.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private boolean addMultipleStreams(Intent intent, String intentType) {
        boolean added;
        ArrayList<MailAttacheEntry> attacheEntries = new ArrayList<MailAttacheEntry>();
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        for (Uri imageUri : imageUris) {
            addStream(attacheEntries, imageUri, intentType);
        }
        // Only emptiness decides. When nothing was added, the builder's attachments are left as
        // they were.
        added = !(attacheEntries == null || attacheEntries.isEmpty());
        if (added) {
            builder.setAttachments(attacheEntries);
        }

        return added;
    }

    private boolean addSingleStream(Bundle extras, String intentType) {
        boolean added;
        // One URI. If it yields no entry, the builder is unchanged and apply records false.
        Uri imageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        ArrayList<MailAttacheEntry> attacheEntries = new ArrayList<MailAttacheEntry>();
        addStream(attacheEntries, imageUri, intentType);
        added = !(attacheEntries == null || attacheEntries.isEmpty());
        if (added) {
            builder.setAttachments(attacheEntries);
        }
        return added;
    }

    private void addStream(ArrayList<MailAttacheEntry> attacheEntries, Uri uri, String intentType) {
        // DATA can give a filesystem path; DISPLAY_NAME and SIZE feed remote entries. DATA must
        // stay at index 0, because addFromCursor reads it by position.
        String[] defaultFileProjection = { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE };
        // vCard streams are queried with a null projection instead of these columns.
        if ("text/x-vcard".equals(intentType)) {
            addVcard(attacheEntries, uri);
        } else {
            queryStream(attacheEntries, uri, defaultFileProjection);
        }
    }

    private void queryStream(ArrayList<MailAttacheEntry> attacheEntries, Uri uri, String[] defaultFileProjection) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // When the query yields no cursor, the URI is read directly as a file URI instead.
            cursor = contentResolver.query(uri, defaultFileProjection, null, null, null);
            if (cursor != null) {
                addFromCursor(attacheEntries, uri, defaultFileProjection, cursor);
            } else {
                addFromFile(attacheEntries, uri);
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addFromFile(ArrayList<MailAttacheEntry> attacheEntries, Uri uri) {
        File file;
        try {
            // File(URI) needs an absolute file: URI. A URI string that fails to parse is printed
            // and skipped.
            file = new File(new URI(uri.toString()));
            // Missing files, and files inside the app's own data directory, are skipped without
            // notice.
            if (file.exists() && !isInAppDataDir(file)) {
                long fileSize = file.length();
                String fileName = file.getName();
                MailAttacheEntryLocalFile localFileEntry = new MailAttacheEntryLocalFile(context, fileSize,
                        fileName, file.getAbsolutePath());
                localFileEntry.setUri(uri.toString());
                attacheEntries.add(localFileEntry);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void addFromCursor(ArrayList<MailAttacheEntry> attacheEntries, Uri uri, String[] defaultFileProjection,
            Cursor cursor) {
        // Only the first row is used; an empty cursor adds nothing.
        if (cursor.moveToFirst()) {
            // prefer a local file path when the provider exposes one
            int column_index = cursor.getColumnIndex(defaultFileProjection[0]);
            // A missing DATA column gives -1. A null path, or one inside the app's data directory,
            // falls through to a remote entry.
            if (column_index >= 0) {
                String filePath = cursor.getString(column_index);
                if (filePath != null && !isInAppDataDir(new File(filePath))) {
                    addFile(attacheEntries, filePath);
                    return;
                }
            }
            long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

            // The remote entry keeps the provider's reported size and name together with the URI
            // string.
            MailAttacheEntryRemote remoteEntry = new MailAttacheEntryRemote(context, fileSize, fileName);
            remoteEntry.setUri(uri == null ? "" : uri.toString());
            attacheEntries.add(remoteEntry);
        }
    }

    /**
     * Overridable hook. This version adds nothing when the path does not exist, and records a
     * file: URI built from the path.
     */
    protected void addFile(ArrayList<MailAttacheEntry> attacheEntries, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            MailAttacheEntryLocalFile localFileEntry = new MailAttacheEntryLocalFile(context, file.length(),
                    file.getName(), filePath);
            Uri uri = Uri.fromFile(file);
            localFileEntry.setUri(uri == null ? "" : uri.toString());
            attacheEntries.add(localFileEntry);
        }
    }

    private void addVcard(ArrayList<MailAttacheEntry> attacheEntries, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            // A null cursor or one with no rows means no attachment for this vCard.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            cursor.getColumnNames();
            long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

            MailAttacheEntryRemote remoteEntry = new MailAttacheEntryRemote(context, fileSize, fileName);
            remoteEntry.setUri(uri == null ? "" : uri.toString());
            attacheEntries.add(remoteEntry);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    boolean canHandle(Intent intent) {
        boolean canHandle = false;
        Bundle extras = intent.getExtras();
        // Requires extras containing EXTRA_STREAM, and no subject or text unless skipsTextExtras
        // is true. Other actions are declined even when a stream is present.
        if (extras != null && !hasTextExtras(extras) && extras.containsKey(Intent.EXTRA_STREAM)) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                single = true;
                canHandle = true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                single = false;
                canHandle = true;
            }
        }

        return canHandle;
    }

    @Override
    void apply() {
        // Reads the intent stored by BaseShareHandler.handle, so apply must follow canHandle on
        // the same intent.
        String intentType = getIntent().getType();

        if (single) {
            attached = addSingleStream(getIntent().getExtras(), intentType);
        } else {
            attached = addMultipleStreams(getIntent(), intentType);
        }
    }

    /**
     * Lets subclasses record the outcome of apply themselves.
     */
    void setAttached(boolean attached) {
        this.attached = attached;
    }

}
