package ru.pelraro.common.res;

import com.my.mail.R;

/**
 * Resource ids the sign-in code takes from the app: the auth family's scheme and host, and the
 * network error text.
 */
public final class ResourceIds {

    /**
     * Other sign-in code reads these aliases rather than R.
     */
    public static final int auth_default_scheme = R.string.auth_default_scheme;
    public static final int auth_default_host = R.string.auth_default_host;
    public static final int network_error = R.string.network_error;

    private ResourceIds() {
    }
}
