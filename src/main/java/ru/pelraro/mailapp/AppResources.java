package ru.pelraro.mailapp;

import com.my.mail.R;

/**
 * Attribute arrays of the compose and settings views.
 */
public final class AppResources {

    public static final class Styleable {
        /** [0] title, [1] topOffset, [2] bottomOffset, [3] dropDownAnchor, [4] inputLayout. */
        public static final int[] CompoundLetterView = R.styleable.CompoundLetterView;
    }

    /**
     * The indexes listed follow the generated array and change when the styleable's attributes
     * change.
     */
    public static final class MailAppStyleables {
        /** [0] servicesKey, [1] selectedIdsKey, [2] backupKey, [3] emptyMessage. */
        public static final int[] CUSTOM_SWITCH_SCREEN_PREFERENCE = R.styleable.CustomSwitchScreenPreference;
    }

    /**
     * Holds constants only.
     */
    private AppResources() {
    }
}
