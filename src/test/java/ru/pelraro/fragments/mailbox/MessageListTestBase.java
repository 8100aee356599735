package ru.pelraro.fragments.mailbox;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.fragments.view.quickactions.QAListView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.fragments.mailbox.newmail.StandInMailbox;
import ru.pelraro.host.HostServices;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The main screen on the signed-in stand-in account (ivan@mail.example); its list is read and
 * driven as the user sees it, and anna@mail.example writes to it.
 */
public abstract class MessageListTestBase extends ComposeTestBase {
    protected SlideStackActivity screen;
    protected MailsFragment mails;
    protected StandInMailbox ivan;

    /**
     * Signs in the account and binds the services before the activity is built. Fragment 0 is
     * taken as the message list. Returns once rows are shown.
     */
    protected void openMainScreen() throws Throwable {
        ivan = mailbox("ivan@mail.example", "secret1");
        HostServices.bindAppServices();
        screen = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        mails = (MailsFragment) screen.getSupportFragmentManager().getFragments().get(0);
        eventually(() -> assertFalse(subjects().isEmpty()));
    }

    /** Lets the app run for a while, for checks that nothing happened. */
    protected static void settle() throws InterruptedException {
        // Runs 100 idle rounds and checks nothing.
        for (int i = 0; i < 100; i++) {
            idle();
        }
    }

    /** Runs the checks until they pass, the app working meanwhile; gives up after about 10 s. */
    protected static void eventually(ThrowingRunnable checks) throws Throwable {
        // Only AssertionError and NullPointerException are retried; the latter covers views that
        // are not there yet. Any other throwable escapes at once. After 701 tries (i = 0 to 700),
        // the last failure is thrown.
        for (int i = 0; ; i++) {
            idle();
            try {
                checks.run();
                return;
            } catch (AssertionError | NullPointerException e) {
                if (i == 700) {
                    throw e;
                }
            }
        }
    }

    protected void sendToIvan(String subject) throws Exception {
        mailbox("anna@mail.example", "secret2").send("ivan@mail.example", "", subject, "Hello");
    }

    protected ListView list() {
        // The pull-to-refresh wrapper holds the ListView that the rows are in.
        return mails.listView.getRefreshableView();
    }

    /** The shown row of a message with this subject; null if none. */
    protected View row(String subject) {
        // Only rows laid out now are searched, so a message scrolled out of view gives null.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView view = (TextView) list().getChildAt(i).findViewById(R.id.subject);
            if (view != null && view.getText().toString().equals(subject)) {
                return list().getChildAt(i);
            }
        }
        return null;
    }

    /** Subjects of the shown rows, top to bottom. */
    protected List<String> subjects() {
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView subject = (TextView) list().getChildAt(i).findViewById(R.id.subject);
            // Children without a subject view are skipped.
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    protected static boolean shows(View row, int id) {
        // A row without this view throws NullPointerException, which eventually() retries.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Swipes a row open to the left and taps its quick action (0 trash, 1 spam, 2 move, 3 flag, 4 read). */
    protected void quickAction(String subject, int slot) throws Throwable {
        eventually(() -> assertNotNull(row(subject)));
        View row = row(subject);
        // Worked numbers: the touch starts 10 px in from the right edge at the row's vertical
        // middle. Five moves follow, 60 px and 100 ms apart, and the release is 300 px to the left
        // at 600 ms.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x - 300, y, 0));
        // The action is clicked only after the list reports this row as the opened one.
        eventually(() -> assertEquals(list().getPositionForView(row), ((QAListView) list()).getOpenedPosition()));
        ((ViewGroup) ((QuickActionView) row).getActionsLayout()).getChildAt(slot).performClick();
        idle();
    }

    /** Selects rows: the first by a long press, the others by their check boxes. */
    protected void select(String... subjects) throws Throwable {
        // This waits only for the last row. All listed rows must be on screen together, or row()
        // gives null and the click throws.
        eventually(() -> assertNotNull(row(subjects[subjects.length - 1])));
        View first = row(subjects[0]);
        // The long press on the first row starts the selection, and the check boxes add the rest
        // after it.
        list().getOnItemLongClickListener().onItemLongClick(list(), first, list().getPositionForView(first), 0);
        for (int i = 1; i < subjects.length; i++) {
            row(subjects[i]).findViewById(R.id.checkbox).performClick();
        }
        idle();
        assertTrue(mails.getBottomBar().isShown());
    }

    /** Whether the screen shows this text. */
    protected boolean showsText(String text) {
        return hasText(mails.getView(), text);
    }

    /** Taps the top bar's item with this text. */
    protected void tapTopBar(String text) throws InterruptedException {
        View bar = mails.getView().findViewById(R.id.top_bar);
        // Every TextView under the bar is searched depth first, and the first with an equal text
        // is tapped.
        for (TextView view : find(bar, new ArrayList<TextView>())) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static List<TextView> find(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Taps the bottom bar's button that shows this icon. */
    protected void tapBottom(int icon) throws InterruptedException {
        mails.getBottomBar().findViewWithTag(icon).performClick();
        idle();
    }

    /** Taps the item of the dialog's list that shows this text. */
    protected static void tapDialogItem(String text) throws InterruptedException {
        idle();
        // Idles first so that the latest dialog's list is filled.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (hasText(item, text)) {
                // The children are only the visible items, so the adapter position is the first
                // visible position plus the child index.
                items.performItemClick(item, items.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + dialogTexts());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // A TextView answers by its own text only, and it must be equal as a whole.
            return ((TextView) view).getText().toString().equals(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    protected void openFolder(long id) throws InterruptedException {
        ((MailApplication) app).getDataManager().setFolderId(id);
        idle();
    }

    /** Pulls the list down by a finger's drag past its header and lets go. */
    protected void pull() {
        // Worked numbers: down at y 100, then moves to 130, 400 and 700 in 20 ms steps, and up at
        // 700 after 100 ms. That makes 600 px of drag.
        long t = SystemClock.uptimeMillis();
        int[] ys = {100, 130, 400, 700};
        for (int i = 0; i < ys.length; i++) {
            // Sent to the wrapper rather than list(), so that the wrapper sees the drag.
            mails.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200, ys[i], 0));
        }
        mails.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 700, 0));
    }
}
