package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.adapter.SectionedFolderMenuAdapter.MenuItem2;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.host.HostServices;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.SlideStackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folders page of the main screen after sign-in, against the stand-in server.
 */
public class MainScreenFoldersTest extends ComposeTestBase {
    private SlideStackActivity main;
    private ListView folders;

    @Before
    public void openMainScreen() throws Exception {
        HostServices.bindAppServices();
        main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        folders = (ListView) main.findViewById(R.id.folder_list);
        for (int i = 0; i < 300 && row("Work") == null; i++) {
            idle();
        }
    }

    /** The row of the folder with this name, as the list shows it; null if none. */
    private View row(String name) {
        ListAdapter adapter = folders.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, folders);
            TextView text = (TextView) view.findViewById(R.id.text);
            if (text != null && name.equals(text.getText().toString())) {
                view.setTag(i);
                return view;
            }
        }
        return null;
    }

    /** Taps the menu row with this title. */
    private void tapMenu(int title) {
        ListAdapter adapter = folders.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MenuItem2 && ((MenuItem2) adapter.getItem(i)).getTitle().equals(app.getString(title))) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + app.getString(title));
    }

    private String counter(String name) {
        TextView counter = (TextView) row(name).findViewById(R.id.counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** A folder's listing on the stand-in, read with the app's own session. */
    private String server(String cookie, long folder) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/cgi-bin/checknew?force=1&folder=" + folder + "&count=10&start_msg=0").openConnection();
        c.setRequestProperty("Cookie", "Mpop=" + cookie);
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private String cookie() {
        return ((MailApplication) app).getDataManager().getMailboxContext().getProfile().getActiveSession().getCookieValue();
    }

    @Test
    public void foldersWithUnreadCountsFromTheServerAndATapSelectsOne() throws Exception {
        assertEquals("1", counter("Inbox"));
        assertEquals("1", counter("Work"));
        assertEquals("", counter("Sent"));
        View work = row("Work");
        int position = (Integer) work.getTag();
        folders.performItemClick(work, position, folders.getAdapter().getItemId(position));
        assertEquals(1001L, ((MailApplication) app).getDataManager().getCurrentFolderId());
        tapMenu(R.string.settings_title);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleaningSpamEmptiesItOnTheServer() throws Exception {
        assertTrue(server(cookie(), 950).contains("You have won"));
        row("Spam").findViewById(R.id.button_clean).performClick();
        tapDialog(android.R.string.ok);
        for (int i = 0; i < 300 && server(cookie(), 950).contains("You have won"); i++) {
            idle();
        }
        assertTrue(!server(cookie(), 950).contains("You have won"));
        for (int i = 0; i < 300 && row("Spam").findViewById(R.id.button_clean).getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.GONE, row("Spam").findViewById(R.id.button_clean).getVisibility());
    }

    @Test
    public void exitClosesTheSessionRemovesTheAccountAndOpensTheLauncher() throws Exception {
        String cookie = cookie();
        tapMenu(R.string.contactlistmenu_quit);
        tapDialog(android.R.string.ok);
        for (int i = 0; i < 300 && !server(cookie, 0).contains("NoAuth"); i++) {
            idle();
        }
        assertTrue(server(cookie, 0).contains("NoAuth"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ExitDialog.ACTION_LOGOUT, next.getAction());
    }
}
