/*
 * Base activity that, when created, turns on the action bar's home button if there is an action
 * bar and starts Fabric Crashlytics if it is not yet running, then records that in
 * AppUtils.crashReportingEnabled.
 */
package com.tornelix.gw;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tornelix.gw.utils.AppUtils;

public class CrashReportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Crash reporting is started only once per process
        if (!io.fabric.sdk.android.Fabric.isInitialized()) {
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
            AppUtils.crashReportingEnabled = true;
        }
    }
}
