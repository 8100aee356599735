// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (sign-in service): a sign-in failure the user can fix through an intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        // Returns the held intent itself; Play services returns a copy.
        return mIntent;
    }
}
