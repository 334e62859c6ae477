/*
 * Launcher entry point that starts crash reporting, opens the splash activity and closes itself so
 * it does not stay on the back stack.
 */
package com.tornelix.gw.activity;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class StartActivity extends Activity {

    @Override
    public void onBackPressed() {
        // NO ACTION
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is registered through Fabric before any other screen starts, so later
        // crashes are reported.
        Fabric.with(this, new Crashlytics());
        startActivity(new Intent(this, SplashScreenAlphaAnimActivity.class));
        // Finishing here keeps this activity off the back stack.
        finish();
    }

}
