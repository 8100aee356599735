package ru.pelraro.mailbox;

/**
 * The password entered for a protected folder, and the error text of the last folder login that
 * used it (null when the server took it).
 */
public class AuthResult {

    private final long mFolderId;
    private final String mPassword;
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

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }
}
