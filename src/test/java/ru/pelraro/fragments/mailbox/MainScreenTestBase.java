package ru.pelraro.fragments.mailbox;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.SectionedFolderMenuAdapter.MenuItem2;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.host.HostServices;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The main screen after sign-in against the stand-in server, its folders page driven by taps.
 */
public abstract class MainScreenTestBase extends ComposeTestBase {
    protected ActivityController<SlideStackActivity> screen;
    protected SlideStackActivity main;
    protected ListView folders;

    @Before
    public void openMainScreen() throws Exception {
        HostServices.bindAppServices();
        screen = Robolectric.buildActivity(SlideStackActivity.class).setup();
        main = screen.get();
        folders = (ListView) main.findViewById(R.id.folder_list);
        // Up to 1000 idles; if Work never appears, later calls get a null row and fail.
        for (int i = 0; i < 1000 && row("Work") == null; i++) {
            idle();
        }
    }

    /** Taps the row of the folder with this name. */
    protected void tapFolder(String name) throws InterruptedException {
        View row = row(name);
        for (int i = 0; i < 1000 && row == null; i++) {
            idle();
            row = row(name);
        }
        // The tag that row() set is the adapter position.
        int position = (Integer) row.getTag();
        folders.performItemClick(row, position, folders.getAdapter().getItemId(position));
    }

    /** The row of the folder with this name, as the list shows it; null if none. */
    protected View row(String name) {
        ListAdapter adapter = folders.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, folders);
            TextView text = (TextView) view.findViewById(R.id.text);
            if (text != null && name.equals(text.getText().toString())) {
                // The position is stored on the fresh view so that tapFolder can click the
                // matching item.
                view.setTag(i);
                return view;
            }
        }
        return null;
    }

    /** Taps the menu row with this title. */
    protected void tapMenu(int title) {
        ListAdapter adapter = folders.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only MenuItem2 entries are matched, so a folder row with the same text is never
            // tapped.
            if (adapter.getItem(i) instanceof MenuItem2 && ((MenuItem2) adapter.getItem(i)).getTitle().equals(app.getString(title))) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + app.getString(title));
    }

    /** A folder's listing on the stand-in, read with the app's own session. */
    protected String server(String cookie, long folder) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/cgi-bin/checknew?force=1&folder=" + folder + "&count=10&start_msg=0").openConnection();
        // Sends the app's session as the Mpop cookie, so the server answers for the signed-in
        // user.
        c.setRequestProperty("Cookie", "Mpop=" + cookie);
        try (InputStream in = c.getInputStream()) {
            // With the \A delimiter, next() returns the whole response body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    protected String cookie() {
        return ((MailApplication) app).getDataManager().getMailboxContext().getProfile().getActiveSession().getCookieValue();
    }
}
