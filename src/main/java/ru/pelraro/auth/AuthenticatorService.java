package ru.pelraro.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the app's {@link Authenticator} (account type com.my.mail,
 * res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before the authenticator is made, so its OAuth providers find their context
        // set.
        AuthParamsFactory.init(this);
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
