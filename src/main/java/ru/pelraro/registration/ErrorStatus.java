package ru.pelraro.registration;

import com.my.mail.R;

/**
 * Kinds of registration error, each with the text shown for it. The statuses from SERVERERROR to
 * ACCESSDENIED come from the HTTP code and stay last: the question step appends their server text.
 */
public enum ErrorStatus {
    REQUIRED(R.string.reg_err_required),
    INVALID(R.string.reg_err_invalid),
    /**
     * INVALID_END alone carries a suffix, ".invalid".
     */
    INVALID_END(R.string.reg_err_invalid_end, ".invalid"),
    EXISTS(R.string.reg_err_email_already_exists),
    REACHED_ACCOUNTS(R.string.reg_err_reached_accounts),
    DIGISTS(R.string.reg_err_password_only_digit),
    ASUSERNAME(R.string.reg_err_password_like_username),
    ASSECRET(R.string.reg_err_password_as_secret),
    WEAK(R.string.reg_err_password_weak),
    /**
     * Shows the same text as ASUSERNAME but is a separate status.
     */
    PASSWORD_LIKE_USERNAME(R.string.reg_err_password_like_username),
    /**
     * New statuses belong above this line, so the HTTP-derived ones stay last.
     */
    SERVERERROR(R.string.reg_err_server),
    SERVERUNAVAILABLE(R.string.reg_err_server_unavailable),
    METHODUNAVAILABLE(R.string.reg_err_method_unavailable),
    LIMITEXCEEDMIN(R.string.reg_err_limit_minute),
    LIMITEXCEED(R.string.reg_err_limit),
    ACCESSDENIED(R.string.reg_err_access_denied);

    private final int mMessageId;
    private final String mValue;

    ErrorStatus(int messageId) {
        // Statuses built this way have a null value.
        this(messageId, null);
    }

    ErrorStatus(int messageId, String value) {
        mMessageId = messageId;
        mValue = value;
    }

    public int getMessageId() {
        return mMessageId;
    }

    /**
     * The suffix INVALID_END adds to a field name; null for the others.
     */
    public String getValue() {
        return mValue;
    }
}
