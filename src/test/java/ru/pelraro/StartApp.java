package ru.pelraro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import mailserver.MailServer;
import ru.pelraro.auth.request.HttpRequest;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostContacts;
import ru.pelraro.host.HostServices;
import ru.pelraro.host.HostStorage;
import ru.pelraro.host.HostSyncManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app; not a test (the README's start command runs it by name). Starts the stand-in
 * mail server, points the app at it, opens the launcher activity under Robolectric and follows the
 * activities it starts, handing each finished one's result back to the one that asked for it (the
 * account service, bound services, sync manager, system contacts and storage are the host's:
 * HostAccountManager, HostServices, HostSyncManager, HostContacts, HostStorage). With
 * -Dstart.account=EMAIL and -Dstart.password it signs in as a user would: "Other" on the service
 * chooser, the login form, sign in. Prints the screen it leads to with its visible texts and saves
 * it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, HostSyncManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<Activity> mScreens = new ArrayDeque<Activity>();
    private final Deque<Intent> mIntents = new ArrayDeque<Intent>();

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port, and getPort gives the one chosen.
        MailServer server = new MailServer(0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Written before the launcher opens, so the first screen already talks to the local
            // server.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
            // Requests that read the outside address from system properties also reach the local
            // server.
            System.setProperty(HttpRequest.OUTSIDE_ADDRESS, "127.0.0.1:" + server.getPort());
            HostServices.bindAppServices();
            HostContacts.install();
            HostStorage.mount();
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // Empty, the default, skips signing in and reports the first screen.
            String account = System.getProperty("start.account", "");
            if (!account.isEmpty()) {
                mScreens.peek().findViewById(R.id.button_login_other).performClick();
                // Waits for the login form that the click opens before filling it.
                settle();
                ((TextView) mScreens.peek().findViewById(R.id.login)).setText(account);
                ((TextView) mScreens.peek().findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                System.out.println("signs in as " + account);
                mScreens.peek().findViewById(R.id.sign_in).performClick();
                settle();
            }
            Activity screen = mScreens.peek();
            System.out.println("screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // Native graphics mode is needed to draw real pixels. The size is the decor view's
            // after layout.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            // The server is stopped even when a screen or step fails.
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            // An implicit intent is resolved to the activity the package manager picks.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        System.out.println("opens " + name);
        // The activity gets a copy of the intent. The original is kept for handing the result
        // back.
        mScreens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), new Intent(intent)).setup().get());
        mIntents.push(intent);
        settle();
    }

    /** Runs the app until it waits for the user: opens what it starts, returns what finishes. */
    private void settle() throws Exception {
        // Up to 100 rounds of 20 ms, about 2 s, with nothing new. A returned result starts the
        // count again.
        for (int quiet = 0; quiet < 100; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // open settles again itself, so this round stops here.
                open(next);
                return;
            }
            // The first screen is never popped, so there is always one to print.
            if (mScreens.size() > 1 && mScreens.peek().isFinishing()) {
                Activity done = mScreens.pop();
                Intent request = mIntents.pop();
                shadowOf(mScreens.peek()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                quiet = 0;
            }
        }
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
