package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class AccountUtils {

    /**
     * Hands the mail service the account was added through (stored by BaseAuthActivity) on to the
     * sign-in screen, which picks its logo and domain by it.
     */
    public static void putServiceTypeExtra(Context context, Intent intent, Account account) {
        String serviceType = AccountManager.get(context).getUserData(account, Authenticator.EMAIL_SERVICE_TYPE_EXTRA_KEY);
        // An account stored without a service type adds no extra to the intent.
        if (serviceType != null) {
            intent.putExtra(Authenticator.EMAIL_SERVICE_TYPE_KEY, serviceType);
        }
    }
}
