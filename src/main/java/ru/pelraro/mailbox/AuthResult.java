package ru.pelraro.mailbox;

/**
 * The password entered for a protected folder, and the outcome of the folder login.
 */
public class AuthResult {

    private final long mFolderId;
    private final String mPassword;
    /**
     * The only mutable field: it is set after the login attempt and stays null when the password
     * is accepted.
     */
    private String mError;

    public AuthResult(long folderId, String password) {
        mFolderId = folderId;
        mPassword = password;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * The message of a failed folder login; null when the password was accepted.
     */
    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }
}
