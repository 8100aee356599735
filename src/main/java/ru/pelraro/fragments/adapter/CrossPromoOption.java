/*
 * Opens another app by package name when run. If the app is installed, its launcher intent is
 * started with the current account login as an extra. Otherwise its store page opens through a
 * market: link when some activity handles that link, or through a browser chooser when none does.
 * Flurry events are logged when a stats listener is set, and a toast reports failure when the
 * installed app cannot be launched.
 */
package ru.pelraro.fragments.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@Log.LogConfig(level = Log.Level.W, tag = "CrossPromoOption")
public class CrossPromoOption implements Runnable {
    public String packageName;
    public ru.pelraro.fragments.mailbox.CrossPromoItem.StatsListener statsListener;
    private final CommonDataManager dataManager;
    public PackageManager packageManager;
    private final Context context;
    private static final Log log = Log.getLog(CrossPromoOption.class);

    public CrossPromoOption(String packageName, ru.pelraro.fragments.mailbox.CrossPromoItem.StatsListener statsListener, Context context) {
        this.packageName = packageName;
        this.statsListener = statsListener;
        this.context = context;
        packageManager = context.getPackageManager();
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
    }

    @Override
    public void run() {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which sends control to the store branch.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Intent intent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);
            // getLaunchIntentForPackage can return null for a package with no launcher activity,
            // in which case the failure message is shown.
            if (intent == null) {
                throw new ActivityNotFoundException();
            }
            // Needs a mailbox context with a profile; the launched app receives the login under
            // the account_login extra.
            intent.putExtra("account_login", dataManager.getMailboxContext().getProfile().getLogin());
            if (statsListener != null) {
                com.flurry.android.FlurryAgent.logEvent(statsListener.getLaunchEvent());
            }
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName));

            // Checks that some activity resolves the market link before starting it, because
            // startActivity would otherwise throw ActivityNotFoundException.
            boolean marketAvailable = packageManager.queryIntentActivities(intent, 0).size() > 0;
            if (statsListener != null) {
                com.flurry.android.FlurryAgent.logEvent(statsListener.getMarketEvent());
            }

            if (marketAvailable) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + packageName)));
            } else {
                // The web fallback marks the intent browsable and wraps it in a chooser titled
                // Choose.
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(Intent.createChooser(webIntent, "Choose"));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.cross_promo_failed_msg, packageName), Toast.LENGTH_SHORT).show();
        }
    }
}
