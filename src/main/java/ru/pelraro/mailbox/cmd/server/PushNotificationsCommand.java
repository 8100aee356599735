/*
 * Runs two push-settings requests one after another and keeps the status of the second. The
 * constructor queues a SavePushSettingsCommand subclass. When that command is done, its onDone
 * builds PushProfiles from the push-enabled setting, the GCM registration id and the given
 * accounts. It then adds a SendPushSettingsCommand to this outer request, whose own onDone copies
 * its status here and logs an analytics event.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.BaseRequest;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.gcm.GCMUtil;
import ru.pelraro.util.gcm.PushProfiles;

public class PushNotificationsCommand extends BaseRequest {
    /**
     * Stays null until the SendPushSettingsCommand added in onDone has finished.
     */
    private ServerRequest.Status status;

    public PushNotificationsCommand(Context context, ApiHandler dispatcher, MailboxContext accessor,
            List<MailboxProfile> accounts) {
        addCommand(new PushRegistrationCommand(context, dispatcher, accessor, accounts));
    }

    public ServerRequest.Status getResultStatus() {
        return status;
    }

    private class PushRegistrationCommand extends SavePushSettingsCommand {
        private final List<MailboxProfile> profiles;

        public PushRegistrationCommand(Context context, ApiHandler dispatcher, MailboxContext accessor, List<MailboxProfile> accounts) {
            super(context, dispatcher, accessor);
            this.profiles = accounts;
        }

        @Override
        protected void onDone() {
            PushProfiles pushProfiles = new PushProfiles(getContext(), BaseSettingsActivity.isPushEnabled(getContext()),
                    GCMUtil.getRegistrationId(getContext()), profiles);
            // profiles.get(0) needs a non-empty account list, since an empty one throws
            // IndexOutOfBoundsException; the first profile's active session supplies the cookie
            // for the request.
            PushNotificationsCommand.this.addCommand(new SendPushSettingsCommand(getContext(), profiles.get(0), pushProfiles) {
                @Override
                protected void onDone() {
                    PushNotificationsCommand.this.status = getStatus();
                    AnalyticsManager.logEvent(context, "notifications");
                }

            });
        }
    }
}
