package ru.pelraro.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in binding services under Robolectric, which connects a bindService only to
 * a binder it was given: creates each service the app's manifest declares and hands its binder
 * to the binds that name it.
 */
public class HostServices {

    @SuppressWarnings("unchecked")
    public static void bindAppServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
                Intent intent = new Intent(app, cls);
                Service service = Robolectric.buildService(cls, intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            } catch (ClassNotFoundException | RuntimeException e) {
                // a declared service still excluded from the build, or one that cannot start on the host
            }
        }
    }
}
