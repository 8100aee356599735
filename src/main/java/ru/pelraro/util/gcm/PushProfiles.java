/*
 * Builds one push registration request per mailbox profile, all sharing one token and mailbox
 * flag, and prints them as a bracketed, comma-separated list.
 */
package ru.pelraro.util.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;

public class PushProfiles {
    private final PushRequest[] profiles;
    private final boolean tokenPresent;

    public PushProfiles(Context context, boolean hasMailbox, String gcmToken, List<MailboxProfile> profileList) {
        this.profiles = new PushRequest[profileList.size()];
        boolean ts = true;
        for(int i = 0; i < profileList.size(); ++i) {
            MailboxProfile profile = profileList.get(i);
            this.profiles[i] = new PushRequest(context, hasMailbox, profile, gcmToken);
            // Turns false only when the token is empty and at least one profile exists; an empty
            // profile list leaves it true.
            if(TextUtils.isEmpty(gcmToken)) {
                ts = false;
            }
        }

        this.tokenPresent = ts;
    }

    public String toString() {
        return Arrays.toString(this.profiles);
    }

    public boolean isTokenPresent() {
        return this.tokenPresent;
    }
}
