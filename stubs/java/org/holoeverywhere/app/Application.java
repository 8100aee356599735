// Stand-in for HoloEverywhere 2.x org.holoeverywhere.app.Application: routes every activity start through superStartActivity.
package org.holoeverywhere.app;

import android.content.Intent;
import android.os.Bundle;

public class Application extends android.app.Application {

    @Override
    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        superStartActivity(intent, -1, options);
    }

    public void superStartActivity(Intent intent, int requestCode, Bundle options) {
        super.startActivity(intent, options);
    }
}
