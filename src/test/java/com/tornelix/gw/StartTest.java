package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.SplashScreenAlphaAnimActivity;
import com.tornelix.gw.activity.StartActivity;
import com.tornelix.gw.fragments.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheSplashScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SplashScreenAlphaAnimActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        SplashScreenAlphaAnimActivity splash = Robolectric.buildActivity(SplashScreenAlphaAnimActivity.class, next).setup().get();
        Fragment content = splash.getSupportFragmentManager().findFragmentById(R.id.flRoot);
        assertTrue(content instanceof SplashFragment);
        assertTrue(content.getView().isShown());
    }
}
