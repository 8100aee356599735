package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.StandInMailbox;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.SlideStackView;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folders page of the main screen after sign-in, against the stand-in server.
 */
public class MainScreenFoldersTest extends MainScreenTestBase {

    /**
     * Returns the counter text only when the counter is visible; a folder with no unread mail
     * reads as "".
     */
    private String counter(String name) {
        TextView counter = (TextView) row(name).findViewById(R.id.counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void foldersWithUnreadCountsFromTheServerAndATapSelectsOne() throws Exception {
        assertEquals("1", counter("Inbox"));
        assertEquals("1", counter("Work"));
        assertEquals("", counter("Sent"));
        tapFolder("Work");
        assertEquals(1001L, ((MailApplication) app).getDataManager().getCurrentFolderId());
        tapMenu(R.string.settings_title);
        // The shadow keeps the intent that the settings row started, so its target class can be
        // checked.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensAndClosesTheFoldersPage() throws Exception {
        SlideStackView pages = (SlideStackView) main.findViewById(R.id.slideStackView1);
        // Relies on the mail list fragment being the first fragment in the manager.
        MailsFragment mails = (MailsFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The first ImageButton in the list's top bar slides to the folders page, page 1.
        find(mails.getView().findViewById(R.id.top_bar), ImageButton.class).performClick();
        assertEquals(1, pages.getCurrentPage());
        // The menu key slides back to page 0.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(0, pages.getCurrentPage());
    }

    @Test
    public void feedbackRowOpensFeedbackAndItsMessageIsSent() throws Exception {
        tapMenu(R.string.mapp_mailedit_feedback);
        FeedbackFragment feedback = open(shadowOf(main).getNextStartedActivity());
        ((EditText) feedback.getView().findViewById(R.id.mailbox_create_new_body)).getText().insert(0, "The app is fine");
        tapBar(feedback, 2);
        waitClosed(feedback);
        StandInMailbox ivan = mailbox("ivan@mail.example", "secret1");
        // Takes the newest id in ivan's Sent folder, fetches that message through readmsg, and
        // reads its fields from the first object of the array at index 2.
        JSONObject sent = new JSONArray(ivan.get("/cgi-bin/readmsg?id=" + ivan.folder(StandInMailbox.SENT).getJSONArray(0).getString(0))).getJSONArray(2).getJSONObject(0);
        assertTrue(sent.getString("To").contains(app.getString(R.string.feedback_email)));
        assertTrue(sent.getString("let_body_converted").contains("The app is fine"));
    }

    @Test
    public void cleaningTrashEmptiesItOnTheServer() throws Exception {
        // the spam message deleted from the list goes to the trash
        String id = new JSONArray(server(cookie(), MailBoxFolder.FOLDER_ID_SPAM)).getJSONArray(9).getJSONArray(0).getString(0);
        // Moves the spam message to Trash through the app's data manager, run inside the
        // activity's accessor with its holder.
        main.getAccessor().access(holder -> ((MailApplication) app).getDataManager().moveMail(holder, MailBoxFolder.FOLDER_ID_TRASH, id));
        tapFolder("Trash");
        // Waits up to 1000 idles for the Trash row's clean button to become visible.
        for (int i = 0; i < 1000 && row("Trash").findViewById(R.id.button_clean).getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertTrue(server(cookie(), MailBoxFolder.FOLDER_ID_TRASH).contains("You have won"));
        row("Trash").findViewById(R.id.button_clean).performClick();
        tapDialog(android.R.string.ok);
        // The wait ends only when the button is hidden and the server's Trash no longer lists the
        // message, or after 1000 passes.
        for (int i = 0; i < 1000 && (row("Trash").findViewById(R.id.button_clean).getVisibility() == View.VISIBLE
                || server(cookie(), MailBoxFolder.FOLDER_ID_TRASH).contains("You have won")); i++) {
            idle();
        }
        assertTrue(!server(cookie(), MailBoxFolder.FOLDER_ID_TRASH).contains("You have won"));
        assertEquals(View.GONE, row("Trash").findViewById(R.id.button_clean).getVisibility());
    }

    @Test
    public void exitNamesTheAccountClosesTheSessionRemovesItAndOpensTheLauncher() throws Exception {
        // The cookie is kept before exiting, because cookie() reads the active session, which the
        // exit ends.
        String cookie = cookie();
        tapMenu(R.string.contactlistmenu_quit);
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("ivan@mail.example"));
        tapDialog(android.R.string.ok);
        for (int i = 0; i < 300 && AccountManager.get(app).getAccountsByType("com.my.mail").length > 0; i++) {
            idle();
        }
        // The old cookie now gets a NoAuth answer, so the session was also closed on the server.
        assertTrue(server(cookie, 0).contains("NoAuth"));
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ExitDialog.ACTION_LOGOUT, next.getAction());
        for (int i = 0; i < 50; i++) {
            idle(); // the logout's completion stops the request queue (resumed after the test)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondAccountShownWholeInTheTopBarIsChosenThereAndItsExitLeavesTheFirst() throws Exception {
        // anna signed in as well, as the authenticator leaves an account
        storeAccount("anna@mail.example", "secret2");
        CommonDataManager data = ((MailApplication) app).getDataManager();
        // the app loads a stored account it has not seen when asked for it (as a push for it does)
        for (int i = 0; i < 300 && (data.getAccount("anna@mail.example") == null || data.getAccounts().size() < 2); i++) {
            idle();
        }
        tapFolder("Sent"); // the list page shows the accounts in its top bar on a folder change
        idle();
        // find() walks the whole window and returns the first Spinner, the account chooser.
        Spinner accounts = find(main.getWindow().getDecorView(), Spinner.class);
        assertEquals(2, accounts.getCount());
        // the chosen login shows whole under the title
        TextView chosen = (TextView) accounts.getSelectedView();
        // A height below one line would mean the login is clipped; the message shows both numbers.
        assertTrue(chosen.getHeight() + " < " + chosen.getLineHeight(), chosen.getHeight() >= chosen.getLineHeight());
        // Calls the selection listener directly with position 1, the second account.
        accounts.getOnItemSelectedListener().onItemSelected(accounts, null, 1, 1);
        TextView login = (TextView) main.findViewById(R.id.current_account_login);
        // Work is a folder that only ivan has, so waiting for it to vanish, Inbox to return and
        // the label to read anna tells that anna's folders are loaded.
        for (int i = 0; i < 1000 && (row("Work") != null || row("Inbox") == null || !"anna@mail.example".contentEquals(login.getText())); i++) {
            idle();
        }
        assertEquals("anna@mail.example", login.getText().toString());
        assertEquals(null, row("Work"));

        tapMenu(R.string.contactlistmenu_quit);
        tapDialog(android.R.string.ok);
        // After anna exits, ivan's Work row comes back and the spinner is hidden.
        for (int i = 0; i < 1000 && (row("Work") == null || accounts.getVisibility() != View.GONE); i++) {
            idle();
        }
        assertEquals("ivan@mail.example", login.getText().toString());
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        assertEquals(View.GONE, accounts.getVisibility()); // one account left: no list to choose from
        // Unlike the single-account exit, the activity stays open because an account remains.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void signingOutOfOneOfThreeAccountsLeavesTheOtherTwoInTheTopBar() throws Exception {
        storeAccount("anna@mail.example", "secret2");
        storeAccount("boris@mail.example", "secret3");
        CommonDataManager data = ((MailApplication) app).getDataManager();
        for (int i = 0; i < 300 && (data.getAccount("anna@mail.example") == null || data.getAccount("boris@mail.example") == null
                || data.getAccounts().size() < 3); i++) {
            idle();
        }
        tapFolder("Sent");
        idle();
        Spinner accounts = find(main.getWindow().getDecorView(), Spinner.class);
        assertEquals(3, accounts.getCount());
        tapMenu(R.string.contactlistmenu_quit);
        tapDialog(android.R.string.ok);
        // Waits until the spinner is down to two entries after the active account exits.
        for (int i = 0; i < 1000 && accounts.getCount() > 2; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, accounts.getVisibility());
        assertEquals(2, accounts.getCount());
        // Joins both logins so a failure message names them; their order is not checked.
        String left = ((MailboxProfile) accounts.getItemAtPosition(0)).getLogin() + " " + ((MailboxProfile) accounts.getItemAtPosition(1)).getLogin();
        assertTrue(left, left.contains("anna@mail.example") && left.contains("boris@mail.example"));
    }

    /**
     * A depth-first search that tests the view itself before its children and returns the first
     * match of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
