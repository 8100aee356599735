/*
 * Robolectric tests that drive the settings screen through its preference list and dialogs, then
 * check the stored settings and the service intents the screen starts. Each step that touches the
 * UI idles the main looper, so work the screen posts has run before the assertions. nextStarted
 * reads intents in start order from the application's started-service queue and drops every intent
 * it passes over, so a later call cannot find an intent that an earlier call skipped. The
 * social-filter test first runs SavePushSettingsCommand against a local MailServer and stops the
 * server before the screen opens.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import mailserver.MailServer;
import ru.pelraro.mailbox.cmd.server.SavePushSettingsCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.syncadapter.SystemContactsManagerService;
import ru.pelraro.util.gcm.GCMIntentService;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void signatureIsWhatComposeGetsAndAddressBookSwitchStartsContactsService() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Opens the signature dialog. Its first EditText is the text field, and the view whose
        // text is "OK" confirms it.
        click(list, "signature");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class, null).setText("Best,\nIvan");
        find(dialog, TextView.class, "OK").performClick();
        assertEquals("Best,\nIvan", BaseSettingsActivity.getSignature(activity));

        // Clicking the same row twice toggles the address-book setting, so the first click must
        // start the enable action and the second the disable action.
        click(list, "addressbook_sync");
        Intent started = nextStarted(SystemContactsManagerService.class.getName());
        assertEquals("enable_merge_local_contacts", started.getAction());
        click(list, "addressbook_sync");
        assertEquals("disable_merge_local_contacts", nextStarted(SystemContactsManagerService.class.getName()).getAction());
    }

    @Test
    public void socialFilterTurnedOnIsStoredAndSentAndRolledBackWhenTheSendFails() throws Exception {
        // The server's address is stored under server_address before the command runs, so the
        // command reaches this server.
        MailServer server = new MailServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        new SavePushSettingsCommand(app, null, new BaseMailboxContext(new MailboxProfile("ivan@mail.example", "secret1"))).execute();
        server.stop();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // the push registration the app asked for at start
        Robolectric.buildIntentService(GCMIntentService.class, nextStarted(GCMIntentService.class.getName())).create().handleIntent();

        CustomSwitchScreenPreference social = (CustomSwitchScreenPreference) activity.findPreference("push_filtration_social_screen");
        assertTrue(social.isEnabled());
        // A tree click opens the preference's dialog, and the switch in that dialog is then turned
        // on.
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), social);
        ((Switch) social.getDialog().findViewById(R.id.switchWidget)).setChecked(true);

        // The filter and its excluded networks, here 1 and 2, are already stored before the send
        // below is answered.
        assertTrue(BaseSettingsActivity.isSocialNetworkFilterEnabled(app));
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), BaseSettingsActivity.getExcludedSocialNetworks(app));
        // Turning the filter on starts the settings send for all accounts, and its ResultReceiver
        // carries the outcome back to the screen.
        Intent send = nextStarted("ru.pelraro.util.gcm.SendSettingsService");
        assertEquals("send_all_accounts_settings", send.getAction());
        ResultReceiver receiver = send.getParcelableExtra("result_receiver");
        // After result code 111 the preference is disabled.
        receiver.send(111, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(social.isEnabled());

        // Result code 133 enables the preference again and rolls the change back: the switch is
        // off, the filter is off and no networks are excluded.
        receiver.send(133, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(social.isEnabled());
        assertFalse(social.isChecked());
        assertFalse(BaseSettingsActivity.isSocialNetworkFilterEnabled(app));
        assertTrue(BaseSettingsActivity.getExcludedSocialNetworks(app).isEmpty());
    }

    @Test
    public void pushSwitchNeedsNetworkAndRegistrationThenSendsPushOff() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Preference push = activity.findPreference("push");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the flip only shows the restore-connection
        // toast and push stays on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        flipSwitch(list, push);
        assertTrue(BaseSettingsActivity.isPushEnabled(activity));
        assertEquals(activity.getString(R.string.mapp_restore_inet), ShadowToast.getTextOfLatestToast());

        // With a connected Wi-Fi network but no push registration yet, the flip is refused again,
        // this time with the unregistered toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        flipSwitch(list, push);
        assertTrue(BaseSettingsActivity.isPushEnabled(activity));
        assertEquals(activity.getString(R.string.settings_push_unregistered), ShadowToast.getTextOfLatestToast());

        // Handling the registration intent the screen started lets the next flip go through,
        // turning push off and sending the settings.
        Robolectric.buildIntentService(GCMIntentService.class, nextStarted(GCMIntentService.class.getName())).create().handleIntent();
        flipSwitch(list, push);
        assertFalse(BaseSettingsActivity.isPushEnabled(activity));
        // The default of true makes a missing extra fail the check, not only a true one.
        assertFalse(nextStarted("ru.pelraro.util.gcm.SendSettingsService").getBooleanExtra("push_enabled_in_settings", true));
    }

    /** Flips the switch on the row of a preference in the settings list. */
    private static void flipSwitch(ListView list, Preference preference) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                View row = list.getAdapter().getView(i, null, list);
                Switch widget = find(row, Switch.class, null);
                widget.setChecked(!widget.isChecked());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + preference.getKey());
    }

    private static Intent nextStarted(String service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    /**
     * Clicks the row whose Preference has this key, passing no view and using the position as the
     * id.
     */
    private static void click(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + key);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
