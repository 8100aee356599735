package ru.pelraro.app.res;

import com.my.mail.R;

/**
 * Scheme and host resources of the external-account registration families (doreg name and
 * captcha).
 */
public final class ResourceIds {

    /**
     * These are passed to BaseUrlBuilder as scheme and host resources, and are used only while no
     * server address is set.
     */
    public static final int DOREG_NAME_SCHEME = R.string.doreg_name_default_scheme;
    public static final int DOREG_NAME_HOST = R.string.doreg_name_default_host;
    public static final int DOREG_CAPTCHA_SCHEME = R.string.doreg_captcha_def_scheme;
    public static final int DOREG_CAPTCHA_HOST = R.string.doreg_captcha_def_host;

    private ResourceIds() {
    }
}
