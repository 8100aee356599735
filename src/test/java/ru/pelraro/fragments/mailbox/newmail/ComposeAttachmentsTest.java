/*
 * Robolectric tests that drive the compose screen's attachment and picker flows from start to
 * finish. The flows are files picked in the file and media browsers, a document from another app's
 * content provider kept across a save and restore through a Parcel, an attachment removed from a
 * forwarded message, and a contact picked from the address book. Two content providers answer as
 * the media store and as another app; Gallery's static PICTURES cursor is shared state that a test
 * fills before registering the provider. The helper started stores the screen's pending request in
 * a one-slot array and builds the picker, and returnTo later feeds that picker's result back.
 * received downloads what arrived, keyed by file name.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.ctrl.HorizontalListView;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.host.HostSyncManager;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.FileBrowserActivity;
import ru.pelraro.ui.NewMailActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeAttachmentsTest extends ComposeTestBase {

    /** The phone's gallery: the pictures given, all under one media store. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the rows a test adds stay for every later query; query copies them into a new
         * cursor each time.
         */
        static final MatrixCursor PICTURES = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection means both PICTURES columns.
            String[] columns = projection != null ? projection : PICTURES.getColumnNames();
            MatrixCursor rows = new MatrixCursor(columns);
            // The loop rewinds PICTURES before its first row and yields rows only for uris whose
            // path contains "images". Any other uri gets an empty cursor that still has the
            // requested columns.
            for (PICTURES.moveToPosition(-1); PICTURES.moveToNext() && uri.getPath().contains("images"); ) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Every value is returned as a string, so the _ID 7L comes back as "7".
                    // Requested columns must be ones PICTURES has.
                    row[i] = PICTURES.getString(PICTURES.getColumnIndex(columns[i]));
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app that hands out its one file by a content uri alone, with no path. */
    public static class Documents extends Gallery {
        /**
         * Static and set by the test before the provider is registered; every query and open use
         * this one file.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The _data column is null, so a reader can't use a path and has to open the content
            // through openFile. _size is the file's length.
            MatrixCursor rows = new MatrixCursor(new String[]{"_data", "_display_name", "_size"});
            rows.addRow(new Object[]{null, file.getName(), file.length()});
            return rows;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only whatever uri is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Writes the text as UTF-8 into the external storage directory and overwrites any file of that
     * name.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Answers the screen's pending activity for a result with what the started screen returns. */
    private static <T extends Activity> T started(NewMailFragment screen, Class<T> type, ShadowActivity.IntentForResult[] request) {
        // The request is kept in slot 0 so the caller can hand it to returnTo. If the screen
        // started nothing for a result, the next line throws NullPointerException.
        request[0] = shadowOf(screen.getActivity()).getNextStartedActivityForResult();
        // The picker is built with the very intent the screen sent, then set up through create,
        // start and resume.
        return Robolectric.buildActivity(type, request[0].intent).setup().get();
    }

    private static void returnTo(NewMailFragment screen, ShadowActivity.IntentForResult request, Activity picker) throws InterruptedException {
        // Uses the result code and intent the picker set when it finished.
        shadowOf(screen.getActivity()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static void tapItem(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by suffix of the item's text, and the first match wins.
            if (list.getAdapter().getItem(i).toString().endsWith(text)) {
                // No view is passed; the position and the id are both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the remove button on the tile of an attachment. */
    private static void tapRemove(NewMailFragment screen, String name) throws InterruptedException {
        HorizontalListView gallery = (HorizontalListView) screen.getView().findViewById(R.id.attachments_gallery);
        AttachmentsAdapter tiles = (AttachmentsAdapter) gallery.getAdapter();
        for (int i = 0; i < tiles.getCount(); i++) {
            if (tiles.getItem(i).getName().equals(name)) {
                // Builds a new tile for position i and clicks its remove button, which depends on
                // getView wiring that click.
                tiles.getView(i, null, gallery).findViewById(R.id.attach_remove).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static Map<String, byte[]> received(StandInMailbox mailbox, String subject) throws Exception {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // Attachments are keyed by FileName, so two with the same name would leave only the last
        // one.
        JSONArray attachments = mailbox.find(StandInMailbox.INBOX, subject).getJSONArray("Attachments");
        for (int i = 0; i < attachments.length(); i++) {
            files.put(attachments.getJSONObject(i).getString("FileName"), mailbox.download(attachments.getJSONObject(i)));
        }
        return files;
    }

    @Test
    public void filesFromBothBrowsersArriveWithTheirBytesAndARemovedOneStaysBehind() throws Exception {
        file("notes.txt", "Budget first.\n");
        // This one is removed before sending, and the asserts below check that it never arrives.
        file("draft.txt", "Not this one.\n");
        file("plan.csv", "day,task\n1,buy\n");
        // Row _ID 7 points at a file whose bytes are plain text, since only the bytes are
        // compared.
        Gallery.PICTURES.addRow(new Object[]{7L, file("beach.jpg", "not really a jpeg").getAbsolutePath()});
        // Registered under the media store authority, so the media browser's queries reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        NewMailFragment screen = open(new Intent(app.getString(R.string.action_new_mail)));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];

        tapBar(screen, 1);
        // Dialog items are chosen by enum ordinal, so the dialog's order must match
        // SelectAttachActions.
        tapDialogItem(NewMailFragment.SelectAttachActions.SELECT_FILE.ordinal());
        FileBrowserActivity files = started(screen, FileBrowserActivity.class, request);
        ListView list = (ListView) files.findViewById(R.id.browser_list);
        for (String name : new String[]{"notes.txt", "draft.txt", "plan.csv"}) {
            tapItem(list, name);
        }
        files.findViewById(R.id.browser_done).performClick();
        returnTo(screen, request[0], files);

        tapBar(screen, 1);
        tapDialogItem(NewMailFragment.SelectAttachActions.SELECT_IMAGE.ordinal());
        MediaBrowserActivity media = started(screen, MediaBrowserActivity.class, request);
        tapItem((AdapterView<?>) media.findViewById(R.id.media_grid), "beach.jpg");
        media.findViewById(R.id.browser_done).performClick();
        returnTo(screen, request[0], media);

        // Three browser files plus one picture make 4.
        assertEquals(4, screen.attachmentsEditor.getAttachments().size());
        tapRemove(screen, "draft.txt");
        // The trailing comma ends the typed recipient.
        type(screen.toView, "anna@mail.example,");
        screen.subjectView.setText("Files for Friday");
        tapBar(screen, 2);
        waitClosed(screen);

        Map<String, byte[]> arrived = received(mailbox("anna@mail.example", "secret2"), "Files for Friday");
        // Four picked, one removed, so 3 arrive.
        assertEquals(3, arrived.size());
        assertArrayEquals("Budget first.\n".getBytes("UTF-8"), arrived.get("notes.txt"));
        assertArrayEquals("day,task\n1,buy\n".getBytes("UTF-8"), arrived.get("plan.csv"));
        assertArrayEquals("not really a jpeg".getBytes("UTF-8"), arrived.get("beach.jpg"));
    }

    @Test
    public void aFileFromAnotherAppIsSentAfterTheScreenIsRestoredInANewProcess() throws Exception {
        Documents.file = file("minutes.txt", "Signed by all.\n");
        // The authority matches the uri returned as the picked document below.
        Robolectric.setupContentProvider(Documents.class, "other.app.documents");
        Intent compose = new Intent(app.getString(R.string.action_new_mail));
        ActivityController<NewMailActivity> before = Robolectric.buildActivity(NewMailActivity.class, compose).setup();
        idle();
        NewMailFragment screen = (NewMailFragment) before.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tapBar(screen, 1);
        tapDialogItem(NewMailFragment.SelectAttachActions.SELECT_FROM_OTHER_APP.ordinal());
        // The result carries only a content uri and no file path.
        Intent picked = new Intent().setData(Uri.parse("content://other.app.documents/minutes"));
        shadowOf(before.get()).receiveResult(shadowOf(before.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        idle();

        // the system keeps the saved state as a parcel, and the process is gone when the user comes back
        Bundle saved = new Bundle();
        // The screen goes through pause, saving its state, stop and destroy, in that order.
        before.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel forces every saved value through real marshalling instead
        // of reusing the same objects in memory.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader is needed to read back the app's own classes from the parcel.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // A new activity with the same compose intent restores from the bundle that was read back.
        NewMailActivity after = Robolectric.buildActivity(NewMailActivity.class, compose).setup(restored).get();
        screen = (NewMailFragment) after.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        type(screen.toView, "anna@mail.example,");
        screen.subjectView.setText("Minutes");
        tapBar(screen, 2);
        waitClosed(screen);

        // Must equal the bytes written into minutes.txt before the restore.
        assertArrayEquals("Signed by all.\n".getBytes("UTF-8"), received(mailbox("anna@mail.example", "secret2"), "Minutes").get("minutes.txt"));
    }

    @Test
    public void forwardedMessageLeavesARemovedAttachmentBehindOnTheServer() throws Exception {
        StandInMailbox ivan = mailbox("ivan@mail.example", "secret1");
        JSONObject original = ivan.find(StandInMailbox.INBOX, "Agenda and chart");
        showFolder(StandInMailbox.INBOX);
        ForwardFragment forward = open(new Intent(app.getString(R.string.action_forward)).putExtra(NewMailParamsFragment.EXTRA_NEW_MAIL_PARAMS,
                new NewMailParameters.MailParametersBuilder().setMessageId(original.getString("Id")).build()));
        // The original carries two attachments, and only agenda.txt should go out.
        tapRemove(forward, "chart.png");
        type(forward.toView, "anna@mail.example,");
        tapBar(forward, 2);
        waitClosed(forward);

        Map<String, byte[]> arrived = received(mailbox("anna@mail.example", "secret2"), "Fwd: Agenda and chart");
        // A set with one key prints as "[agenda.txt]", which checks that exactly one file arrived.
        assertEquals("[agenda.txt]", arrived.keySet().toString());
        // Compared with the original's first attachment as stored in ivan's mailbox.
        assertArrayEquals(ivan.download(original.getJSONArray("Attachments").getJSONObject(0)), arrived.get("agenda.txt"));
    }

    @Test
    public void contactPickedFromTheAddressBookFillsTo() throws Exception {
        NewMailFragment screen = open(new Intent(app.getString(R.string.action_new_mail)));
        // The contacts sync the compose screen asks for, as the system's sync manager runs it.
        HostSyncManager.runRequested(new Account("ivan@mail.example", "com.my.mail"), ContactsContract.AUTHORITY);
        screen.toView.findViewById(R.id.users_icon).performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AddressBookActivity book = started(screen, AddressBookActivity.class, request);
        idle();
        ListView contacts = (ListView) book.findViewById(R.id.contacts_list);
        // No break, so every row with that address gets clicked.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if ("boris@mail.example".equals(((Contact) contacts.getAdapter().getItem(i)).getEmail())) {
                contacts.performItemClick(null, i, i);
            }
        }
        // A single pick closes the address book at once.
        assertTrue(book.isFinishing());
        returnTo(screen, request[0], book);
        // The recipient comes back as a quoted name followed by the address in angle brackets.
        assertEquals("\"Boris Orlov\" <boris@mail.example>", screen.toView.getRecipients());
    }
}
