package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ExitDialog;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folders page of the main screen after sign-in, against the stand-in server.
 */
public class MainScreenFoldersTest extends MainScreenTestBase {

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
