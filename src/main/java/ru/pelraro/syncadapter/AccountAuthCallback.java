package ru.pelraro.syncadapter;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the finished result of an account request (new credentials, a new account) and reports
 * it: the account's login, a cancel by the user, or a failure.
 */
public abstract class AccountAuthCallback {

    /**
     * Runs the whole request in the constructor, so a subclass's field initialisers have not run
     * yet when a callback fires. getResult blocks until the request ends, so build this off the
     * main thread.
     */
    public AccountAuthCallback(AccountManagerFuture<Bundle> future) {
        try {
            // Exactly one callback fires. The login comes from the result's account name.
            onSuccess(future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        } catch (OperationCanceledException e) {
            onCancel();
        } catch (AuthenticatorException e) {
            onError();
        } catch (IOException e) {
            onError();
        }
    }

    public abstract void onSuccess(String login);

    public abstract void onCancel();

    public abstract void onError();
}
