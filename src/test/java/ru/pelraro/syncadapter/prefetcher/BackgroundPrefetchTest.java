/*
 * Signs one account in against a local MailServer with a charged battery, Wi-Fi and mounted
 * storage. Prefetching is then driven through the sync manager and through new-mail pushes, and
 * the results are checked in the local database and the external attachment cache. A push's
 * intents are run by hand, and then the sync it requested is run for the account. The offline
 * checks stop the server before opening a message, so the content must come from what prefetching
 * stored. Helpers wait by polling with HostSyncManager.await or by filling both request workers
 * with blocking commands.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.google.android.gcm.GCMRegistrar;

import mailserver.MailServer;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.newmail.ComposeTestBase;
import ru.pelraro.fragments.mailbox.newmail.StandInMailbox;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostStorage;
import ru.pelraro.host.HostSyncManager;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.gcm.GCMIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Prefetching as the system's sync manager runs it for a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class BackgroundPrefetchTest {

    /**
     * The content authority the prefetch sync runs under; switchNetwork and push run the syncs
     * requested for it.
     */
    private static final String AUTHORITY = "com.my.mailbox.content";

    private MailServer server;
    private Context context;
    private CommonDataManager dataManager;
    private final Account account = new Account("ivan@mail.example", "com.my.mail");
    private MailboxProfile profile;

    @Before
    public void signIn() throws Exception {
        server = new MailServer(0).start();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
        // A sticky battery broadcast at level 90 of scale 100, so the app reads the battery as 90
        // percent charged.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        network(ConnectivityManager.TYPE_WIFI);
        // Mounts external storage, where the attachment cache read by cachedAttachments lives.
        HostStorage.mount();
        AccountManager.get(context).addAccountExplicitly(account, "secret1", null);
        profile = new MailboxProfile(account.name, "secret1");
        profile.setType(Authenticator.Type.DEFAULT);
        MailContentProvider.getAccountDao(context).create(profile);
        dataManager = ((MailApplication) context).getDataManager();
        // The MailBoxManager service is created and the account set before waiting, and the wait
        // ends once the data manager lists at least one account.
        Robolectric.buildService(MailBoxManager.class).create();
        dataManager.setAccount(profile);
        HostSyncManager.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dataManager.getAccounts().isEmpty();
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped in finally so that a failed drain still frees it for the next
        // test.
        try {
            ComposeTestBase.drainRequests();
        } finally {
            server.stop();
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network reported as active is connected and of the given type; no other connectivity
        // state is changed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private List<MailMessage> inbox() throws Exception {
        // Messages of this account in folder 0, the folder the pushes below name.
        return MailContentProvider.getMailsDao(context).queryBuilder().where()
                .eq("account", account.name).and().eq("mFolder", 0L).query();
    }

    private void awaitBodies() throws Exception {
        assertTrue("bodies prefetched", HostSyncManager.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<MailMessage> inbox = inbox();
                for (MailMessage message : inbox) {
                    // A message counts as prefetched only when a content row exists under its
                    // generated id.
                    if (MailContentProvider.getMailsContentDao(context).queryForEq("id", message.getGeneratedId()).isEmpty()) {
                        return false;
                    }
                }
                // The emptiness check keeps an empty inbox from passing, since the loop alone
                // would return true for it.
                return !inbox.isEmpty();
            }
        }));
    }

    /**
     * Waits until the prefetch requests queued so far, and those their completion queues, have run.
     * The arbiter has two workers, so a round takes both at once: a request still running on either
     * is finished, and its completion handled, before the round ends.
     */
    private void drainPrefetch() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Each round starts two commands, one per worker. Each counts started down and waits
            // for the other, so neither finishes until both workers hold one.
            final CountDownLatch started = new CountDownLatch(2);
            final CountDownLatch done = new CountDownLatch(2);
            for (int worker = 0; worker < 2; worker++) {
                CommandCallbacks.getInstance().execute(new Command() {
                    @Override
                    protected void onExecute() {
                        started.countDown();
                        try {
                            // The wait is bounded at ten seconds, so a round that gets only one
                            // free worker still ends.
                            started.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared.
                            Thread.currentThread().interrupt();
                        }
                    }
                }, new CommandCallbacks.CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        done.countDown();
                    }
                }, null);
            }
            // done reaches zero only after both completion listeners have run.
            assertTrue("prefetch drained", HostSyncManager.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done.getCount() == 0;
                }
            }));
        }
    }

    /** The device's network changes: the app hears the broadcast and the system runs the sync it asks for. */
    private void switchNetwork(int type) throws Exception {
        network(type);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        HostSyncManager.runRequested(account, AUTHORITY);
    }

    /** Runs the push service on the intents the push client handed it. */
    private void runGcmService() {
        Intent intent;
        // Every started service intent is taken off the queue, but only those for the GCM intent
        // service are run; the others are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /** A new-mail push for the inbox, and the prefetch sync it asks for. */
    private void push(String sender, String subject, String id) throws Exception {
        Bundle push = new Bundle();
        push.putString("event", "4");
        push.putString("account", account.name);
        push.putString("sender", sender);
        push.putString("text", subject);
        push.putString("id", id);
        push.putString("folder_id", "0");
        // assertTrue fails the test if deliverMessage reports the push was not handed on.
        assertTrue(GCMRegistrar.deliverMessage(context, push));
        runGcmService();
        // Runs the sync the push asked for, under the content authority.
        HostSyncManager.runRequested(account, AUTHORITY);
    }

    private Set<String> cachedAttachments() {
        Set<String> names = new TreeSet<String>();
        collect(new File(context.getExternalCacheDir(), "attachments"), names);
        return names;
    }

    private static void collect(File dir, Set<String> names) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing directory, which the loop condition treats as
        // empty.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collect(files[i], names);
            } else if (!files[i].getName().startsWith(".")) {
                names.add(files[i].getName());
            }
        }
    }

    @Test
    public void checkSyncBringsHeadersThenBodiesSoAMessageOpensOffline() throws Exception {
        HostSyncManager.sync(account, AUTHORITY, new Bundle());
        awaitBodies();
        String id = inbox().get(0).getId();
        // With the server stopped, the command can only get the message from what the sync stored.
        server.stop();
        GetMailMessageCommand open = new GetMailMessageCommand(context, null, new BaseMailboxContext(profile), id, true, false, 0);
        open.execute();
        assertNotNull(open.getContent());
        assertEquals(id, open.getContent().getId());
    }

    @Test
    public void newMailPushPrefetchesAMessageNotYetStoredSoItOpensOffline() throws Exception {
        // Another account sends a message through the server, and the reader's own mailbox view
        // then finds its id by subject.
        new StandInMailbox(server.getPort(), "anna@mail.example", "secret2").send(account.name, "", "Late news", "Just arrived.");
        final String id = new StandInMailbox(server.getPort(), account.name, "secret1").idOf(StandInMailbox.INBOX, "Late news");
        runGcmService(); // the registration asked for at start
        push("Anna Smirnova <anna@mail.example>", "Late news", id);
        // Polls until a message row exists under that id and reports content.
        assertTrue("prefetched", HostSyncManager.await(() -> {
            List<MailMessage> stored = MailContentProvider.getMailsDao(context).queryForEq("_id", id);
            return !stored.isEmpty() && stored.get(0).hasContent();
        }));
        server.stop();
        GetMailMessageCommand open = new GetMailMessageCommand(context, null, new BaseMailboxContext(profile), id, true, false, 0);
        open.execute();
        assertEquals("Late news", open.getContent().getSubject());
    }

    @Test
    public void attachmentsComeOnWifiOnlyUnderTheDefaultSetting() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With attachment prefetch set to NEVER, no attachment files should appear, even after the
        // bodies are in.
        prefs.edit().putString("prefetch_attach", "NEVER").commit();
        HostSyncManager.sync(account, AUTHORITY, new Bundle());
        awaitBodies();
        drainPrefetch();
        assertEquals("[]", cachedAttachments().toString());
        // Removing the key returns prefetch_attach to its default for the rest of the test.
        prefs.edit().remove("prefetch_attach").commit();

        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        runGcmService();
        MailMessage agenda = MailContentProvider.getMailsDao(context).queryForEq("theme", "Agenda and chart").get(0);
        // A push for a message that has attachments, sent while the network is mobile.
        push("Boris Orlov <boris@mail.example>", agenda.getSubject(), agenda.getId());
        drainPrefetch();
        assertEquals("[]", cachedAttachments().toString());

        switchNetwork(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi the default setting fetches both attachments; the sorted set keeps the
        // compared string fixed.
        assertTrue(HostSyncManager.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cachedAttachments().toString().equals("[agenda.txt, chart.png]");
            }
        }));
    }
}
