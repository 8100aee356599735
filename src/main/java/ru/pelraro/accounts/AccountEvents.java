package ru.pelraro.accounts;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * What follows when the user signs out of an account.
 */
public final class AccountEvents {

    private AccountEvents() {
    }

    /**
     * Closes the account's session on the server, then removes the account, its contacts, push
     * registration and stored rows (MailBoxManager.logout).
     */
    public static void onLogout(MailboxProfile profile) {
        // The manager is null until it is set up. In that case no session is closed and nothing is
        // removed.
        MailBoxManager manager = ConnectivityUtils.mailBoxManager;
        if (manager != null) {
            manager.logout(profile);
        }
    }

    /**
     * The exit has cancelled the requests of the last account; the queue takes requests again so
     * that the sign-out itself runs. The logout stops it once no account is left.
     */
    public static void onAllAccountsLoggedOut() {
        CommandCallbacks.getInstance().clearAll();
    }
}
