package ru.pelraro.fragments.mailbox;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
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

    protected void openMainScreen() throws Exception {
        ivan = mailbox("ivan@mail.example", "secret1");
        HostServices.bindAppServices();
        screen = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        mails = (MailsFragment) screen.getSupportFragmentManager().getFragments().get(0);
        settle();
    }

    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            idle();
        }
    }

    protected void sendToIvan(String subject) throws Exception {
        mailbox("anna@mail.example", "secret2").send("ivan@mail.example", "", subject, "Hello");
    }

    protected ListView list() {
        return mails.listView.g();
    }

    /** The shown row of a message with this subject; null if none. */
    protected View row(String subject) {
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
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    protected static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Pulls the list down by a finger's drag past its header and lets go. */
    protected void pull() {
        long t = SystemClock.uptimeMillis();
        int[] ys = {100, 130, 400, 700};
        for (int i = 0; i < ys.length; i++) {
            mails.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 200, ys[i], 0));
        }
        mails.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 700, 0));
    }
}
