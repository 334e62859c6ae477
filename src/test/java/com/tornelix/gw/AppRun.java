package com.tornelix.gw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import bookingserver.BookingServer;
import bookingserver.Store;

/** Runs the app as its host would: against the server replacement, one screen after another. */
public final class AppRun {
    private static BookingServer server;

    private AppRun() {
    }

    /**
     * The framework's own TabHost, in place of Robolectric's default stand-in that never starts a
     * tab's content: screens that embed the map activity as a tab need it started (set for all tests
     * in robolectric.properties).
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The framework's own TabSpec, which the framework's TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * A device without a geocoding service: the Geocoder's lookups throw at once, as there,
     * and the app asks the web geocoder (the server replacement) instead. Robolectric's own Geocoder
     * waits a minute for a service that never answers (set for all tests in robolectric.properties).
     */
    @Implements(android.location.Geocoder.class)
    public static class NoGeocoder {
        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocationName(String name, int max) throws java.io.IOException {
            throw new java.io.IOException("Service not Available");
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double lat, double lng, int max) throws java.io.IOException {
            throw new java.io.IOException("Service not Available");
        }
    }

    /**
     * One device, one position: every context hands out the application's LocationManager, as
     * Robolectric otherwise gives each context its own, and a map activity embedded as a tab would
     * not learn where the device is (set for all tests in robolectric.properties).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class OneLocationManager extends ShadowContextImpl {
        @RealObject
        private Context self;

        @Override
        @Implementation
        protected Object getSystemService(String name) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            if (Context.LOCATION_SERVICE.equals(name) && app != null && app.getBaseContext() != self) {
                return app.getSystemService(name);
            }
            return super.getSystemService(name);
        }
    }

    /** Starts the server replacement once per test JVM and points the app's settings at it. */
    public static BookingServer server() {
        if (server == null) server = BookingServer.start(0);
        ApiManager.SERVICE_URL = "http://localhost:" + server.port() + "/iRideServer.asmx";
        ApiManager.WEB_SERVICES_BASE = "http://localhost:" + server.port();
        allowEmbeddedActivities();
        return server;
    }

    /**
     * Screens that embed an activity (a map tab through LocalActivityManager) start it with
     * ActivityThread.startActivityNow, whose SDK-sandbox check asks a package manager call that
     * Robolectric lacks; the sandbox-activity flag is turned off, as on a device without it.
     */
    private static void allowEmbeddedActivities() {
        try {
            Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
            java.lang.reflect.Field field = flags.getDeclaredField("FEATURE_FLAGS");
            field.setAccessible(true);
            Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl")
                    .getConstructor(Class.forName("com.android.sdksandbox.flags.FeatureFlags")).newInstance(field.get(null));
            fake.getClass().getMethod("setFlag", String.class, boolean.class)
                    .invoke(fake, flags.getField("FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT").get(null), false);
            field.set(null, fake);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** Signs a new user in, as signIn does, on a device that knows it stands at the given place. */
    public static Activity signInAt(String email, double lat, double lng) {
        Activity home = signIn(email);
        moveTo(lat, lng);
        return home;
    }

    /** The device now stands at the given place. */
    public static void moveTo(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Hands a finished screen's result back to the screen that started it, as the framework does. */
    public static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** The server's user of that e-mail address, or null. */
    public static Store.User user(String email) {
        for (Store.User u : server().store.users.values()) {
            if (u.email.equals(email)) return u;
        }
        return null;
    }

    /** The message of the latest alert dialog. */
    public static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The app's settings file. */
    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), 0);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Chooses an item of the screen's options menu. */
    public static void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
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
