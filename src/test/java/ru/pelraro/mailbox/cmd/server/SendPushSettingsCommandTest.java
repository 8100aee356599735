/*
 * Runs SendPushSettingsCommand against the server with a given registration id and profile and
 * checks the resulting status. The result is OK with "fakeregid" and the test profile, and ERROR
 * in both cases that pass an empty id.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.gcm.PushProfiles;

public class SendPushSettingsCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "push.user@test.example";
    }

    public void testSendPushSuccess() {
        SendPushSettingsCommand sendPushCommand = sendPush("fakeregid", getTestProfile());
        assertEquals(ServerRequest.Status.OK, sendPushCommand.getStatus());
    }

    public void testSendPushWrongPassword() {
        // Besides the wrong password, this case also passes an empty registration id, which on its
        // own is the ERROR case in testSendPushEmptyRegId.
        removeAccount(getTestProfile());
        SendPushSettingsCommand sendPushCommand = sendPush("", new MailboxProfile(getTestAddress(), "fakepassword"));
        assertEquals(ServerRequest.Status.ERROR, sendPushCommand.getStatus());
    }

    public void testSendPushEmptyRegId() {
        SendPushSettingsCommand sendPushCommand = sendPush("", getTestProfile());
        assertEquals(ServerRequest.Status.ERROR, sendPushCommand.getStatus());
    }

    private SendPushSettingsCommand sendPush(String regId, MailboxProfile profile) {
        final List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
        profiles.add(profile);
        // Push is passed as enabled, and the list holds only the given profile.
        PushProfiles pushProfiles = new PushProfiles(getInstrumentation().getTargetContext(), true, regId, profiles);
        // The command always authenticates with getTestProfile(); the profile argument only goes into
        // PushProfiles.
        SendPushSettingsCommand sendPushSettingsCommand = new SendPushSettingsCommand(getInstrumentation().getTargetContext(), getTestProfile(),
                pushProfiles);
        sendPushSettingsCommand.execute();
        return sendPushSettingsCommand;
    }
}
