package ru.pelraro.auth;

import android.accounts.Account;

/**
 * The name and type of the account a sign-in is for. The name may be null while the user has not
 * given one yet (an OAuth sign-in started from the service chooser).
 */
public class AccountIdentity {
    public final String accountName;
    public final String accountType;

    public AccountIdentity(Account account) {
        this(account.name, account.type);
    }

    public AccountIdentity(String accountName, String accountType) {
        this.accountName = accountName;
        this.accountType = accountType;
    }

    /**
     * Throws IllegalArgumentException unless the name is an e-mail address with a domain.
     */
    public void validateName() {
        // A null name is checked as the empty string, so it fails like a name without a domain.
        Authenticator.extractDomain(accountName == null ? "" : accountName);
    }
}
