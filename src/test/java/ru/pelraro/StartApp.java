package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import mailserver.MailServer;
import ru.pelraro.auth.request.HttpRequest;
import ru.pelraro.host.HostAccountManager;
import ru.pelraro.host.HostServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app; not a test (the README's start command runs it by name). Starts the stand-in
 * mail server, points the app at it, opens the launcher activity under Robolectric and follows the
 * activities it starts (the account and bound services are the host's: HostAccountManager,
 * HostServices) to the screen it
 * leads to; prints that screen's visible texts and saves target/start.png. With
 * -Dstart.account=EMAIL (and -Dstart.password) that account is stored first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = HostAccountManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MailServer server = new MailServer(0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_address", "127.0.0.1:" + server.getPort()).commit();
            System.setProperty(HttpRequest.OUTSIDE_ADDRESS, "127.0.0.1:" + server.getPort());
            HostServices.bindAppServices();
            String account = System.getProperty("start.account", "");
            if (!account.isEmpty()) {
                AccountManager.get(app).addAccountExplicitly(new Account(account, "com.my.mail"),
                        System.getProperty("start.password"), null);
            }
            Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            System.out.println("screen: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent) {
        Activity activity = null;
        while (intent != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                name = info.activityInfo.name;
            }
            Class<? extends Activity> cls;
            try {
                cls = (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("opens " + name + ", which is not built yet");
                break;
            }
            System.out.println("opens " + name);
            activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    private static void printTexts(View view) {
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
