/*
 * Delivers pushes to the app as the GCM client does and runs the services they start. It then
 * checks the notification shown, where tapping it leads, and what reaches the local server.
 * Registration at start must send the account's push settings with the registration id as the
 * token. The application, the server, mailbox access and idling come from ComposeTestBase. Every
 * push goes through one helper that builds the bundle for the one account and then runs started
 * services for a fixed number of rounds.
 */
package ru.pelraro.util.gcm;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.my.mail.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import ru.pelraro.MailApplication;
import ru.pelraro.accounts.AccountEvents;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.fragments.mailbox.newmail.StandInMailbox;
import ru.pelraro.host.HostServices;
import ru.pelraro.ui.ReadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes handed to the app as the push client does (GCMRegistrar.deliverMessage), with the
 * services they start run as the system would run them.
 */
public class PushNotificationTest extends ComposeTestBase {
    private NotificationManager notifications;

    /** The registration the app asked for at its start sends the account's settings to the stand-in. */
    @Before
    public void register() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runServices();
        // The server keeps push settings per account, and the token must be the registration id
        // the app obtained.
        assertEquals(GCMRegistrar.getRegistrationId(app), server.pushSettings("ivan@mail.example").get("token"));
    }

    @Test
    public void newMailPushShowsSenderAndSubjectOpensTheMessageAndACountOfZeroClearsItAndItsCount() throws Exception {
        String id = mailbox("ivan@mail.example", "secret1").idOf(StandInMailbox.INBOX, "Meeting on Friday");
        push("4", "sender", "Anna Smirnova <anna@mail.example>", "text", "Meeting on Friday", "id", id, "folder_id", "0");
        Notification shown = shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID);
        assertEquals("Anna Smirnova <anna@mail.example>", shadowOf(shown).getContentTitle().toString());
        assertEquals("Meeting on Friday", shadowOf(shown).getContentText().toString());
        assertNotNull(shown.sound);

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent is resolved through the package manager, so this checks that the manifest
        // routes it to the reading activity.
        assertEquals(ReadActivity.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        HostServices.bindAppServices();
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, tapped).setup().get();
        TextView subject = (TextView) read.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.mailbox_mailmessage_content_theme);
        // Loading is asynchronous, so the main looper is idled up to 300 times until the subject
        // shows.
        for (int i = 0; i < 300 && !subject.getText().toString().equals("Meeting on Friday"); i++) {
            idle();
        }
        assertEquals("Meeting on Friday", subject.getText().toString());
        // Opening the message is expected to have marked it read on the server.
        assertEquals(0, mailbox("ivan@mail.example", "secret1").find(StandInMailbox.INBOX, "Meeting on Friday").getInt("Unread"));

        // two pushes after that open the folder; dismissing the notification makes the next one the first again
        push("4", "sender", "Boris Orlov <boris@mail.example>", "text", "Agenda and chart", "id", id, "folder_id", "0");
        push("4", "sender", "Boris Orlov <boris@mail.example>", "text", "Agenda and chart", "id", id, "folder_id", "0");
        shown = shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID);
        // With a second push pending, the tap action switches from showing one message to showing
        // the folder.
        assertEquals(app.getString(R.string.action_show_push_message_in_folder), shadowOf(shown.contentIntent).getSavedIntent().getAction());
        // Sending the delete intent acts as the user dismissing the notification, and the idle
        // runs what that triggers.
        shown.deleteIntent.send();
        idle();
        push("4", "sender", "Boris Orlov <boris@mail.example>", "text", "Agenda and chart", "id", id, "folder_id", "0");
        shown = shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.action_show_push_message), shadowOf(shown.contentIntent).getSavedIntent().getAction());
        // A push of event 10 with a counter of 0 is expected to remove the notification.
        push("10", "counter", "0");
        assertNull(shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID));
        // a count of 0 also makes the next push the first
        push("4", "sender", "Boris Orlov <boris@mail.example>", "text", "Agenda and chart", "id", id, "folder_id", "0");
        shown = shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID);
        assertEquals("Agenda and chart", shadowOf(shown).getContentText().toString());
        assertEquals(app.getString(R.string.action_show_push_message), shadowOf(shown.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void pushInQuietHoursMakesNoSound() throws Exception {
        // notifications only from an hour from now to two hours from now
        Calendar now = Calendar.getInstance();
        // Minutes since midnight: at 23:30 this is 1410, so the window becomes 30 to 90, wrapped
        // past midnight by the modulo 1440.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_border_all_time", false)
                .putInt("push_border_from", (minutes + 60) % 1440).putInt("push_border_to", (minutes + 120) % 1440).commit();
        push("4", "sender", "Anna Smirnova <anna@mail.example>", "text", "Meeting on Friday", "id", "1", "folder_id", "0");
        // The current time falls outside the allowed window, so no notification is posted.
        assertNull(shadowOf(notifications).getNotification(ShowNotificationTask.NOTIFICATION_ID));
    }

    @Test
    public void badCookiePushSignsInAgainAndResendsTheSettingsAndSigningOutUnsubscribes() throws Exception {
        // The value stored under mpop before the push; after event 20 it must differ, showing the
        // settings were sent again under a new sign-in.
        Object oldCookie = server.pushSettings("ivan@mail.example").get("mpop");
        push("20", "time_to_live", "3600");
        assertNotNull(server.pushSettings("ivan@mail.example"));
        assertNotEquals(oldCookie, server.pushSettings("ivan@mail.example").get("mpop"));

        AccountEvents.onLogout(((MailApplication) app).getDataManager().getMailboxContext().getProfile());
        // Unsubscribing runs through started services, so they are run up to 50 times until the
        // server holds no settings for the account.
        for (int i = 0; i < 50 && server.pushSettings("ivan@mail.example") != null; i++) {
            runServices();
        }
        assertNull(server.pushSettings("ivan@mail.example"));
    }

    private void push(String event, String... data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        bundle.putString("account", "ivan@mail.example");
        // data is read as key and value pairs, so it must hold an even number of strings; an odd
        // count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        GCMRegistrar.deliverMessage(app, bundle);
        runServices();
    }

    /** Runs the services the app started, and those they start, each on its intent. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Twenty rounds of idling and draining let services started by other services, or by work
        // posted to the main looper, run too.
        for (int i = 0; i < 20; i++) {
            idle();
            // Drains every intent started so far; those whose class is not an IntentService are
            // taken off without running.
            for (Intent intent; (intent = shadowOf((Application) app).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    // The cast is checked by isAssignableFrom just above.
                    Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
                }
            }
        }
    }
}
