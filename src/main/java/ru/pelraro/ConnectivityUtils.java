/*
 * Reports whether any network is connected or connecting, and holds one process-wide
 * MailBoxManager reference.
 */
package ru.pelraro;

import android.content.Context;
import android.net.ConnectivityManager;

import ru.pelraro.mailbox.MailBoxManager;

@Log.LogConfig(tag = "App", level = Log.Level.I)
public final class ConnectivityUtils {

    /**
     * volatile makes a write on one thread visible to reads on others.
     */
    public volatile static MailBoxManager mailBoxManager = null;

    public static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing or there is no active network; a network still
        // connecting counts as available.
        return cm != null ? cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
    }

}
