/*
 * A fragment base that starts and binds the MailBoxManager service and exposes the manager to
 * subclasses through hooks. The manager is non-null only between a connection and a disconnect or
 * unbind.
 */
package ru.pelraro.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.holoeverywhere.app.Fragment;

import ru.pelraro.mailbox.MailBoxManager;

public class MailBoxBindingFragment extends Fragment {

    private final ServiceConnection mailBoxConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mailBoxManager = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after the fragment has detached is ignored, so the hook
            // always runs with an activity present.
            if (getActivity() != null) {
                mailBoxManager = ((MailBoxManager.LocalBinder) service).getManager();
                onMailBoxConnected();
            }
        }
    };
    private MailBoxManager mailBoxManager;

    protected void onMailBoxConnected() {}

    protected void onMailBoxDisconnecting() {}


    public void bindMailBox() {
        Intent intent = new Intent(getActivity(), MailBoxManager.class);
        // Starting the service before binding keeps it running apart from this binding.
        getActivity().startService(intent);
        getActivity().bindService(intent, mailBoxConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindMailBox() {
        if (mailBoxManager != null) {
            // Subclasses get this hook while the manager is still set.
            onMailBoxDisconnecting();
            getActivity().unbindService(mailBoxConnection);
            mailBoxManager = null;
        }
    }

    public MailBoxManager getMailBoxManager() {
        return mailBoxManager;
    }
}
