/*
 * Thin static wrapper over the GCM client library: setupGcm registers the device once, and the
 * other helpers unregister or report the stored registration state.
 */
package ru.pelraro.util.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.my.mail.R;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GCMUtil")
public class GCMUtil {

    private static final Log log = Log.getLog(GCMUtil.class);

    public static void setupGcm(Context context) {
        try {
            // checkDevice and checkManifest throw when the device or manifest cannot use GCM; the
            // catch below turns that, like any other failure, into a silent no-op.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            final String registrationId = GCMRegistrar.getRegistrationId(context);
            // Registration is requested only when no id is stored, so repeated calls on later
            // launches do nothing.
            if (registrationId.equals("")) {
                GCMRegistrar.register(context, new String[] { context.getString(R.string.push_sender_id) });
            }
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    public static void clearGcmRegistration(Context context) {
        final boolean registered = GCMRegistrar.isRegistered(context);
        // unregister is skipped when nothing is registered.
        if (registered) {
            GCMRegistrar.unregister(context);
        }
    }

    public static String getRegistrationId(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    public static boolean isGcmRegistered(Context context) {
        return GCMRegistrar.isRegistered(context);
    }
}
