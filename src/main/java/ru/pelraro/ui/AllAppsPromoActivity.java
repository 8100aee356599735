/*
 * Shows the all-apps promo layout; action bar hiding and analytics come from AnalyticActivity.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

public class AllAppsPromoActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps_promo);
    }
}
