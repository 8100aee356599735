/*
 * Root of the request hierarchy. It holds one mutable ResponseStatus, set to NEW by the
 * constructor, which subclasses update while handling a reply and callers read afterwards.
 */
package ru.pelraro.auth.request;

/**
 * Абстрактный класс реквеста
 *
 */
public abstract class Request {

    private ResponseStatus mStatus;

    public Request() {
        setStatus(ResponseStatus.NEW);
    }

    public void setStatus(ResponseStatus status) {
        mStatus = status;
    }

    public ResponseStatus getStatus() {
        return mStatus;
    }

    protected abstract String getTag();

    public abstract void execute();

    public enum ResponseStatus {
        NEW,
        OK,
        INVALID_LOGIN,
        ERROR,
        OAUTH_REQUIRED,
        OAUTH_OUTLOOK_REQUIRED,
        EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED,
        CAPTCHA_ERROR,
        IO_ERROR,
        MAIL_SERVER_SETTINGS_REQUIRED
    };
}
