package ru.pelraro.auth;

import ru.pelraro.OAuthParams;

/**
 * The OAuth client of an outside mail service for an account type of the app.
 */
public interface MailServerParamsProvider {
    /**
     * Any OAuthParams made here records its scope under its client id.
     */
    OAuthParams getServerParameters(String accountType);
}
