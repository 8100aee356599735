/*
 * Drives each sign-in attempt and routes its outcome to the host activity through interface
 * checks. login() announces the start, puts the password into an options bundle and runs a
 * LoginTask, whose bundle onLoginResult() dispatches by its keys. For a nested Google or Outlook
 * web sign-in intent, the fragment remembers the type in oauthType and runs that activity for a
 * result; onActivityResult() then calls login() again with the returned refresh token as the
 * password. Each notify helper tries LoginFragmentListener first and otherwise casts to
 * LoginFragmentListener2, so the host must implement one of the two.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import java.util.List;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.Log;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.common.res.ResourceIds;

/**
 * The sign-in work of the authorization screens, without a view. A sign-in runs the account
 * type's strategy through {@link LoginTask}; a session ends in the host's completeLogin, an OAuth
 * type first runs the web sign-in activity the strategy asks for. The host implements
 * {@link LoginFragmentListener} (and {@link ServerParametersListener}) or
 * {@link LoginFragmentListener2}.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "LoginFragment")
public class LoginFragment extends Fragment implements LoginTask.Listener {

    /**
     * The annotation leaves tag and level at their defaults, so Log takes logTag and logLevel: tag
     * "LoginFragment", level D.
     */
    private static final Log LOG = Log.getLog(LoginFragment.class);
    private static final String ARG_ACCOUNT_TYPE = "account_type";
    /**
     * onActivityResult ignores every request code but this one.
     */
    private static final int REQUEST_OAUTH = 1;
    private static final String STATE_OAUTH_TYPE = "oauth_type";

    /**
     * Holds the type the web sign-in was started for, so the refresh token it returns is signed in
     * with that same type; it is kept in the instance state because the activity can be recreated
     * while the web sign-in runs.
     */
    private Authenticator.Type oauthType;

    /**
     * The account type travels in the arguments so it survives recreation; login() reads it back
     * for each AccountIdentity, so the fragment must be created here.
     */
    public static LoginFragment newInstance(String accountType) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_TYPE, accountType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved type can itself be null when no web sign-in was started before the state was
        // saved.
        if (savedInstanceState != null) {
            oauthType = (Authenticator.Type) savedInstanceState.getSerializable(STATE_OAUTH_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_OAUTH_TYPE, oauthType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only LoginFragmentListener hosts are told of the attach.
        if (activity instanceof LoginFragmentListener) {
            ((LoginFragmentListener) activity).onLoginFragmentAttached();
        }
    }

    /**
     * Signs in with the strategy of the given type. The login may be null for an OAuth type: the
     * web sign-in asks for it.
     */
    public void login(String login, String password, Authenticator.Type type) {
        LOG.d("login " + login + " as " + type);
        // A LoginFragmentListener2 host hears onLoginRequested before onLoginStarted.
        if (getActivity() instanceof LoginFragmentListener2) {
            ((LoginFragmentListener2) getActivity()).onLoginRequested();
        }
        notifyLoginStarted();
        Bundle options = new Bundle();
        // For OAuth types this is the refresh token that onActivityResult passes in, not a typed
        // password.
        options.putString(Authenticator.BUNDLE_PARAM_PASSWORD_KEY, password);
        new LoginTask(getActivity(), type, new AccountIdentity(login, getArguments().getString(ARG_ACCOUNT_TYPE)),
                options, this).execute();
    }

    /**
     * Sends the mail server settings the user entered for a domain the service does not know yet;
     * once the service accepts them, signs in with the login and password they carry.
     */
    public void loginWithServerParameters(final MailServerParameters parameters) {
        // The address comes from the auth family, so the server_address setting redirects this
        // request too.
        final MailServerParametersRequest request = new MailServerParametersRequest(new BaseUrlBuilder(getActivity(),
                "auth", ResourceIds.auth_default_scheme, ResourceIds.auth_default_host), parameters);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread; the status is read on the main thread in
                // onPostExecute.
                request.execute();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment was detached while the request ran, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                // On OK, signs in with the DEFAULT type using the login and password the
                // parameters carry. Otherwise the error goes to a ServerParametersListener host
                // first, else a LoginFragmentListener2 host; a host with neither interface hears
                // nothing.
                if (request.getStatus() == Request.ResponseStatus.OK) {
                    login(parameters.getLogin(), parameters.getPassword(), Authenticator.Type.DEFAULT);
                } else if (getActivity() instanceof ServerParametersListener) {
                    ((ServerParametersListener) getActivity()).onServerError(request.getErrorCode(),
                            request.getErrorInfo(), request.getInvalidFields());
                } else if (getActivity() instanceof LoginFragmentListener2) {
                    ((LoginFragmentListener2) getActivity()).onServerParametersInvalid(request.getErrorCode(),
                            request.getErrorInfo(), request.getInvalidFields());
                }
            }
        }.execute();
    }

    @Override
    public void onLoginResult(Bundle result, String errorMessage) {
        // A detached fragment drops the result without telling the host the sign-in stopped.
        if (getActivity() == null) {
            return;
        }
        // The stop notice comes before any outcome, so the host ends its progress state before
        // completeLogin or an error arrives.
        notifyLoginStopped();
        // A null result means LoginTask caught a NetworkErrorException, and the message is that
        // exception's message.
        if (result == null) {
            notifyError(errorMessage);
        } else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            completeLogin(result);
        } else if (result.containsKey(AccountManager.KEY_INTENT)) {
            startSignInActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
        } else if (result.containsKey("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM")) {
            if (getActivity() instanceof ServerParametersListener) {
                ((ServerParametersListener) getActivity()).onServerParametersReady(
                        result.getBoolean("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM"));
            }
        } else if (getActivity() instanceof LoginFragmentListener) {
            ((LoginFragmentListener) getActivity()).onAuthFailed();
        } else {
            ((LoginFragmentListener2) getActivity()).onAuthFailed();
        }
    }

    /**
     * The session cookie is the KEY_AUTHTOKEN value, and the whole result bundle is passed on as
     * extras; only a LoginFragmentListener host also gets onFlowFinished afterwards.
     */
    private void completeLogin(Bundle result) {
        String cookie = result.getString(AccountManager.KEY_AUTHTOKEN);
        String signsAndTokens = result.getString("security_tokens_extra");
        if (getActivity() instanceof LoginFragmentListener) {
            ((LoginFragmentListener) getActivity()).completeLogin(cookie, signsAndTokens, result);
            ((LoginFragmentListener) getActivity()).onFlowFinished();
        } else {
            ((LoginFragmentListener2) getActivity()).completeLogin(cookie, signsAndTokens, result);
        }
    }

    /**
     * The strategies answer an OAuth type without a token with the login screen's intent, which
     * carries the web sign-in activity's intent; that one is run here, and its tokens sign in. An
     * external account registration is finished on this screen, through its server settings form
     * (with the captcha when the registration asks for one).
     */
    private void startSignInActivity(Intent intent) {
        // Google is checked first, so when both nested intents are present the Google one runs
        // with type OAUTH.
        Intent google = intent.getParcelableExtra("login_extra_google_refresh_token");
        Intent outlook = intent.getParcelableExtra("login_extra_outlook_refresh_token");
        DoregistrationParameter registration = intent.getParcelableExtra("DoregistrationParam");
        if (google != null || outlook != null) {
            oauthType = google != null ? Authenticator.Type.OAUTH : Authenticator.Type.OUTLOOK_OAUTH;
            // The web sign-in's answer returns through onActivityResult under REQUEST_OAUTH.
            startActivityForResult(google != null ? google : outlook, REQUEST_OAUTH);
        } else if (registration != null && getActivity() instanceof ServerParametersListener) {
            ((ServerParametersListener) getActivity()).onServerParametersReady(registration.mailServerSettingsRequired);
        } else {
            // Started without a result, so nothing from this activity comes back to the fragment.
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OAUTH) {
            return;
        }
        // Signs in again with the address the web page reports as the login and the token as the
        // password, using the saved type: an Outlook web sign-in leads to login(email, token,
        // OUTLOOK_OAUTH).
        if (data != null && data.hasExtra("login_extra_refresh_token")) {
            login(data.getStringExtra("PARAMETR_REAL_EMAIL"), data.getStringExtra("login_extra_refresh_token"), oauthType);
        } else if (data != null && data.hasExtra("login_extra_get_tokens_error")) {
            notifyError(data.getStringExtra("login_extra_get_tokens_error"));
        } else if (getActivity() instanceof LoginFragmentListener2) {
            ((LoginFragmentListener2) getActivity()).onLoginCancelled();
        }
    }

    /**
     * The else branch casts without a check, so a host implementing neither interface throws
     * ClassCastException here.
     */
    private void notifyLoginStarted() {
        if (getActivity() instanceof LoginFragmentListener) {
            ((LoginFragmentListener) getActivity()).onLoginStarted();
        } else {
            ((LoginFragmentListener2) getActivity()).onLoginStarted();
        }
    }

    private void notifyLoginStopped() {
        if (getActivity() instanceof LoginFragmentListener) {
            ((LoginFragmentListener) getActivity()).onLoginStopped();
        } else {
            ((LoginFragmentListener2) getActivity()).onLoginFinished();
        }
    }

    /** A null message stands for a network error. */
    private void notifyError(String message) {
        if (getActivity() instanceof LoginFragmentListener) {
            ((LoginFragmentListener) getActivity()).onLoginError(message);
        } else {
            ((LoginFragmentListener2) getActivity()).onLoginError(message);
        }
    }

    /**
     * The host interface that also hears when the fragment attaches and when the whole flow
     * finishes.
     */
    public interface LoginFragmentListener {
        /**
         * sessionId receives the KEY_AUTHTOKEN value, and extras the full result bundle.
         */
        void completeLogin(String sessionId, String signsAndTokens, Bundle extras);

        void onAuthFailed();

        void onFlowFinished();

        void onLoginStarted();

        void onLoginStopped();

        void onServerParametersCleared();

        void onCaptchaRequired();

        /** Called with the message of a failed sign-in; null for a network error. */
        void onLoginError(String errorMessage);

        void onLoginFragmentAttached();
    }

    /**
     * The alternative host interface, which hears onLoginRequested, onLoginFinished and
     * onLoginCancelled instead.
     */
    public interface LoginFragmentListener2 {
        void completeLogin(String sessionId, String signsAndTokens, Bundle extras);

        void onLoginError(String errorMessage);

        void onAuthFailed();

        void onLoginStarted();

        void onLoginRequested();

        /**
         * Paired with onLoginStarted; called once a LoginTask result reaches an attached fragment.
         */
        void onLoginFinished();

        void onChangePasswordRequested(boolean forceChange);

        void onLoginCancelled();

        void onServerParametersInvalid(int errorCode, String message,
                List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields);
    }

    /**
     * onServerParametersReady comes from either a result bundle flag or a registration parameter,
     * both carrying whether a captcha is shown.
     */
    public interface ServerParametersListener {
        void onServerParametersReady(boolean showCaptcha);

        void onExistingDomain();

        /**
         * Receives the failed MailServerParametersRequest's error code, error info and invalid
         * fields.
         */
        void onServerError(int errorCode, String info, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields);
    }
}
