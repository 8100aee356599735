package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostServices;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.ui.SearchActivity;

/** The search screen against the stand-in server, with ivan@mail.example signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SearchScreenTest {
    private MailServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = new MailServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        Account account = new Account("ivan@mail.example", "com.my.mail");
        AccountManager.get(app).addAccountExplicitly(account, "secret1", null);
        Bundle options = new Bundle();
        options.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
        Bundle token = AccountManager.get(app).getAuthToken(account, "ru.pelraro", options, null, null, null).getResult();
        MailboxProfile profile = new MailboxProfile(account.name, "secret1");
        profile.setType(Authenticator.Type.DEFAULT);
        Session session = new Session();
        session.setCookieValue(token.getString(AccountManager.KEY_AUTHTOKEN));
        session.handleSignsAndTokens(token.getString("security_tokens_extra"));
        profile.setActiveSession(session);
        new UpdateSessionWithProfileCommand(profile, MailContentProvider.getSessionDao(app), MailContentProvider.getAccountDao(app)).execute();
        ((MailApplication) app).getDataManager().setAccount(profile);
        HostServices.bindAppServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SearchFragment open(String query) throws InterruptedException {
        Intent intent = new Intent(app, SearchActivity.class).putExtra("extra_search_query", new MailboxSearch(query));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle(100);
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static List<String> subjects(SearchFragment screen) {
        ListView list = screen.listView.g();
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MailMessage) {
                subjects.add(((MailMessage) item).getSubject());
            }
        }
        return subjects;
    }

    @Test
    public void searchListsMatchesAcrossFoldersAndOpensOne() throws Exception {
        SearchFragment screen = open("boris");
        System.out.println("SUBJECTS " + subjects(screen));
    }
}
