package com.tornelix.gw;

import android.os.Bundle;
import android.support.v7.app.c;

import com.tornelix.gw.utils.AppUtils;

public class CrashReportActivity extends c {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (g() != null) {
            g().b(true);
        }
        // Crash reporting is started only once per process
        if (!a.a.a.a.c.j()) {
            a.a.a.a.c.a(this, new com.crashlytics.android.a_2());
            AppUtils.crashReportingEnabled = true;
        }
    }
}
