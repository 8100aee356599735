package ru.pelraro.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in binding services under Robolectric, which connects a bindService only to
 * a binder it was given: creates each service the app's manifest declares and hands its binder
 * to the binds that name it. Holds the device's sticky battery state.
 */
public class HostServices {

    /**
     * Builds one instance per declared service, at call time. Only binds made after this call get
     * the binders.
     */
    @SuppressWarnings("unchecked")
    public static void bindAppServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device always holds the sticky battery state, which the sync adapter reads on creation
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // A manifest with no services leaves nothing registered.
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            // The binder is registered for the explicit intent naming the app and this class.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }
}
