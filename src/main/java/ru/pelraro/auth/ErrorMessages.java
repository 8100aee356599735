package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.auth.R;

public class ErrorMessages {

    /**
     * The message for a sign-in the server refused with an error status (X-SWA-STATUS) other than
     * a wrong password.
     */
    public static String getErrorMessage(Context context, String accountName, int errorCode) {
        // The format string takes the account name, then the numeric status code.
        return context.getString(R.string.auth_error_server, accountName, errorCode);
    }
}
