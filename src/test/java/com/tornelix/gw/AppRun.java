package com.tornelix.gw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tornelix.gw.utils.ApiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import bookingserver.BookingServer;

/** Runs the app as its host would: against the server replacement, one screen after another. */
public final class AppRun {
    private static BookingServer server;

    private AppRun() {
    }

    /** Starts the server replacement once per test JVM and points the app's settings at it. */
    public static BookingServer server() {
        if (server == null) server = BookingServer.start(0);
        ApiManager.SERVICE_URL = "http://localhost:" + server.port() + "/iRideServer.asmx";
        ApiManager.WEB_SERVICES_BASE = "http://localhost:" + server.port();
        return server;
    }

    /** Lets the main looper, its delayed posts and the app's network threads run until all is quiet. */
    public static void settle() {
        for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** The next screen the app started, created and shown, or null where it started none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
