package ru.pelraro.mailbox;

/**
 * The password entered for a protected folder.
 */
public class AuthResult {

    private final long mFolderId;
    private final String mPassword;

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
}
