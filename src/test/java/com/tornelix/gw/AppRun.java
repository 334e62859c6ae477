package com.tornelix.gw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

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
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle()
                    && background.getActiveCount() == 0 && background.getQueue().isEmpty();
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

    /** Registers a new user on the sign-in screen, as a user would; returns the screen the app opens next. */
    public static Activity signIn(String email) {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        click(login, R.id.btnRegisterNewUser);
        type(login, R.id.etFirstNameReg, "Ann");
        type(login, R.id.etLastNameReg, "Lee");
        type(login, R.id.etEmailUserReg, email);
        type(login, R.id.etPasswordUserReg, "Secret#123");
        type(login, R.id.etPhoneReg, "5551234567");
        click(login, R.id.btnRegister);
        Activity next = next();
        if (next instanceof com.tornelix.gw.activity.TermsAndConditionsActivity) {
            next.onBackPressed();
            settle();
            answer(AlertDialog.BUTTON_POSITIVE);
            click(login, R.id.btnRegister);
            next = next();
        }
        return next;
    }

    /** Presses a button of the dialog showing now. */
    public static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        settle();
    }
}
