/*
 * Runs two subcommands for a profile, queued in this order: UpdateSessionWithProfileCommand, then
 * CompleteInvalidSessionsCommand, which gets a null mailbox context. When the whole request is
 * done, the ApiHandler is told that the profile changed.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.BaseRequest;
import ru.pelraro.mailbox.cmd.CompleteInvalidSessionsCommand;
import ru.pelraro.mailbox.cmd.UpdateSessionWithProfileCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;

public class SessionLoginCommand extends BaseRequest {
    private final ApiHandler apiHandler;
    private final MailboxProfile profile;

    public SessionLoginCommand(final Context context, ApiHandler apiHandler, MailboxProfile profile, Dao<Session, String> sessionsDao, Dao<MailboxProfile, String> profilesDao) {
        this.apiHandler = apiHandler;
        this.profile = profile;

        addCommand(new UpdateSessionWithProfileCommand(profile, sessionsDao, profilesDao));
        // The mailbox context argument is null because this command is built from a profile, not
        // from a mailbox context.
        addCommand(new CompleteInvalidSessionsCommand(context, apiHandler, null, profile, sessionsDao, profilesDao));
    }

    @Override
    protected void onDone() {
        // The parent's completion runs before the profile change is reported.
        super.onDone();
        apiHandler.onProfileChanged(profile);
    }
}
