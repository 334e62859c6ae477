/*
 * Exercises the login screen against the test booking server: registration, sign-in with saved
 * credentials, field validation, the client-version and new-device checks, the profile-or-guest
 * choice, the terms screen and password reset. Most tests first register a user through
 * AppRun.signIn, which uses the password held in PASSWORD, then build a fresh LoginActivity with
 * loginScreen() and drive it through AppRun's typing, clicking and dialog helpers. Results are
 * checked in three places: the screen started next, the app's shared preferences, and the server's
 * Store (users, sessions and the mail outbox). Store switches and AppUtils statics are changed in
 * place, so tests that change them set or reset them themselves.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * This must match the password AppRun.signIn registers, since the tests sign in again with it.
     */
    private static final String PASSWORD = "Secret#123";

    @Before
    public void setUp() {
        // The returned server is not kept; the call is made for its side effect before any screen
        // is built.
        AppRun.server();
        // The app's permissions are granted up front, so no permission request stands between a
        // click and the screen under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
    }

    @Test
    public void registeringOpensTheBookingScreenWithANewAccount() {
        Activity next = AppRun.signIn("reg@ex1.com");
        assertTrue(next instanceof BookRideActivity);
        Store.User user = AppRun.user("reg@ex1.com");
        assertEquals("Ann", user.firstName);
        assertEquals("5551234567", user.phone);
        assertTrue(user.hasProfile);
        assertTrue(AppState.getInstance(next).isLoggedIn());
        // The token saved in preferences must be a live session key on the server; an empty
        // default would match no session.
        assertTrue(AppRun.server().store.sessions.containsKey(AppRun.prefs().getString("SESSION_TOKEN", "")));
    }

    @Test
    public void signingInWithEmailAndPasswordKeepsTheSession() {
        AppRun.signIn("sign@ex2.com");
        Activity login = loginScreen();
        AppRun.type(login, R.id.etEmailUser, "sign@ex2.com");
        AppRun.type(login, R.id.etPasswordUser, PASSWORD);
        ((CheckBox) login.findViewById(R.id.cbAutoLoginCheckbox)).setChecked(true);
        AppRun.click(login, R.id.btnSignIn);
        Activity next = AppRun.next();
        assertTrue(next instanceof BookRideActivity);
        assertEquals(PASSWORD, AppRun.prefs().getString("PIN", ""));
        assertTrue(AppRun.prefs().getBoolean("CAN_LOGIN_WIHOUT_PIN", false));
        assertTrue(AppRun.user("sign@ex2.com").canLoginWithoutPin);
        // The sign-in also loads the airline list into the app state before the booking screen
        // opens.
        assertFalse(AppState.getInstance(next).getAirlines().isEmpty());
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() {
        AppRun.signIn("wrong@ex3.com");
        Activity login = loginScreen();
        // Checks run in order: the email first, then the password, so each click reports only the
        // first missing field.
        AppRun.click(login, R.id.btnSignIn);
        assertEquals(login.getString(R.string.enter_email), AppRun.message());

        AppRun.type(login, R.id.etEmailUser, "wrong@ex3.com");
        AppRun.click(login, R.id.btnSignIn);
        assertEquals(login.getString(R.string.enter_password), AppRun.message());

        AppRun.type(login, R.id.etPasswordUser, "Other#123");
        AppRun.click(login, R.id.btnSignIn);
        // A wrong password clears the password field and starts no screen, as the last two checks
        // show.
        assertEquals("Email Address and/or Passcode are invalid. If you are not registered yet, please go to 'New User'.", AppRun.message());
        assertEquals("", ((TextView) login.findViewById(R.id.etPasswordUser)).getText().toString());
        assertEquals(null, AppRun.next());
    }

    @Test
    public void anOldClientIsSentToTheStoreAndANewDeviceIsVerifiedByMail() {
        AppRun.signIn("verify@ex7.com");
        Store store = AppRun.server().store;
        // A minimum version of 9.0 is above the app's 1.0, so login stops at an update prompt. OK
        // opens the store page for the app's package.
        store.minimumClientVersion = "9.0";
        store.verifyDevices = true;
        try {
            // A new device id makes the server ask for mailed verification once verifyDevices is
            // on.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-phone");
            Activity login = loginScreen();
            AppRun.type(login, R.id.etEmailUser, "verify@ex7.com");
            AppRun.type(login, R.id.etPasswordUser, PASSWORD);
            AppRun.click(login, R.id.btnSignIn);
            assertEquals("Client version 1.0 is not supported.\nPress OK to update.", AppRun.message());
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("market://details?id=com.tornelix.driverprovider", shadowOf(login).getNextStartedActivity().getDataString());

            store.minimumClientVersion = "1.0";
            // The password is typed again before retrying; the checks do not show whether the
            // first attempt left it in the field.
            AppRun.type(login, R.id.etPasswordUser, PASSWORD);
            AppRun.click(login, R.id.btnSignIn);
            assertEquals("A verification code has been e-mailed to verify@ex7.com.", AppRun.message());
            String mail = store.outbox.get(store.outbox.size() - 1);
            ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("1");
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("The verification code is not correct.", AppRun.message());
            ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(mail.substring(mail.length() - 6));
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
            assertTrue(AppRun.next() instanceof BookRideActivity);
        } finally {
            // The store switches are reset in finally, so a failure here does not leave later
            // tests facing the version check or device verification.
            store.minimumClientVersion = "";
            store.verifyDevices = false;
        }
    }

    @Test
    public void aUserWithoutAProfileCreatesOneOrGoesOnAsGuest() {
        AppRun.signIn("create@ex4.com");
        // A user without a profile gets a dialog after login; the create button makes the profile.
        AppRun.user("create@ex4.com").hasProfile = false;
        Activity login = loginScreen();
        AppRun.type(login, R.id.etEmailUser, "create@ex4.com");
        AppRun.type(login, R.id.etPasswordUser, PASSWORD);
        AppRun.click(login, R.id.btnSignIn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_create).performClick();
        AppRun.settle();
        assertTrue(AppRun.next() instanceof BookRideActivity);
        assertTrue(AppRun.user("create@ex4.com").hasProfile);

        AppRun.user("create@ex4.com").hasProfile = false;
        login = loginScreen();
        // Registering again with the existing email brings up the same choice, and going on as
        // guest leaves hasProfile false.
        AppRun.click(login, R.id.btnRegisterNewUser);
        AppRun.type(login, R.id.etFirstNameReg, "Ann");
        AppRun.type(login, R.id.etLastNameReg, "Lee");
        AppRun.type(login, R.id.etEmailUserReg, "create@ex4.com");
        AppRun.type(login, R.id.etPasswordUserReg, PASSWORD);
        AppRun.type(login, R.id.etPhoneReg, "5551234567");
        AppRun.click(login, R.id.btnRegister);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_guest).performClick();
        AppRun.settle();
        assertTrue(AppRun.next() instanceof BookRideActivity);
        assertFalse(AppRun.user("create@ex4.com").hasProfile);
    }

    @Test
    public void registrationRefusesAWeakPassword() {
        Activity login = loginScreen();
        AppRun.click(login, R.id.btnRegisterNewUser);
        AppRun.type(login, R.id.etFirstNameReg, "Ann");
        AppRun.type(login, R.id.etLastNameReg, "Lee");
        AppRun.type(login, R.id.etEmailUserReg, "weak@ex5.com");
        AppRun.type(login, R.id.etPasswordUserReg, "secret");
        AppRun.type(login, R.id.etPhoneReg, "5551234567");
        // With isFirstLaunch true, the register button goes straight to the password check instead
        // of the terms screen it opens in the terms test, where the flag is false.
        AppUtils.isFirstLaunch = true;
        AppRun.click(login, R.id.btnRegister);
        assertEquals(login.getString(R.string.new_pass_does_not_meet_requirements), AppRun.message());
        assertEquals(null, AppRun.user("weak@ex5.com"));
    }

    @Test
    public void termsAreShownAndMustBeAcceptedBeforeRegistering() {
        AppUtils.isFirstLaunch = false;
        org.robolectric.android.controller.ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity login = controller.get();
        AppRun.settle();
        AppRun.click(login, R.id.llTermsAndConditions);
        Activity terms = AppRun.next();
        assertTrue(terms instanceof TermsAndConditionsActivity);
        // The terms page is loaded from the local test server, so the URL carries its port.
        assertEquals("http://localhost:" + AppRun.server().port() + "/terms", shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl());
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        AppRun.click(login, R.id.btnRegisterNewUser);
        AppRun.click(login, R.id.btnRegister);
        terms = AppRun.next();
        terms.onBackPressed();
        // Declining the terms leaves isFirstLaunch false, and the next register click opens the
        // terms again.
        AppRun.answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppUtils.isFirstLaunch);
        AppRun.click(login, R.id.btnRegister);
        terms = AppRun.next();
        terms.onBackPressed();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(terms.isFinishing());
        // The pause and resume let the login screen reload its terms label after the terms screen
        // has closed.
        controller.pause().resume();
        assertEquals("Terms & Conditions accepted", ((TextView) login.findViewById(R.id.tvTermsAndConditions)).getText().toString());
        AppRun.click(login, R.id.btnRegister);
        // Once the terms are accepted, registering reaches field validation, and the empty first
        // name is reported first.
        assertEquals(login.getString(R.string.enter_first_name), AppRun.message());
    }

    @Test
    public void forgotPasswordMailsANewOneToTheAddressGiven() {
        AppRun.signIn("forgot@ex6.com");
        Activity login = loginScreen();
        AppRun.type(login, R.id.etEmailUser, "forgot@ex6.com");
        AppRun.click(login, R.id.tvForgot);
        Activity reset = AppRun.next();
        assertTrue(reset instanceof ResetPasswordActivity);
        AppRun.click(reset, R.id.btnResetPassword);
        java.util.List<String> outbox = AppRun.server().store.outbox;
        // The reset mail goes to the address typed on the login screen, and the server then
        // requires a password change at the next login.
        assertTrue(outbox.get(outbox.size() - 1).startsWith("To: forgot@ex6.com"));
        assertTrue(AppRun.user("forgot@ex6.com").passwordChangeRequired);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());

        // The same screen is reused; an unknown address is answered with a message naming it.
        AppRun.type(reset, R.id.etResetEmail, "nobody@ex6.com");
        AppRun.click(reset, R.id.btnResetPassword);
        assertEquals("There is no account with the e-mail address nobody@ex6.com.", AppRun.message());
    }

    /**
     * Builds a new login screen and settles it, so work started during its setup has run before
     * the test types.
     */
    private static Activity loginScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRun.settle();
        return login;
    }
}
