package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import ru.pelraro.OAuthParams;
import ru.pelraro.UriBuilderProvider;
import ru.pelraro.auth.request.AuthRequest;
import ru.pelraro.auth.request.BaseOAuthRequest;
import ru.pelraro.auth.request.GoogleOAuthLoginRequest;
import ru.pelraro.auth.request.GoogleOAuthSendAgentRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.request.OutlookOAuthLoginRequest;
import ru.pelraro.auth.request.OutlookOAuthSendAgentRequest;
import ru.pelraro.auth.request.Request;

/**
 * One sign-in off the main thread: the strategy of the account's type builds the same bundle the
 * authenticator hands the account manager, and the listener gets it, or the error message, on the
 * main thread. The static methods are the server requests the strategies run.
 */
public class LoginTask extends AsyncTask<Void, Void, Bundle> {

    public interface Listener {
        void onLoginResult(Bundle result, String errorMessage);
    }

    private final Context context;
    private final Authenticator.Type type;
    private final AccountIdentity identity;
    private final Bundle options;
    private final Listener listener;
    private String errorMessage;

    public LoginTask(Context context, Authenticator.Type type, AccountIdentity identity, Bundle options, Listener listener) {
        // The application context is kept, so the running task holds no activity.
        this.context = context.getApplicationContext();
        // This must happen before the strategy runs, so that OAuth providers from
        // AuthParamsFactory have a context.
        AuthParamsFactory.init(context);
        this.type = type;
        this.identity = identity;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        try {
            return type.getStrategy().createAuthBundle(context, identity, options);
        } catch (NetworkErrorException e) {
            // A null bundle with this message stands for a network failure; the message may be
            // null.
            errorMessage = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // This is called even if the host has gone away, so the listener must check that itself.
        listener.onLoginResult(result, errorMessage);
    }

    /** Password sign-in: {auth}/cgi-bin/auth. */
    public static AuthRequest startLoginRequest(Context context, UriBuilderProvider provider, String login, String password) {
        AuthRequest request = new HttpsAuthorizeLoginRequest(context, provider, login, password);
        // execute blocks on the network, so these static methods belong off the main thread.
        request.execute();
        return request;
    }

    /** Google: the refresh token buys a one-time sign-in path, which gives the session. */
    public static AuthRequest loginWithServer(Context context, UriBuilderProvider provider, String refreshToken, OAuthParams params) {
        BaseOAuthRequest tokenRequest = new GoogleOAuthLoginRequest(provider, refreshToken, params);
        tokenRequest.execute();
        // The agent request is built even when the token is null; sendAgent then does not run it.
        return sendAgent(tokenRequest, new GoogleOAuthSendAgentRequest(context, provider, tokenRequest.getToken()), refreshToken);
    }

    /**
     * Google through an account on the device. Without Play services the token is the stored
     * refresh token, so this takes the same way as {@link #loginWithServer}.
     */
    public static AuthRequest loginWithGoogle(Context context, UriBuilderProvider provider, String accountName, String refreshToken,
            OAuthParams params) throws GooglePlayServicesAvailabilityException, UserRecoverableAuthException {
        return loginWithServer(context, provider, refreshToken, params);
    }

    /** Outlook: as {@link #loginWithServer}, with the Outlook token request. */
    public static AuthRequest loginWithOAuth(Context context, UriBuilderProvider provider, String refreshToken, OAuthParams params) {
        BaseOAuthRequest tokenRequest = new OutlookOAuthLoginRequest(provider, refreshToken, params);
        tokenRequest.execute();
        return sendAgent(tokenRequest, new OutlookOAuthSendAgentRequest(context, provider, tokenRequest.getToken()), refreshToken);
    }

    private static AuthRequest sendAgent(BaseOAuthRequest tokenRequest, OAuthSendAgentRequest agentRequest, String refreshToken) {
        // Set before either branch, so the returned request carries it whether or not it runs.
        agentRequest.setAccessToken(refreshToken);
        if (tokenRequest.getToken() != null) {
            agentRequest.execute();
        } else {
            // the token request failed: its status stands for the whole sign-in
            agentRequest.setStatus(tokenRequest.getStatus() == Request.ResponseStatus.IO_ERROR
                    ? Request.ResponseStatus.IO_ERROR : Request.ResponseStatus.ERROR);
        }
        return agentRequest;
    }
}
