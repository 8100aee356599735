/*
 * Acts as the Android account authenticator: AccountManager calls into it to add accounts, update
 * credentials, fetch auth tokens and approve removal. addAccount and updateCredentials map the
 * platform account type to a ValidAccountTypes entry, whose IntentFactory builds the login
 * activity intent. getAuthToken works out a Type from an explicit options key or from the
 * account's mail domain. It checks the login with that Type's LoginValidator and hands off to the
 * Type's AuthStrategy, which runs a LoginTask request and turns the response status into a result
 * bundle through buildAuthBundle. When no token bundle results, the caller gets a KEY_INTENT that
 * reopens this app's login screen.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.OAuthParams;
import ru.pelraro.UriBuilderProvider;
import ru.pelraro.common.res.ResourceIds;
import ru.pelraro.auth.request.AuthRequest;
import ru.pelraro.auth.request.GoogleOAuthSendAgentRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.request.OutlookOAuthSendAgentRequest;
import ru.pelraro.auth.request.Request;

/**
 * Keeps the Context given at construction and uses it for package manager lookups, AccountManager
 * access and the package name that every intent here is limited to.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Holds the name of a Type constant, such as "OAUTH". resolveAccountType reads it back with
     * Type.valueOf, so the stored text must match a constant name exactly.
     * DefaultAccountTypeResolver is what writes it into result bundles and intents.
     */
    public static final String ACCOUNT_TYPE_KEY = "mailru_accountType";
    /**
     * User-data key checked by isMarkedForRemoval. Removal is allowed only when this key holds
     * exactly REMOVE_IT_VALUE.
     */
    public static final String MARK_TO_REMOVE_KEY = "mark_to_remove";
    public static final String REMOVE_IT_VALUE = "remove_it";
    public static final String NEW_ACCOUNT_KEY = "newAccount";
    public static final String ADD_ACCOUNT_LOGIN_KEY = "add_account_login";
    public static final String GOOGLE_ACCESS_TOKEN_KEY = "google_access_token";
    /**
     * Sent as KEY_ERROR_CODE by buildAuthBundle when the server reports INVALID_LOGIN.
     */
    public static final int INVALID_LOGIN_CODE = 22;
    public static final int SECONDARY_ERROR_CODE = 23;
    public static final String EMAIL_SERVICE_TYPE_KEY = "EMAIL_SERVICE_TYPE";
    public static final String TYPE_KEY = "type";
    public static final String EMAIL_SERVICE_TYPE_EXTRA_KEY = "email_service_type";
    public static final String LOGIN_TO_YAHOO_DOMAIN_KEY = "LOGIN_TO_YAHOO_DOMAIN";
    public static final String LOGIN_TO_AOL_DOMAIN_KEY = "LOGIN_TO_AOL_DOMAIN";
    public static final String LOGIN_TO_GOOGLE_DOMAIN_KEY = "LOGIN_TO_GOOGLE_DOMAIN";
    public static final String LOGIN_TO_OUTLOOK_DOMAIN_KEY = "LOGIN_TO_OUTLOOK_DOMAIN";
    public static final String LOGIN_TO_OTHER_DOMAIN_KEY = "LOGIN_TO_OTHER_DOMAIN";
    /**
     * getAuthToken copies this flag from the caller's options. PlayServicesOAuthStrategy reads it
     * to choose between showing a permission intent and falling back to the server login.
     */
    public static final String PERMISSION_GRANTED_KEY = "PERMISSION_GRANTED";
    /**
     * Carries the account's stored password into the strategies. The OAuth strategies pass the
     * same value on as their credential, and an empty value sends them to the sign-in intent.
     */
    public static final String BUNDLE_PARAM_PASSWORD_KEY = "BUNDLE_PARAM_PASSWORD";

    /**
     * Type ids handed out by Type.getTypeId, one per enum constant.
     */
    static final int OAUTH_TYPE_ID = 29;
    static final int OUTLOOK_OAUTH_TYPE_ID = 30;
    static final int DEFAULT_TYPE_ID = 28;
    /**
     * Shared by every strategy built in Type. It writes the matching Type name into whatever
     * bundle it is given.
     */
    static final AccountTypeResolver DEFAULT_RESOLVER = new DefaultAccountTypeResolver();
    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * True when at least one activity matching the default category can handle the intent.
     * addAccount uses this to choose the store page, and updateCredentials returns null when it is
     * false.
     */
    private boolean canResolveIntent(Intent intent) {
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * fromAccountType returns null for an unknown string, and the values list never contains null.
     * So any unrecognised type throws, and a null type is rejected before the lookup.
     */
    private void validateAccountType(String accountType) throws AuthException {
        if (accountType == null || !Arrays.asList(ValidAccountTypes.values()).contains(ValidAccountTypes.fromAccountType(accountType))) {
            throw new UnsupportedAccountTypeException();
        }
    }

    /**
     * Accepts only the exact token type "ru.pelraro". Null is rejected before equals is reached.
     */
    private void validateAuthTokenType(String authTokenType) throws AuthException {
        if (authTokenType == null || !authTokenType.equals("ru.pelraro")) {
            throw new UnsupportedTokenTypeException();
        }
    }

    /**
     * Every re-login path starts from this LOGIN action. setPackage limits resolution to
     * activities in the given package.
     */
    private static Intent createLoginIntent(String packageName) {
        return new Intent("ru.pelraro.auth.LOGIN").setPackage(packageName);
    }

    /**
     * Returns either the error bundle of UnsupportedAccountTypeException or a bundle holding
     * KEY_INTENT for AccountManager to launch. For example, "com.my.mail" produces the
     * CHOOSE_EMAIL_SERVICE intent, and "ru.pelraro" produces the LOGIN intent with the new-account
     * flag.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
            String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options) throws NetworkErrorException {
        Log.v("Authenticator", "addAccount() accountType=" + accountType + " authTokenType=" + authTokenType);
        try {
            validateAccountType(accountType);
        } catch (AuthException e) {
            return e.getErrorBundle();
        }

        // fromAccountType cannot return null here, because validateAccountType has just accepted
        // the same string.
        Intent intent = ValidAccountTypes.fromAccountType(accountType).createIntent(context, response, options);
        Bundle result;
        if (!canResolveIntent(intent)) {
            // No activity can handle the login, so send the user to the store page instead
            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT,
                    new Intent(intent.ACTION_VIEW, Uri.parse("market://details?id=ru.pelraro.mailapp")));
        } else {
            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
            Account account, Bundle options) {
        Log.v("Authenticator", "confirmCredentials()");

        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.v("Authenticator", "editProperties()");
        throw new UnsupportedOperationException();
    }

    /**
     * Produces one of three results: the strategy's token bundle, an error-code bundle
     * (INVALID_LOGIN), or a bundle whose KEY_INTENT reopens login for this account.
     * NetworkErrorException from buildAuthBundle's ERROR and IO_ERROR cases propagates to the
     * caller.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.d("Authenticator", "getAuthToken(" + authTokenType + ")");

        // Created up front so that every fall-through path has a bundle to put the login intent
        // into.
        Bundle result = new Bundle();
        // Only the "ru.pelraro" token type is served. Any other type, or a login that fails the
        // validator, falls through to the re-login intent below.
        if (authTokenType.equals("ru.pelraro")) {
            final AccountManager manager = AccountManager.get(context);
            // May be null when no password is stored. PasswordAwareEmailValidator then rejects the
            // login. The OAuth validators ignore the password, and their strategies turn the empty
            // credential into a sign-in intent.
            final String password = manager.getPassword(account);
            // Throws IllegalArgumentException when options lack ACCOUNT_TYPE_KEY and the name has
            // no '@' after its first character, or when the stored type name matches no constant.
            Type type = resolveAccountType(account.name, options);
            if (type.getValidator().isValidLogin(account.name, password)) {
                // Strategies get a fresh bundle holding only the password and, when options exist,
                // the permission flag. Other caller options are not passed on.
                final Bundle optionsWithPassword = new Bundle();
                optionsWithPassword.putString(BUNDLE_PARAM_PASSWORD_KEY, password);
                if (options != null) {
                    optionsWithPassword.putBoolean(PERMISSION_GRANTED_KEY, options.getBoolean(PERMISSION_GRANTED_KEY, false));
                }
                // Can return null, for example when the server answers OK without a token. The
                // code below treats null like a failed validation.
                result = type.getStrategy().createAuthBundle(context, new AccountIdentity(account), optionsWithPassword);

                if (result != null) {
                    Log.d("Authenticator", "getTokenResult " + result.keySet());
                    return result;
                }
                // Replaced with an empty bundle so the fallback below adds only the login intent.
                result = new Bundle();
            }
        }

        // Fall back to asking the user to log in again
        result.putParcelable(AccountManager.KEY_INTENT,
                createLoginIntent(context.getPackageName()).
                        putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        return result;
    }

    /**
     * Scans the device's "com.google" accounts for one whose name equals accountName exactly,
     * case-sensitively. PlayServicesOAuthStrategy uses this to decide whether the Play services
     * path applies.
     */
    private static boolean hasGoogleAccount(Context context, String accountName) {
        boolean hasGoogleAccount = false;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equals(accountName)) {
                hasGoogleAccount = true;
                break;
            }
        }
        return hasGoogleAccount;
    }

    /**
     * Each constant binds a login validator, an auth strategy, a numeric type id and the set of
     * mail domains that select it. The strategies are created once, when the enum is first loaded.
     */
    public enum Type {
        DEFAULT(
            new PasswordAwareEmailValidator(),
            new PasswordAuthStrategy(DEFAULT_RESOLVER),
            DEFAULT_TYPE_ID,
            "pelraro.ru", "corp.pelraro.ru", "@inbox.ru", "@bk.ru", "@list.ru", "@yandex.ru", "@rambler.ru", "@mail.ua"
        ),
        OAUTH(
            new PatternEmailValidator(),
            createGoogleStrategy(),
            OAUTH_TYPE_ID,
            "gmail.com"
        ),
        OUTLOOK_OAUTH(
            new PatternEmailValidator(),
            new OutlookOAuthStrategy(DEFAULT_RESOLVER, AuthParamsFactory.getOutlookParamsProvider()),
            OUTLOOK_OAUTH_TYPE_ID,
            "outlook.com"
        );

        private final LoginValidator validator;
        private final AuthStrategy strategy;
        private final Set<String> domains;
        private final int typeId;

        /**
         * Copies the varargs domains into a HashSet, so a repeated entry is stored once and
         * lookups compare whole strings exactly.
         */
        Type(LoginValidator validator, AuthStrategy strategy, int typeId, String... domains) {
            this.validator = validator;
            this.strategy = strategy;
            this.domains = new HashSet<>();
            this.typeId = typeId;
            for (int i = 0, len = domains.length; i < len; i++) {
                this.domains.add(domains[i]);
            }
        }

        public LoginValidator getValidator() {
            return validator;
        }

        public int getTypeId() {
            return typeId;
        }

        public AuthStrategy getStrategy() {
            return strategy;
        }

        public static Type getDefault() {
            return DEFAULT;
        }

        /**
         * Checks DEFAULT first, then OAUTH, then OUTLOOK_OAUTH, and falls back to DEFAULT. For
         * example, "gmail.com" gives OAUTH, while "Gmail.com" and "example.org" give DEFAULT
         * because matching is case-sensitive. A null domain also gives DEFAULT, since
         * HashSet.contains(null) is false here.
         */
        public static Type fromDomain(String domain) {
            return DEFAULT.domains.contains(domain) ? DEFAULT :
                    (OAUTH.domains.contains(domain) ? OAUTH :
							(OUTLOOK_OAUTH.domains.contains(domain) ? OUTLOOK_OAUTH : DEFAULT));
        }

        /**
         * The SDK check runs once, when the enum initialises. HONEYCOMB_MR1 and later get
         * PlayServicesOAuthStrategy, and older releases get the plain GoogleOAuthStrategy.
         */
        private static AuthStrategy createGoogleStrategy() {
            final MailServerParamsProvider provider = AuthParamsFactory.getGoogleParamsProvider();
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    ? new PlayServicesOAuthStrategy(DEFAULT_RESOLVER, provider)
                    : new GoogleOAuthStrategy(DEFAULT_RESOLVER, provider);
        }
    }

    /**
     * An explicit ACCOUNT_TYPE_KEY in apiParams wins over the domain. Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException if the stored value is
     * null. Without the key, the domain is taken from accountName.
     */
    public static Type resolveAccountType(String accountName, Bundle apiParams) {
        Type type = Type.getDefault();
        if (apiParams != null && apiParams.containsKey(ACCOUNT_TYPE_KEY)) {
            type = Type.valueOf(apiParams.getString(ACCOUNT_TYPE_KEY));
        } else {
            type = Type.fromDomain(extractDomain(accountName));
        }
        return type;
    }

    public static String extractDomain(String email) {
        int index = email.indexOf("@");
        if (index <= 0)
            throw new IllegalArgumentException("can't extract domain from account " + email);
        return email.substring(index + 1);
    }

    /**
     * Picks the validator from the domain alone, ignoring any stored type. A missing or leading
     * '@' is caught and reported as false.
     */
    public static boolean validateCredentials(String email, String password) {
        boolean result = false;
        try {
            result = Type.fromDomain(extractDomain(email)).getValidator().isValidLogin(email, password);
        } catch (IllegalArgumentException ignored) {}
        return result;
    }

    /**
     * Reports false for any account and any feature list.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features) {
        Log.v("Authenticator", "hasFeatures()");
        
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Validates the token type rather than the account type, then builds the re-login intent for
     * the account's own platform type. It returns null when no activity can handle that intent.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Log.v("Authenticator", "updateCredentials() accountType=" + authTokenType + " account=" + account.name);

        try {
            validateAuthTokenType(authTokenType);
        } catch (AuthException e) {
            return e.getErrorBundle();
        }

        Intent intent = ValidAccountTypes.fromAccountType(account.type).createIntent(context, response, account);
        // Tells the login screen which Type to use, resolved from options first and then from the
        // account's domain.
        intent.putExtra(ACCOUNT_TYPE_KEY, resolveAccountType(account.name, options).toString());

        Bundle result = null;
        if (canResolveIntent(intent)) {
            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    // Only accounts the app itself marked beforehand may be removed
    boolean isMarkedForRemoval(Account account) {
        final AccountManager accountManager = AccountManager.get(context);

        String v = accountManager.getUserData(account, MARK_TO_REMOVE_KEY);
        return REMOVE_IT_VALUE.equals(v);
    }

    /**
     * Removal is allowed only for accounts flagged with MARK_TO_REMOVE_KEY. Every other account
     * gets a false KEY_BOOLEAN_RESULT.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle bundle = new Bundle();
        boolean markedForRemoval = isMarkedForRemoval(account);
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, markedForRemoval);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    /**
     * Uses the same error code as UnsupportedTokenTypeException. Only the message tells the two
     * apart.
     */
    private class UnsupportedAccountTypeException extends AuthException {
        private static final long serialVersionUID = 1L;

        public UnsupportedAccountTypeException() {
            super(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "error unsupported account type");
        }
    }

    private class UnsupportedTokenTypeException extends AuthException {
        private static final long serialVersionUID = 1L;

        public UnsupportedTokenTypeException() {
            super(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "error unsupported auth token type");
        }
    }

    /**
     * Builds its error bundle in the constructor. addAccount and updateCredentials return that
     * bundle as their entire result.
     */
    private abstract class AuthException extends Exception {
        private static final long serialVersionUID = 1L;

        private Bundle errorBundle = new Bundle();

        protected AuthException(int errorCode, String errorMessage) {
            errorBundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        }

        public Bundle getErrorBundle() {
            return errorBundle;
        }
    }


    /**
     * Java picks the overload at compile time from the request's static type, which is why each
     * strategy casts the request before calling. Each overload writes the Type name under
     * ACCOUNT_TYPE_KEY into the given bundle and returns the same Type.
     */
    public static class DefaultAccountTypeResolver implements AccountTypeResolver {
        @Override
        public Type resolveType(HttpsAuthorizeLoginRequest request, Bundle account) {
            account.putString(ACCOUNT_TYPE_KEY, Type.DEFAULT.toString());
            return Type.DEFAULT;
        }

        @Override
        public Type resolveType(GoogleOAuthSendAgentRequest request, Bundle account) {
            account.putString(ACCOUNT_TYPE_KEY, Type.OAUTH.toString());
            return Type.OAUTH;
        }

        @Override
        public Type resolveType(OutlookOAuthSendAgentRequest request, Bundle account) {
            account.putString(ACCOUNT_TYPE_KEY, Type.OUTLOOK_OAUTH.toString());
            return Type.OUTLOOK_OAUTH;
        }
    }

    public interface AccountTypeResolver {
        Type resolveType(HttpsAuthorizeLoginRequest request, Bundle account);

        Type resolveType(GoogleOAuthSendAgentRequest request, Bundle account);

        Type resolveType(OutlookOAuthSendAgentRequest request, Bundle account);
    }

    /**
     * Base for both OAuth strategies. With no credential, it returns a login intent that carries a
     * nested Google sign-in intent. Otherwise it logs in to the server with the credential and
     * converts the response through buildAuthBundle.
     */
    public static class GoogleOAuthStrategy extends AuthStrategy {
        final MailServerParamsProvider settingsProvider;

        public GoogleOAuthStrategy(AccountTypeResolver typeResolver, MailServerParamsProvider provider) {
            super(typeResolver);
            this.settingsProvider = provider;
        }

        @Override
        public Bundle createAuthBundle(Context context, AccountIdentity identity, Bundle options) throws NetworkErrorException {
            // The server parameters are fetched before the empty check because the sign-in intent
            // below needs them.
            final OAuthParams params = settingsProvider.getServerParameters(identity.accountType);
            String password = getPasswordFromBundle(options);
            // TextUtils.isEmpty covers both null and "". buildAuthBundle's OAUTH_REQUIRED case
            // passes null options, so that case always ends up in this branch.
            if (TextUtils.isEmpty(password)) {
                final Bundle result = new Bundle();
                // The outer LOGIN intent carries, under an extra, a nested ADD_GOOGLE_ACCOUNT
                // intent with the login hint, client and secret ids, redirect URI, auth and token
                // URLs, and scope. Both intents are limited to this app's package.
                result.putParcelable(AccountManager.KEY_INTENT,
                        createLoginIntent(context.getPackageName())
                                .putExtra(AccountManager.KEY_ACCOUNT_NAME, identity.accountName)
                                .putExtra("login_extra_google_refresh_token",
                                        new Intent("ru.pelraro.auth.ADD_GOOGLE_ACCOUNT")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("oauth2_login_hint", identity.accountName)
                                            .putExtra("oauth2_account_type", identity.accountType)
                                            .putExtra("oauth2_client_id", params.getClientId())
                                            .putExtra("oauth2_secret_id", params.getSecretId())
                                            .putExtra("oauth2_redirect_uri", params.getRedirectUri())
                                            .putExtra("oauth2_auth_url", params.getAuthUrl())
                                            .putExtra("oauth2_token_url", params.getTokenUrl())
                                            .putExtra("oauth2_scope", params.getScope())
                                            .setPackage(context.getPackageName()))
                );
                return result;
            }
            // The same credential is sent to loginWithServer and also returned as KEY_PASSWORD in
            // the success bundle.
            return buildAuthBundle(context, identity, password,
                    LoginTask.loginWithServer(context, createAccountDataProvider(context),
                            password, params));
        }

        @Override
        public void saveAccountType(AuthRequest request, Bundle accountOptions) {
            // request must be a GoogleOAuthSendAgentRequest, or this cast throws
            // ClassCastException.
            typeResolver.resolveType((GoogleOAuthSendAgentRequest)request, accountOptions);
        }
    }

    /**
     * Tries the Play services login only when the device holds a Google account with the same
     * name. Every other case goes to GoogleOAuthStrategy's server-login flow.
     */
    public static class PlayServicesOAuthStrategy extends GoogleOAuthStrategy {
        public PlayServicesOAuthStrategy(AccountTypeResolver typeResolver, MailServerParamsProvider provider) {
            super(typeResolver, provider);
        }

        @Override
        public Bundle createAuthBundle(Context context, AccountIdentity identity, Bundle options) throws NetworkErrorException {
            // Refuses to run below HONEYCOMB. createGoogleStrategy only builds this class on
            // HONEYCOMB_MR1 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                throw new IllegalArgumentException("Can't use OAuthHoneycombStrategy on android version " + Build.VERSION.SDK_INT);
            }

            // A null name or no matching device account means the Play services path cannot be
            // used.
            if (identity.accountName == null || !hasGoogleAccount(context, identity.accountName)) {
                return super.createAuthBundle(context, identity, options);
            }

            Bundle result;
            try {
                final OAuthParams params = settingsProvider.getServerParameters(identity.accountType);
                String password = getPasswordFromBundle(options);

                AuthRequest request = LoginTask.loginWithGoogle(context, createAccountDataProvider(context),
                        identity.accountName, password, params);

                // A null request is reported to the caller as a network failure.
                if (request == null) {
                    throw new NetworkErrorException("Auth failed due to network error");
                }

                // Here the access token taken from the request, not the stored password, goes into
                // the result's KEY_PASSWORD slot.
                result = buildAuthBundle(context, identity,
                        ((OAuthSendAgentRequest)request).getAccessToken(),
                        request);
            } catch (GooglePlayServicesAvailabilityException e) {
                // This handler must come before the UserRecoverableAuthException one, because the
                // availability exception is its subclass. Java rejects the reverse order as
                // unreachable.
                Intent intent = e.getIntent();

                // If something can handle the Play services resolution intent, it goes to the
                // login screen under LOGIN_EXTRA_NO_PLAY_SERVICES. Otherwise the server-login flow
                // is used.
                if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    result = new Bundle();
                    result.putParcelable(AccountManager.KEY_INTENT, createLoginIntent(context.getPackageName())
                            .putExtra("LOGIN_EXTRA_NO_PLAY_SERVICES", intent
                                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, identity.accountName)));
                } else {
                    result = super.createAuthBundle(context, identity, options);
                }

            } catch (UserRecoverableAuthException e) {
                // When the caller reports that permission was already granted, the base server
                // login is used instead of sending another permission intent.
                if (options != null && options.getBoolean(PERMISSION_GRANTED_KEY, false)) {
                    result = super.createAuthBundle(context, identity, options);
                } else {
                    result = new Bundle();
                    // The recoverable intent reaches the login screen under "permission_intent",
                    // tagged with the account name.
                    result.putParcelable(AccountManager.KEY_INTENT, createLoginIntent(context.getPackageName())
                            .putExtra("permission_intent", e.getIntent()
                                            .putExtra(AccountManager.KEY_ACCOUNT_NAME, identity.accountName)));
                }
            }

            return result;
        }

    }

    /**
     * Reuses the parameter provider from GoogleOAuthStrategy but overrides both methods. An empty
     * credential yields a sign-in intent, and otherwise the credential goes to loginWithOAuth.
     */
    public static class OutlookOAuthStrategy extends GoogleOAuthStrategy {
        public OutlookOAuthStrategy(AccountTypeResolver typeResolver, MailServerParamsProvider provider) {
            super(typeResolver, provider);
        }

        @Override
        public void saveAccountType(AuthRequest request, Bundle accountOptions) {
            typeResolver.resolveType((OutlookOAuthSendAgentRequest)request, accountOptions);
        }

        @Override
        public Bundle createAuthBundle(Context context, AccountIdentity identity, Bundle options) throws NetworkErrorException {
            final OAuthParams params = settingsProvider.getServerParameters(identity.accountType);
            final String outlookAuthCode = getPasswordFromBundle(options);
            if (TextUtils.isEmpty(outlookAuthCode)) {
                // Unlike the Google intent, this nested ADD_OUTLOOK_ACCOUNT intent carries no
                // login hint and no default category. The account name travels only on the outer
                // LOGIN intent.
                final Intent addIntent = new Intent("ru.pelraro.auth.ADD_OUTLOOK_ACCOUNT")
                        .putExtra("oauth2_account_type", identity.accountType)
                        .putExtra("oauth2_client_id", params.getClientId())
                        .putExtra("oauth2_secret_id", params.getSecretId())
                        .putExtra("oauth2_redirect_uri", params.getRedirectUri())
                        .putExtra("oauth2_auth_url", params.getAuthUrl())
                        .putExtra("oauth2_token_url", params.getTokenUrl())
						.putExtra("oauth2_scope", params.getScope())
                        .setPackage(context.getPackageName());
                final Bundle result = new Bundle();
                final Intent intent = createLoginIntent(context.getPackageName())
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, identity.accountName)
                        .putExtra("login_extra_outlook_refresh_token", addIntent);
                result.putParcelable(AccountManager.KEY_INTENT, intent);
                return result;
            } else {
                final AuthRequest request = LoginTask.loginWithOAuth(context,
                        createAccountDataProvider(context), outlookAuthCode, params);
                return buildAuthBundle(context, identity, outlookAuthCode, request);
            }
        }

    }

    /**
     * Reads the password straight from options, so options must be non-null. getAuthToken always
     * passes one, while buildAuthBundle's null-options re-dispatch goes only to the OAuth
     * strategies.
     */
    public static class PasswordAuthStrategy extends AuthStrategy {
        public PasswordAuthStrategy(AccountTypeResolver resolver) {
            super(resolver);
        }

        @Override
        public Bundle createAuthBundle(Context context, AccountIdentity identity, Bundle options) throws NetworkErrorException {
            identity.validateName();
            final String password = options.getString(Authenticator.BUNDLE_PARAM_PASSWORD_KEY);
            AuthRequest request =
                    LoginTask.startLoginRequest(context, createAccountDataProvider(context),
                            identity.accountName, password);
            return buildAuthBundle(context, identity, password, request);
        }

        @Override
        public void saveAccountType(AuthRequest request, Bundle accountOptions) {
            typeResolver.resolveType((HttpsAuthorizeLoginRequest)request, accountOptions);
        }
    }

    /**
     * Subclasses supply the login request and the resolver overload that records the Type.
     * buildAuthBundle maps the request's response status onto the AccountManager result format.
     */
    public static abstract class AuthStrategy {
        protected final AccountTypeResolver typeResolver;

        public AuthStrategy(AccountTypeResolver typeResolver) {
            this.typeResolver = typeResolver;
        }

        public abstract Bundle createAuthBundle(Context context, AccountIdentity identity, Bundle options) throws NetworkErrorException;

        public abstract void saveAccountType(AuthRequest request, Bundle accountOptions);

        /**
         * Creates a new BaseUrlBuilder on each call, using the application context, the "auth"
         * label and the default scheme and host resource ids.
         */
        protected UriBuilderProvider createAccountDataProvider(Context context) {
            return new BaseUrlBuilder(context.getApplicationContext(), "auth",
                    ResourceIds.auth_default_scheme, ResourceIds.auth_default_host);
        }

        /**
         * OK fills in name, type, token, session id, password and the Type name. INVALID_LOGIN
         * returns only error code 22. MAIL_SERVER_SETTINGS_REQUIRED returns only a boolean flag.
         * ERROR and IO_ERROR throw NetworkErrorException, and OAUTH_REQUIRED and
         * OAUTH_OUTLOOK_REQUIRED hand off to the matching OAuth strategy.
         */
        public Bundle buildAuthBundle(Context context, AccountIdentity identity, String password,
                AuthRequest processor) throws NetworkErrorException {
            final Request.ResponseStatus status = processor.getStatus();
            final Bundle result = new Bundle();
            switch (status) {
                case OK:
                    final String token = processor.getMpopCookie();
                    // A successful response without a token is treated as no result
                    if (TextUtils.isEmpty(token))
                        return null;

                    result.putString(AccountManager.KEY_ACCOUNT_NAME, identity.accountName);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, identity.accountType);
                    result.putString(AccountManager.KEY_AUTHTOKEN, token);
                    result.putString("security_tokens_extra", processor.getSessionId());
                    result.putString(AccountManager.KEY_PASSWORD, password);
                    // Adds ACCOUNT_TYPE_KEY with the Type name to the success bundle through this
                    // strategy's resolver overload.
                    saveAccountType(processor, result);
                    break;
                case MAIL_SERVER_SETTINGS_REQUIRED:
                    result.putBoolean("LOGIN_EXTRA_MAIL_SERVER_SETTINGS_PARAM", processor.isCaptchaRequired());
                    break;
                case EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED: {
                    // Copies the request's registration fields into a Parcelable so they can
                    // travel as an intent extra.
                    final DoregistrationParameter doregParam = new DoregistrationParameter(processor);
                    final Bundle oauthOptions = new Bundle();
                    final Intent intent = createLoginIntent(context.getPackageName()).
                            addCategory(Intent.CATEGORY_DEFAULT).
                            putExtra("DoregistrationParam", doregParam).
                            putExtra(AccountManager.KEY_ACCOUNT_NAME, identity.accountName).
                            putExtra(AccountManager.KEY_PASSWORD, password);
                    result.putParcelable(AccountManager.KEY_INTENT, intent);
                    // The intent is already in result, but adding extras afterwards still works
                    // because the bundle holds the same Intent object until it is parceled.
                    saveAccountType(processor, oauthOptions);
                    intent.putExtras(oauthOptions);
                    break;
                }
                case OAUTH_REQUIRED:
                    // Passes null options, so GoogleOAuthStrategy finds no credential and returns
                    // its sign-in intent. PlayServicesOAuthStrategy may still try the device
                    // account first.
                    return Type.OAUTH.getStrategy().createAuthBundle(context, identity, null);
                case OAUTH_OUTLOOK_REQUIRED:
                    return Type.OUTLOOK_OAUTH.getStrategy().createAuthBundle(context, identity, null);
                case INVALID_LOGIN:
                    result.putInt(AccountManager.KEY_ERROR_CODE, INVALID_LOGIN_CODE);
                    return result;
                case ERROR:
                    throw new NetworkErrorException(
                            ErrorMessages.getErrorMessage(context, identity.accountName, processor.getErrorCode()));
                case IO_ERROR:
                    throw new NetworkErrorException(context.getString(ResourceIds.network_error));
                // Reached only if Request.ResponseStatus gains a constant not handled above.
                default:
                    throw new IllegalArgumentException("unknown response code " + status);
            }
            return result;
        }

    }

    /**
     * Ignores the password, so an OAuth account passes with no stored credential. The login is
     * never reported as blank.
     */
    public static class PatternEmailValidator implements LoginValidator {
        @Override
        public boolean isValidLogin(String account, String password) {
            return !TextUtils.isEmpty(account) && EMAIL_PATTERN.matcher(account).matches();
        }

        @Override
        public boolean isLoginBlank(String account) {
            return false;
        }
    }

    /**
     * Requires a non-empty password as well as a well-formed address.
     */
    public static class PasswordAwareEmailValidator implements LoginValidator {
        @Override
        public boolean isValidLogin(String account, String password) {
            return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)
                    && EMAIL_PATTERN.matcher(account).matches();
        }

        @Override
        public boolean isLoginBlank(String account) {
            return TextUtils.isEmpty(account);
        }
    }

    public static interface LoginValidator {
        static final Pattern EMAIL_PATTERN = Pattern
                .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+"
                );

        boolean isValidLogin(String account, String password);

        boolean isLoginBlank(String account);
    }

    /**
     * Null options yield null, which TextUtils.isEmpty treats as a missing credential.
     */
    private static String getPasswordFromBundle(Bundle options) {
        return options != null ? options.getString(BUNDLE_PARAM_PASSWORD_KEY) : null;
    }

    /**
     * Maps each accepted platform account type string to the factory that builds its login intent.
     */
    public enum ValidAccountTypes {
        MAIL_RU("ru.pelraro", new NewAccountIntentFactory()),
        MY_COM("com.my.mail", new ChooseServiceIntentFactory());

        private final String accountType;
        private final IntentFactory handler;

        ValidAccountTypes(String accountType, IntentFactory handler) {
            this.accountType = accountType;
            this.handler = handler;
        }

        public String getAccountType() {
            return accountType;
        }

        /**
         * Linear search with equals, so an unknown or null accountType returns null.
         */
        public static ValidAccountTypes fromAccountType(String accountType) {
            ValidAccountTypes found = null;
            for (ValidAccountTypes item : ValidAccountTypes.values()) {
                if (item.getAccountType().equals(accountType)) {
                    found = item;
                    break;
                }
            }
            return found;
        }

        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle options) {
            return handler.createIntent(context, response, options);
        }

        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account login) {
            return handler.createIntent(context, response, login);
        }
    }

    /**
     * The Bundle overload serves adding a new account. The Account overload serves re-entering
     * credentials for an existing one.
     */
    private abstract static class IntentFactory {
        public abstract Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle options);

        public abstract Intent createIntent(Context context, AccountAuthenticatorResponse response, Account login);
    }

    /**
     * For a new account, the intent sets NEW_ACCOUNT_KEY and copies ADD_ACCOUNT_LOGIN_KEY from
     * options only when present. The response travels along so the activity can reply to
     * AccountManager.
     */
    private static class NewAccountIntentFactory extends IntentFactory {
        @Override
        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle options) {
            final Intent intent = createLoginIntent(context.getPackageName())
                    .putExtra(NEW_ACCOUNT_KEY, true);
            if (options != null && options.getString(ADD_ACCOUNT_LOGIN_KEY) != null) {
                intent.putExtra(ADD_ACCOUNT_LOGIN_KEY, options.getString(ADD_ACCOUNT_LOGIN_KEY));
            }
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            return intent;
        }

        @Override
        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account login) {
            // Pre-fills the login with the account name. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
            // existing login activity forward instead of stacking a new one.
            return createLoginIntent(context.getPackageName())
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                    .putExtra(ADD_ACCOUNT_LOGIN_KEY, login.name)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
    }


    /**
     * Opens the CHOOSE_EMAIL_SERVICE screen in this app's package. The new-account overload
     * ignores options.
     */
    private static class ChooseServiceIntentFactory extends IntentFactory {
        @Override
        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle options) {
            return createBaseIntent(context)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        }

        Intent createBaseIntent(Context context) {
            final Intent intent = new Intent();
            intent.setAction("ru.pelraro.auth.CHOOSE_EMAIL_SERVICE");
            intent.setPackage(context.getPackageName());
            return intent;
        }

        @Override
        public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account login) {
            final Intent intent = createBaseIntent(context)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                    .putExtra(ADD_ACCOUNT_LOGIN_KEY, login.name)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AccountUtils.putServiceTypeExtra(context, intent, login);
            return intent;
        }
    }
}
