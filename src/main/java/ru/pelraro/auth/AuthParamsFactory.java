package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.OAuthParams;
import ru.pelraro.common.res.ResourceIds;

/**
 * The OAuth clients of Google and Outlook. Their authorize and token addresses are on the "auth"
 * family's server, so the setting that moves that family moves them too; the providers build them
 * from the application context the sign-in entry points ({@link LoginTask}, the authenticator
 * service) hand over first.
 */
public class AuthParamsFactory {

    /**
     * init must run before any provider's getServerParameters, because BaseUrlBuilder reads its
     * resources and preferences through this context.
     */
    private static Context appContext;

    static void init(Context context) {
        // The application context is kept, so this static field holds no activity.
        appContext = context.getApplicationContext();
    }

    public static MailServerParamsProvider getGoogleParamsProvider() {
        return new ServiceParamsProvider("google", "email");
    }

    public static MailServerParamsProvider getOutlookParamsProvider() {
        return new ServiceParamsProvider("outlook", "wl.emails wl.offline_access");
    }

    private static class ServiceParamsProvider implements MailServerParamsProvider {
        private final String service;
        private final String scope;

        ServiceParamsProvider(String service, String scope) {
            this.service = service;
            this.scope = scope;
        }

        @Override
        public OAuthParams getServerParameters(String accountType) {
            // The base is built on every call, so a changed server address reaches the next
            // sign-in.
            String base = new BaseUrlBuilder(appContext, "auth", ResourceIds.auth_default_scheme,
                    ResourceIds.auth_default_host).getBaseUrl();
            // one client per account type of the app and service
            String clientId = accountType + "." + service;
            // For example, account type com.my.mail gives client com.my.mail.google, secret
            // com.my.mail.google.secret and redirect {base}/oauth2callback.
            return new OAuthParams(clientId, clientId + ".secret", base + "/oauth2callback",
                    base + "/o/oauth2/auth", base + "/o/oauth2/token", scope);
        }
    }
}
