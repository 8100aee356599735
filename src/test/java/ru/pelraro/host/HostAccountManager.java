/*
 * Robolectric shadow that answers addAccount and getAuthToken by calling the app's own
 * authenticator binder. Both go through call, which binds the authenticator service, runs one
 * authenticator method with a Future as its response and posts the caller's callback to the main
 * looper. The Future keeps only the first answer and turns it into a result or an exception in
 * getResult. getAuthToken also stores a token, but only if the authenticator has already returned
 * it by the time call comes back.
 */
package ru.pelraro.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's account service under Robolectric: addAccount and getAuthToken go, over its binder,
 * to the authenticator service the app's manifest declares for android.accounts.AccountAuthenticator,
 * as the system's account manager hands them on; a returned token is stored for the account.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * One authenticator method to invoke, given the bound authenticator and the response it must
     * answer through.
     */
    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return call(callback, new Call() {
            @Override
            public void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options);
            }
        });
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Future future = call(callback, new Call() {
            @Override
            public void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException {
                authenticator.getAuthToken(response, account, authTokenType, options);
            }
        });
        // Only an answer given during the call is seen here. An answer that arrives later, or a
        // result bundle carrying an error, stores no token.
        if (future.result != null && future.result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            setAuthToken(account, authTokenType, future.result.getString(AccountManager.KEY_AUTHTOKEN));
        }
        return future;
    }

    private Future call(final AccountManagerCallback<Bundle> callback, Call call) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        final Future future = new Future();
        try {
            // A one-element array lets the runnable posted from another thread hand the binder
            // back.
            final android.os.IBinder[] binder = new android.os.IBinder[1];
            // On the main thread the bind runs directly, because posting and waiting there would
            // block the very looper that must run the post.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                binder[0] = bindAuthenticator();
            } else {
                final CountDownLatch bound = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { binder[0] = bindAuthenticator(); bound.countDown(); } });
                // An interrupt is reported as a RemoteException, so it reaches the Future as a
                // remote error.
                try { bound.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RemoteException(e.toString()); }
            }
            call.run(IAccountAuthenticator.Stub.asInterface(binder[0]), future);
        } catch (RemoteException e) {
            // This error code has no case of its own in getResult, so the caller gets an
            // AuthenticatorException.
            future.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
        }
        // The callback runs only when the main looper is idled. It gets the same Future, whose
        // getResult waits for the answer.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    @SuppressWarnings("unchecked")
    private static android.os.IBinder bindAuthenticator() {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0).get(0);
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            return Robolectric.buildService(cls, intent).create().get().onBind(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The caller's end of one call: the authenticator answers it through its response. */
    private static class Future extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        /**
         * Released by the first onResult or onError. Later answers find the count at zero and are
         * dropped.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private int errorCode;
        private String errorMessage;

        @Override
        public void onResult(Bundle value) {
            if (done.getCount() > 0) {
                result = value;
                done.countDown();
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            if (done.getCount() > 0) {
                errorCode = code;
                errorMessage = message;
                done.countDown();
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Without a timeout of its own, the wait is capped at 30 seconds.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                // No answer in time is reported as a cancellation.
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("no answer");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // An authenticator may return its error inside the result bundle, so the error is
            // moved into the error fields and thrown like an onError. For example, a bundle whose
            // KEY_ERROR_CODE is ERROR_CODE_NETWORK_ERROR ends as an IOException.
            if (result != null && result.containsKey(AccountManager.KEY_ERROR_CODE)) {
                errorCode = result.getInt(AccountManager.KEY_ERROR_CODE);
                errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);
                result = null;
            }
            if (result != null) {
                return result;
            }
            // Cancelled maps to OperationCanceledException, network error to IOException and any
            // other code to AuthenticatorException.
            switch (errorCode) {
                case AccountManager.ERROR_CODE_CANCELED:
                    throw new OperationCanceledException(errorMessage);
                case AccountManager.ERROR_CODE_NETWORK_ERROR:
                    throw new IOException(errorMessage);
                default:
                    throw new AuthenticatorException(errorMessage);
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported, so the call reports every time that it did not cancel.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            // Done once the first answer, whether a result or an error, has arrived.
            return done.getCount() == 0;
        }
    }
}
