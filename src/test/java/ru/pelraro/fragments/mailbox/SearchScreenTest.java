package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.host.HostServices;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;

/** The search screen against the stand-in server, with ivan@mail.example signed in. */
public class SearchScreenTest extends ComposeTestBase {
    private ActivityController<SearchActivity> controller;

    @Before
    public void openInbox() throws Exception {
        HostServices.bindAppServices();
        // the inbox the main screen shows before its search button is tapped
        CommonDataManager data = ((MailApplication) app).getDataManager();
        // Folder 0, then a header refresh. This waits until folder 1001, which a result later
        // names, is known.
        data.setFolderId(0);
        data.refreshMailHeaders(null, 0);
        waitFor(() -> data.getFolder(null, 1001) != null);
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a main-looper idle and a 10 ms sleep, so at least 10 s. The sleep
        // gives background threads time to post. On timeout it returns quietly, so callers assert
        // afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SearchFragment open(String query) throws InterruptedException {
        Intent intent = new Intent(app, SearchActivity.class).putExtra("extra_search_query", new MailboxSearch(query));
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchFragment screen = (SearchFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // the people to suggest, which the screen asks for as it opens
        waitFor(() -> field(screen).getAdapter() != null);
        return screen;
    }

    private static AutoCompleteTextView field(SearchFragment screen) {
        return (AutoCompleteTextView) screen.getView().findViewById(R.id.search_text);
    }

    /** The text under an empty list: set once the server has answered a search that found nothing. */
    private static String emptyText(SearchFragment screen) {
        TextView empty = (TextView) screen.listView.getRefreshableView().getEmptyView();
        // Gives "" while the empty view is hidden, so a wait for the nothing-found text cannot
        // pass before that view is shown.
        return empty.isShown() ? empty.getText().toString() : "";
    }

    private static List<String> subjects(SearchFragment screen) {
        ListView list = screen.listView.getRefreshableView();
        List<String> subjects = new ArrayList<String>();
        // Walks adapter positions rather than laid-out rows, and keeps only message items, so
        // headers drop out by type.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MailMessage) {
                subjects.add(((MailMessage) item).getSubject());
            }
        }
        return subjects;
    }

    /** Types a query into the field and presses the keyboard's search key. */
    private static void search(SearchFragment screen, String query) throws InterruptedException {
        field(screen).setText(query);
        field(screen).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchListsMatchesAcrossFoldersAndOpensOne() throws Exception {
        SearchFragment screen = open("boris");
        waitFor(() -> !subjects(screen).isEmpty());
        assertEquals(Arrays.asList("Agenda and chart", "Quarterly plan", "Unfinished note"), subjects(screen));
        ListView list = screen.listView.getRefreshableView();
        // Positions count the list's headers. A child index equals its position only while the
        // list is at the top.
        int first = list.getHeaderViewsCount();
        List<String> folders = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            folders.add(((TextView) list.getChildAt(first + i).findViewById(R.id.folder)).getText().toString());
        }
        assertEquals(Arrays.asList("Inbox", "Work", "Drafts"), folders);

        // The second result, in folder Work, must open with that folder's id, 1001.
        list.performItemClick(list.getChildAt(first + 1), first + 1, first + 1);
        Intent read = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        MailViewFragment.HeaderInfo<?> header = (MailViewFragment.HeaderInfo<?>) read.getSerializableExtra("extra_mail_header_info");
        assertEquals(1001, header.getFolderId());
        // leaving the screen unregisters the page loader of the results from the mail service
        controller.pause().stop().destroy();
    }

    @Test
    public void aQueryWithNoMatchShowsNothingFoundAndAnEmptyOneListsNothing() throws Exception {
        SearchFragment screen = open("");
        String nothingFound = app.getString(R.string.mapp_search_list_nothing_finded);
        search(screen, "zebra");
        waitFor(() -> emptyText(screen).equals(nothingFound));
        assertEquals(nothingFound, emptyText(screen));
        assertEquals(Collections.emptyList(), subjects(screen));

        search(screen, "boris");
        // Waits for results first, so the empty query is seen to clear a filled list.
        waitFor(() -> !subjects(screen).isEmpty());
        search(screen, "");
        waitFor(() -> emptyText(screen).equals(nothingFound));
        assertEquals(nothingFound, emptyText(screen));
        assertEquals(Collections.emptyList(), subjects(screen));
    }

    @Test
    public void typingShowsPeopleAndWordsAndAPickedPersonIsSearched() throws Exception {
        SearchFragment screen = open("");
        AutoCompleteTextView field = field(screen);
        field.setText("an");
        ListAdapter suggestions = field.getAdapter();
        // Five rows: two section headers, one person and two words. The person row shows both name
        // and address, hence six texts.
        waitFor(() -> suggestions.getCount() == 5);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            rows.addAll(texts(suggestions.getView(i, null, null)));
        }
        assertEquals(Arrays.asList("People", "Anna Smirnova", "anna@mail.example", "In messages", "anna", "and"), rows);

        field.showDropDown();
        // AutoCompleteTextView keeps its popup in the private field mPopup. Idling 100 ms lets it
        // lay out before the click.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 1 is the person, just under the People header. Picking it puts the address in
        // the field and starts a search.
        popup.performItemClick(1);
        assertEquals("anna@mail.example", field.getText().toString());
        waitFor(() -> !subjects(screen).isEmpty());
        assertEquals(Arrays.asList("Meeting on Friday", "Photos from the trip", "Re: Tickets"), subjects(screen));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only the view's own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
