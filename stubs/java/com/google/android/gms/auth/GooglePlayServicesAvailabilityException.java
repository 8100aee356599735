// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException (sign-in service): the services are missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    /**
     * There is no connection status code, unlike the Play services class.
     */
    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
