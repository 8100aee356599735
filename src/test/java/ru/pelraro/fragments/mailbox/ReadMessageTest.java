package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.my.mail.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.fragments.mailbox.newmail.StandInMailbox;
import ru.pelraro.host.HostServices;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.DateFormatHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message opened from the list of the main screen, as a user taps it. */
public class ReadMessageTest extends ComposeTestBase {

    @Test
    public void openedMessageShowsItsHeaderAndBodyIsReadOnTheServerAndItsSenderOpensContactInfo() throws Exception {
        MailViewFragment screen = openFromList("Meeting on Friday");
        List<String> texts = texts(screen.getView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Meeting on Friday", "Anna Smirnova", "Ivan Petrov",
                DateFormatHelper.getInstance().formatDate(1714640400000L, app))));
        assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("can we meet on Friday at ten?"));
        // The server's copy has Unread at 0 once the message has been opened.
        assertEquals(0, mailbox("ivan@mail.example", "secret1").find(StandInMailbox.INBOX, "Meeting on Friday").getInt("Unread"));

        ((ViewGroup) screen.getView().findViewById(R.id.from_addr_block)).getChildAt(0).performClick();
        idle();
        // Tapping the sender puts contact info into the same container.
        Fragment contact = screen.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(contact instanceof ContactInfoFragment);
        assertTrue(texts(contact.getView(), new ArrayList<String>()).contains("anna@mail.example"));
    }

    @Test
    public void upOpensTheNewerMessageAndDownTheOlder() throws Exception {
        MailViewFragment screen = openFromList("Agenda and chart");
        // The list order is Meeting, Agenda, Photos, newest first. From the middle, down (2) goes
        // to Photos, and up (1) twice climbs back to Meeting.
        tapBar(screen, 2);
        waitSubject(screen, "Photos from the trip");
        assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("are online."));
        tapBar(screen, 1);
        waitSubject(screen, "Agenda and chart");
        tapBar(screen, 1);
        waitSubject(screen, "Meeting on Friday");
    }

    @Test
    public void savedAttachmentHasTheServersBytesInDownloads() throws Exception {
        MailViewFragment screen = openFromList("Agenda and chart");
        // Attachment 0 is the text file, and saving it writes it under Download on external
        // storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/agenda.txt");
        ((AdapterView<?>) screen.getView().findViewById(R.id.attachments_gallery)).performItemClick(null, 0, 0);
        tapDialogItem(0);
        // Up to 300 idle rounds, ending as soon as any toast has shown.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        // The toast names the folder with a trailing slash.
        assertEquals(app.getString(R.string.file_saved_in_folder, saved.getParent() + "/"), ShadowToast.getTextOfLatestToast());
        StandInMailbox ivan = mailbox("ivan@mail.example", "secret1");
        // The expected bytes are fetched from the server's first attachment, so the file is
        // checked against its source.
        byte[] expected = ivan.download(ivan.find(StandInMailbox.INBOX, "Agenda and chart").getJSONArray("Attachments").getJSONObject(0));
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, which getPixel needs to report the decoded
     * colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageAttachmentShowsItsThumbnailFromTheServer() throws Exception {
        ViewGroup gallery = (ViewGroup) openFromList("Agenda and chart").getView().findViewById(R.id.attachments_gallery);
        ImageView icon = null;
        // Child 1 is the image attachment, and its icon is looked up again each round. The loop
        // ends once that icon has no drawable, and then the thumbnail is checked in its place.
        for (int i = 0; i < 300 && (icon == null || icon.getDrawable() != null); i++) {
            idle();
            icon = (ImageView) gallery.getChildAt(1).findViewById(R.id.attach_icon);
        }
        assertNull(icon.getDrawable());
        ImageView thumbnail = (ImageView) gallery.getChildAt(1).findViewById(R.id.attach_thumbnail);
        // The pixel at (10, 10) must have the colour of the server's image.
        assertEquals(0xFF3366CC, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10));
        // the text attachment keeps its icon
        assertNotNull(((ImageView) gallery.getChildAt(0).findViewById(R.id.attach_icon)).getDrawable());
    }

    private MailViewFragment openFromList(String subject) throws Exception {
        HostServices.bindAppServices();
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        // Up to 500 rounds, until the screen has started an activity. The list is looked up again
        // each round because it may not exist or be filled yet, and a matching item is clicked
        // every round until the start shows.
        for (int i = 0; i < 500 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            idle();
            ListView list = find(main.getWindow().getDecorView(), ListView.class);
            for (int j = 0; list != null && list.getAdapter() != null && j < list.getAdapter().getCount(); j++) {
                Object item = list.getAdapter().getItem(j);
                if (item instanceof MailMessage && subject.equals(((MailMessage) item).getSubject())) {
                    list.performItemClick(null, j, j);
                }
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent is resolved through the package manager, so what counts is which activity it
        // reaches.
        assertEquals(ReadActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The read screen is built from the very intent the main screen sent.
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        MailViewFragment screen = (MailViewFragment) read.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitSubject(screen, subject);
        return screen;
    }

    /** Waits for the message's content, then for the look-ups of its neighbours on the database thread. */
    private void waitSubject(MailViewFragment screen, String subject) throws Exception {
        // Up to 300 rounds; on timeout the final assert reports the mismatch.
        for (int i = 0; i < 300 && (screen.messageContent == null || !subject.equals(screen.messageContent.getSubject())); i++) {
            idle();
        }
        Dao<MailMessage, Integer> mails = MailContentProvider.getMailsDao(app);
        // Each round blocks on a query of the message table, then lets the main thread run what
        // has come back.
        for (int i = 0; i < 3; i++) {
            new AsyncDbHandler().queryBlocking(mails, mails.queryBuilder());
            idle();
        }
        assertEquals(subject, screen.messageContent.getSubject());
    }

    /** Top bar buttons, left to right: back, up (newer), down (older). */
    private static void tapBar(MailViewFragment screen, int index) {
        ViewGroup bar = (ViewGroup) screen.getView().findViewById(R.id.top_bar);
        List<View> buttons = new ArrayList<View>();
        // Only ImageButtons one level inside a ViewGroup child of the bar count, so one placed
        // straight in the bar is skipped.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) bar.getChildAt(i)).getChildCount(); j++) {
                    View child = ((ViewGroup) bar.getChildAt(i)).getChildAt(j);
                    if (child instanceof ImageButton) {
                        buttons.add(child);
                    }
                }
            }
        }
        buttons.get(index).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A hidden match is passed over, but its children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> found) {
        // Hidden TextViews are collected too.
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
