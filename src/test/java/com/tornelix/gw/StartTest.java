/*
 * Checks in Robolectric where the launcher leads. It must open the splash screen and finish, and
 * the splash screen must show SplashFragment. The screen the splash screen opens next depends on
 * what is saved in shared preferences. screenAfterStart calls AppRun.server() before each launcher
 * run, then reads the opened screens in order from AppRun.next().
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.SplashScreenAlphaAnimActivity;
import com.tornelix.gw.activity.StartActivity;
import com.tornelix.gw.fragments.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheSplashScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // This is the intent the launcher passed when it started the splash screen. Building the
        // splash screen from that same intent at the next step gives it whatever the launcher put
        // in the intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SplashScreenAlphaAnimActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        SplashScreenAlphaAnimActivity splash = Robolectric.buildActivity(SplashScreenAlphaAnimActivity.class, next).setup().get();
        Fragment content = splash.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        assertTrue(content instanceof SplashFragment);
        assertTrue(content.getView().isShown());
    }

    @Test
    public void aNewUserReachesTheSignInScreen() {
        assertEquals(LoginActivity.class, screenAfterStart());
    }

    @Test
    public void aSavedSessionGoesOnToAutoLoginOrTheMainMenu() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the session is saved before screenAfterStart builds the
        // launcher. With a token, the flag and a PIN saved, the expected screen is
        // AutoLoginActivity.
        app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), 0).edit()
                .putString("SESSION_TOKEN", "t1").putBoolean("CAN_LOGIN_WIHOUT_PIN", true).putString("PIN", "Secret#123").commit();
        assertEquals(AutoLoginActivity.class, screenAfterStart());

        // Only the PIN is removed. The token and the flag stay from the first run, and with them
        // the start now leads to MainMenuActivity.
        app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), 0).edit().remove("PIN").commit();
        assertEquals(MainMenuActivity.class, screenAfterStart());
    }

    /** Runs the launcher and its splash screen; the screen that the splash screen opens. */
    private static Class<?> screenAfterStart() {
        AppRun.server();
        Robolectric.buildActivity(StartActivity.class).setup();
        // The first call to AppRun.next() gives the splash screen that the launcher opened. The
        // second gives the screen that the splash screen opened in turn.
        Activity splash = AppRun.next();
        Activity next = AppRun.next();
        // The splash screen must have finished itself after opening the next screen.
        assertTrue(splash.isFinishing());
        return next.getClass();
    }
}
