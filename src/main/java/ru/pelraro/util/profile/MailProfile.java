package ru.pelraro.util.profile;

/**
 * A saved mail profile: the title shown for it and its address.
 */
public class MailProfile {

    private final String mTitle;
    private final String mMail;

    /**
     * Both values are kept as given.
     */
    public MailProfile(String title, String mail) {
        mTitle = title;
        mMail = mail;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMail() {
        return mMail;
    }
}
