package ru.pelraro.fragments.mailbox;

import android.app.Dialog;
import android.widget.EditText;

import com.my.mail.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A password-locked folder of the stand-in (1003 of ivan@mail.example) opened from the folders
 * page: the app asks for the folder's password until the server takes it, and locks the folder
 * again when it goes to the background.
 */
public class LockedFolderTest extends MainScreenTestBase {

    /** The password dialog shown after the given one. */
    private static Dialog passwordDialog(Dialog before) throws InterruptedException {
        // Idles up to 300 rounds for a showing dialog with a text field other than the last one,
        // so a dialog shown again after a refused password counts as new.
        for (int i = 0; i < 300; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no password dialog");
    }

    private static void enter(Dialog dialog, String password) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.text)).setText(password);
        tapDialog(android.R.string.ok);
    }

    @Test
    public void emptyAndWrongPasswordsAskAgainAndTheRightOneListsTheFolder() throws Exception {
        tapFolder("Private");
        Dialog dialog = passwordDialog(null);
        assertEquals(app.getString(R.string.dlg_folder_password_title, "Private"), shadowOf(dialog).getTitle());
        // The empty password gets its own toast, separate from the one for a wrong password.
        enter(dialog, "");
        dialog = passwordDialog(dialog);
        assertEquals(app.getString(R.string.mailbox_folder_need_input_password), ShadowToast.getTextOfLatestToast());
        enter(dialog, "wrong");
        dialog = passwordDialog(dialog);
        assertEquals(app.getString(R.string.folder_login_invalid_password), ShadowToast.getTextOfLatestToast());
        enter(dialog, "lock42");
        CommonDataManager data = ((MailApplication) app).getDataManager();
        // Waits for the accepted password to be stored as the folder's login.
        for (int i = 0; i < 300 && data.getMailboxContext().getFolderLogin(1003) == null; i++) {
            idle();
        }
        List<MailMessage> headers = data.getMailHeaders(null, 1003);
        // Headers arrive after the login; up to 500 idle rounds.
        for (int i = 0; i < 500 && headers.isEmpty(); i++) {
            idle();
            headers = data.getMailHeaders(null, 1003);
        }
        assertEquals("Your statement", headers.get(0).getSubject());

        // the app goes to the background and comes back: the folder is locked again on both sides
        screen.pause().stop().restart();
        // With the app's own cookie, the server answers "Redirect" for the locked folder.
        for (int i = 0; i < 300 && !server(cookie(), 1003).contains("Redirect"); i++) {
            idle();
        }
        assertTrue(server(cookie(), 1003).contains("Redirect"));
        assertNull(data.getMailboxContext().getFolderLogin(1003));
    }
}
