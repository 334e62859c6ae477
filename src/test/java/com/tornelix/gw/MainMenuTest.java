/*
 * Drives the app through Robolectric against the local booking server reached via AppRun, covering
 * what happens once an account exists. Each test starts signed in through one of three helpers:
 * signInWithEmail signs in on the sign-in screen with auto-login ticked; mainMenu wipes the
 * in-memory app state and drawer rows and then launches from the start screen; AppRun.signIn is
 * the third. Assertions follow each click into the next started activity, the preferences holding
 * SESSION_TOKEN and PIN, and the server store's live sessions. SCREENS maps a menu position or
 * tile tag to the activity it should open, with null where no screen is expected.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.activity.StartActivity;
import com.tornelix.gw.adapter.MainMenuAdapter;
import com.tornelix.gw.fragments.MainMenuFragment;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After sign-in: auto-login, the main menu, log out, company info and contact, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Typed as the password by signInWithEmail, whose later steps assume that sign-in succeeds.
     */
    private static final String PASSWORD = "Secret#123";
    /** The screens that the menu titles name, in the order of the main menu and the drawer. */
    private static final Class<?>[] SCREENS = {BookRideActivity.class, MyActiveRidesActivity.class, MyPastRidesActivity.class,
            MyRateActivity.class, LocateMyDriverOnMapActivity.class, SettingsActivity.class, null, FindACarActivity.class};

    @Before
    public void setUp() {
        AppRun.server();
        // Grants the app's permissions up front, so no screen stops at a runtime permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
        // A fixed Android ID makes the device read the same on every launch within a test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @Test
    public void autoLoginSignsInAgainWithTheSavedDeviceAndPin() {
        signInWithEmail("auto@ex1.com");
        // Kept to prove that auto-login replaces the session instead of reusing it.
        String token = AppRun.prefs().getString("SESSION_TOKEN", "");
        // Launching from the start screen with a saved session and PIN lands on the auto-login
        // screen.
        Activity auto = fromStart();
        assertTrue(auto instanceof AutoLoginActivity);
        assertTrue(auto.findViewById(R.id.tvAutoLoginMessage).isShown());
        AppRun.click(auto, R.id.tvAutoLoginMessage);
        // The tap signs in again and goes to booking; the saved token must then differ from the
        // old one and be a session the server holds.
        assertTrue(AppRun.next() instanceof BookRideActivity);
        String renewed = AppRun.prefs().getString("SESSION_TOKEN", "");
        assertFalse(renewed.equals(token));
        assertTrue(AppRun.server().store.sessions.containsKey(renewed));
    }

    @Test
    public void aFailedAutoLoginClearsTheSessionAndOpensSignIn() {
        signInWithEmail("autofail@ex2.com");
        // the password changed elsewhere, and the account no longer signs in without it
        AppRun.user("autofail@ex2.com").password = "Changed#123";
        // With both changes, the saved credentials can no longer open a session.
        AppRun.user("autofail@ex2.com").canLoginWithoutPin = false;
        Activity auto = fromStart();
        AppRun.click(auto, R.id.tvAutoLoginMessage);
        // Confirming the failure dialog leads to sign-in, and both the saved token and the PIN are
        // wiped, so the next launch does not retry.
        assertTrue(AppRun.message().startsWith("Sorry, automatic login failed."));
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRun.next() instanceof LoginActivity);
        assertEquals("", AppRun.prefs().getString("SESSION_TOKEN", ""));
        assertEquals("", AppRun.prefs().getString("PIN", ""));
    }

    @Test
    public void mainMenuTilesAfterAColdStartOpenTheScreensTheyName() {
        Activity menu = mainMenu("tiles@ex3.com");
        // A cold start with a saved session skips the auto-login prompt.
        assertFalse(menu.findViewById(R.id.tvAutoLoginMessage).isShown());
        int[] tiles = {R.id.rlElement1, R.id.rlElement2, R.id.rlElement3, R.id.rlElement4, R.id.rlElement5,
                R.id.rlElement6, R.id.rlElement7, R.id.rlElement8};
        for (int tile : tiles) {
            View view = menu.findViewById(tile);
            // A tile's tag is its menu type, which indexes SCREENS; the tiles are not assumed to
            // follow SCREENS order.
            int type = (Integer) view.getTag();
            view.performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only what its own
            // click started.
            Intent started = shadowOf(menu).getNextStartedActivity();
            // Type 6 has no screen in SCREENS, and its tile must start no activity.
            if (type == 6) {
                assertEquals(null, started);
            } else {
                assertEquals(SCREENS[type].getName(), started.getComponent().getClassName());
            }
        }
        // Though mainMenu emptied the drawer list, a booking screen built afterwards must still
        // get one drawer row per SCREENS entry.
        Activity booking = Robolectric.buildActivity(BookRideActivity.class).setup().get();
        assertEquals(SCREENS.length, ((ListView) booking.findViewById(R.id.lst_menu_items)).getAdapter().getCount());
    }

    @Test
    public void mainMenuListRowsOpenTheScreensTheyName() {
        MainMenuActivity menu = (MainMenuActivity) mainMenu("list@ex4.com");
        // The menu list is static; emptying it before the rebuild keeps the count at one build's
        // rows.
        MainMenuFragment.menuItems.clear();
        ((MainMenuFragment) menu.getSupportFragmentManager().findFragmentById(R.id.flRoot)).buildMenuItems();
        MainMenuAdapter adapter = new MainMenuAdapter(menu, MainMenuFragment.menuItems, menu.getResources());
        assertEquals(8, adapter.getCount());
        for (int row = 0; row < adapter.getCount(); row++) {
            // Each row's own view is clicked with no parent list, so the row view must handle the
            // click itself.
            adapter.getView(row, null, null).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            // A null entry must raise the same call prompt that the contact action shows.
            if (SCREENS[row] == null) {
                assertEquals("Call +1 212 555 0100?", AppRun.message());
            } else {
                assertEquals(SCREENS[row].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheSavedToken() {
        Activity menu = mainMenu("logout@ex5.com");
        String token = AppRun.prefs().getString("SESSION_TOKEN", "");
        // Logging out through the options menu must end the server session, forget the token and
        // return to sign-in.
        AppRun.menu(menu, R.id.menu_logout);
        assertFalse(AppRun.server().store.sessions.containsKey(token));
        assertEquals("", AppRun.prefs().getString("SESSION_TOKEN", ""));
        assertTrue(AppRun.next() instanceof LoginActivity);
    }

    @Test
    public void logoutWithLoginWithoutPinKeepsTheMenuBehindTheLoginMask() {
        signInWithEmail("mask@ex6.com");
        // Built directly after the auto-login sign-in instead of from the start screen; the dialog
        // it raises is confirmed next.
        Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        AppRun.settle();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        String token = AppRun.prefs().getString("SESSION_TOKEN", "");
        // Here logout ends the server session but keeps the menu, covered by the login mask and
        // auto-login prompt, and starts no screen.
        AppRun.menu(menu, R.id.menu_logout);
        assertFalse(AppRun.server().store.sessions.containsKey(token));
        assertTrue(menu.findViewById(R.id.rlLoginMask).isShown());
        assertTrue(menu.findViewById(R.id.tvAutoLoginMessage).isShown());
        assertEquals(null, AppRun.next());

        // Tapping the prompt signs in again and reopens the main menu with a token the server
        // knows.
        AppRun.click(menu, R.id.tvAutoLoginMessage);
        assertTrue(AppRun.next() instanceof MainMenuActivity);
        assertTrue(AppRun.server().store.sessions.containsKey(AppRun.prefs().getString("SESSION_TOKEN", "")));
    }

    @Test
    public void companyInfoShowsTheProvidersPageAndContactUsOffersACall() {
        Activity menu = mainMenu("info@ex7.com");
        // The logo opens the company info screen, whose web view loads the company page from the
        // test server's port.
        AppRun.click(menu, R.id.llMenuLogo);
        Activity info = AppRun.next();
        assertTrue(info instanceof CompanyInfoActivity);
        assertEquals("http://localhost:" + AppRun.server().port() + "/company",
                shadowOf((android.webkit.WebView) info.findViewById(R.id.webView_about_us)).getLastLoadedUrl());
        // The contact action and menu tile 8 raise the same prompt; confirming it hands the number
        // to the dialer as a tel: URI instead of calling.
        AppRun.menu(info, R.id.contact_us);
        assertEquals("Call +1 212 555 0100?", AppRun.message());

        AppRun.click(menu, R.id.rlElement8);
        assertEquals("Call +1 212 555 0100?", AppRun.message());
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 212 555 0100", dial.getData().toString());
    }

    @Test
    public void theDrawerBuiltAtSignInOpensEachEntry() {
        // AppRun.signIn ends on the booking screen, whose drawer is filled during sign-in.
        Activity booking = AppRun.signIn("drawer@ex8.com");
        ListView list = (ListView) booking.findViewById(R.id.lst_menu_items);
        assertEquals(SCREENS.length, list.getAdapter().getCount());
        for (int row = 0; row < SCREENS.length; row++) {
            // A real row view is passed, so the item click listener gets the view a user's tap
            // would give it.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            Intent started = shadowOf(booking).getNextStartedActivity();
            if (SCREENS[row] == null) {
                assertEquals("Call +1 212 555 0100?", AppRun.message());
            } else {
                assertEquals(SCREENS[row].getName(), started.getComponent().getClassName());
            }
        }
    }

    /** Signs a registered user in on the sign-in screen with the auto-login box ticked. */
    private static void signInWithEmail(String email) {
        // The account is registered only when the server does not know it yet, so repeated calls
        // for one email are allowed.
        if (AppRun.user(email) == null) AppRun.signIn(email);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRun.settle();
        AppRun.type(login, R.id.etEmailUser, email);
        AppRun.type(login, R.id.etPasswordUser, PASSWORD);
        ((CheckBox) login.findViewById(R.id.cbAutoLoginCheckbox)).setChecked(true);
        // With the auto-login box ticked, the sign-in saves what auto-login needs on a later
        // launch.
        AppRun.click(login, R.id.btnSignIn);
        // Consumes the screen the sign-in started, so it does not come up as the test's next
        // screen.
        AppRun.next();
    }

    /**
     * Registers a user, then starts the app again in a new process (without the app's state in
     * memory and the drawer's menu): the saved session opens the main menu.
     */
    private static Activity mainMenu(String email) {
        AppRun.signIn(email);
        try {
            // Sets AppState's private static instance to null through reflection, as a fresh
            // process starts without it; a missing field fails fast as IllegalStateException.
            java.lang.reflect.Field state = AppState.class.getDeclaredField("instance");
            state.setAccessible(true);
            state.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The drawer rows live in a static list, so they are dropped too.
        AppUtils.navMenuItems.clear();
        Activity menu = fromStart();
        assertTrue(menu instanceof MainMenuActivity);
        // Confirms the dialog the main menu raises on this launch.
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        return menu;
    }

    private static Activity fromStart() {
        // The start screen leads through two started screens; the first is passed over and the
        // second is returned.
        Robolectric.buildActivity(StartActivity.class).setup();
        AppRun.next();
        return AppRun.next();
    }
}
