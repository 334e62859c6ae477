/*
 * Drives the settings menu end to end on Robolectric: each test signs a user in through AppRun,
 * opens the settings screen from the drawer, and works its rows, checking both what the screens
 * show and what the in-process booking server's Store records. Screens are opened by next(), which
 * builds whatever activity was last started and also remembers its intent in started. Editors
 * started for a result hand that result back through returnTo(), so the list that opened them
 * refreshes. Helpers must be called in screen order, and the request intent has to be read from
 * started right after next(), before another next() overwrites it.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.GeneralSettingsActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.components.NumberPicker;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.MainMenuEntry;
import com.tornelix.gw.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import bookingserver.Store;

/** Jobs of the settings menu: general settings, password, favourite locations, payment methods. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The intent that started the screen next() showed last. */
    private static Intent started;

    /** Hands the result of a finished screen to the one that started it, as the framework does. */
    private static void returnTo(Activity parent, Activity child, Intent request) {
        // A child that has not called finish() has no result to deliver yet, so this check stops
        // the test from passing a stale result code to the parent.
        assertTrue(child.isFinishing());
        // The result code and data are read from the child's shadow, so whatever the editor set
        // before finishing reaches the parent's result handler unchanged.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.settle();
    }

    /** Opens the drawer entry of the screen. */
    private static Activity drawer(Activity screen, String entry) {
        // The drawer list is looked up on the given screen, so the caller must pass a screen that
        // has the main menu.
        ListView menu = screen.findViewById(R.id.lst_menu_items);
        // Rows are matched by icon name, not by position, so reordering the drawer does not break
        // callers. The loop has no end check, so the entry must be present in the adapter.
        int row = 0;
        while (!((MainMenuEntry) menu.getAdapter().getItem(row)).getIconName().equals(entry)) row++;
        // A null view with the position also used as the id is enough for the list's item-click
        // listener, which receives the row index both ways.
        menu.performItemClick(null, row, row);
        return next();
    }

    /** Signs in a new user and opens the settings menu from the drawer. */
    private static Activity settings(String email) {
        // The drawer entry named "settings" is looked up on the screen that signIn returns.
        return drawer(AppRun.signIn(email), "settings");
    }

    /**
     * Clicks the settings row at the given index and returns the screen it starts. In these tests
     * 0 is general settings, 1 change password, 2 favourite locations and 3 payment methods.
     */
    private static Activity row(Activity settings, int row) {
        ListView list = settings.findViewById(android.R.id.list);
        // The row's own view is clicked rather than the list item, so the click listener bound
        // inside the adapter's view handles it.
        list.getAdapter().getView(row, null, list).performClick();
        return next();
    }

    /**
     * The next screen, shown before the server answers its first requests (as on a device, where
     * the screen is drawn before a reply arrives).
     */
    private static Activity next() {
        // The intent is also kept in started, so helpers can pass it to returnTo() as the request
        // of a screen started for a result.
        Intent intent = started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen;
        // The store's monitor is held until setup() returns, so any code that also locks the store
        // waits until the screen is built.
        synchronized (AppRun.server().store) {
            try {
                // The activity class is resolved by name from the intent, so any screen can be
                // built from what the app actually started.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Settling happens only after the lock is released, so the replies the screen is waiting
        // for can arrive.
        AppRun.settle();
        return screen;
    }

    @Test
    public void generalSettingsShowAndSaveTheUsersDetails() {
        // signIn creates the user with first name "Ann", which the first-name check below relies
        // on.
        Activity settings = settings("gs@example.com");
        assertTrue(settings instanceof SettingsActivity);
        Activity general = row(settings, 0);
        assertTrue(general instanceof GeneralSettingsActivity);
        assertEquals("Ann", ((EditText) general.findViewById(R.id.etFirstNameInfo)).getText().toString());
        // A single space is rejected with the same message as an empty field, so the save counts
        // blank input as missing.
        AppRun.type(general, R.id.etFirstNameInfo, " ");
        AppRun.menu(general, R.id.menu_save);
        assertEquals(general.getString(R.string.enter_first_name), AppRun.message());
        AppRun.type(general, R.id.etFirstNameInfo, "Anna");
        ((Switch) general.findViewById(R.id.switchAutoLogin)).setChecked(true);
        AppRun.menu(general, R.id.menu_save);
        assertEquals("Settings successfully saved.", AppRun.message());
        assertTrue(AppRun.user("gs@example.com").canLoginWithoutPin);
        // The preferences file name is "PREFS_FILE" plus the app name, and the key must match the
        // app's spelling exactly, or getBoolean falls back to false.
        assertTrue(general.getSharedPreferences("PREFS_FILE" + general.getString(R.string.app_name), 0)
                .getBoolean("CAN_LOGIN_WIHOUT_PIN", false));
        assertEquals("Anna", AppRun.user("gs@example.com").firstName);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        Activity settings = settings("menu@example.com");
        // Each row opens its own screen. The settings screen stays open, so row() can be called on
        // it again.
        assertTrue(row(settings, 1) instanceof ChangePasswordActivity);
        assertTrue(row(settings, 2) instanceof MyFavoriteLocationsActivity);
        assertTrue(row(settings, 3) instanceof MyPaymentMethodsActivity);
    }

    /**
     * Fills all three password fields and presses done. second is the re-entered copy that is
     * compared with first.
     */
    private static void changePassword(Activity screen, String current, String first, String second) {
        AppRun.type(screen, R.id.etCurrentPassword, current);
        AppRun.type(screen, R.id.etNewPassword, first);
        AppRun.type(screen, R.id.etReEnterPswd, second);
        AppRun.menu(screen, R.id.menu_done);
    }

    @Test
    public void changePasswordIsSavedAndWrongInputGetsTheAppsMessages() {
        Activity screen = row(settings("pw@example.com"), 1);
        // The confirmation differs only in the last digit, and that mismatch alone yields
        // equals_password.
        changePassword(screen, "Secret#123", "Better#456", "Better#457");
        assertEquals(screen.getString(R.string.equals_password), AppRun.message());
        // A wrong current password is refused with password_not_change. The next assertion proves
        // the stored password is untouched.
        changePassword(screen, "Wrong#123", "Better#456", "Better#456");
        assertEquals(screen.getString(R.string.password_not_change), AppRun.message());
        assertEquals("Secret#123", AppRun.user("pw@example.com").password);
        changePassword(screen, "Secret#123", "Better#456", "Better#456");
        assertEquals(screen.getString(R.string.password_change), AppRun.message());
        assertEquals("Better#456", AppRun.user("pw@example.com").password);
        // Confirming the success dialog is what closes the change-password screen.
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordChangeRequiredAtLoginIsAskedFor() {
        AppRun.signIn("forced@example.com");
        // The flag is set on the server's user after registration, so only the next login sees it.
        AppRun.user("forced@example.com").passwordChangeRequired = true;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRun.settle();
        AppRun.type(login, R.id.etEmailUser, "forced@example.com");
        AppRun.type(login, R.id.etPasswordUser, "Secret#123");
        AppRun.click(login, R.id.btnSignIn);
        // The screen the find_a_car entry opens is discarded; the screen it goes on to start is
        // the forced change-password screen.
        drawer(AppRun.next(), "find_a_car");
        Activity screen = next();
        assertTrue(screen instanceof ChangePasswordActivity);
        assertEquals(screen.getString(R.string.force_reset_password_message), AppRun.message());
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        // No confirmation dialog is answered here, yet the stored password and the flag are
        // already updated.
        changePassword(screen, "Secret#123", "Better#456", "Better#456");
        assertEquals("Better#456", AppRun.user("forced@example.com").password);
        assertFalse(AppRun.user("forced@example.com").passwordChangeRequired);
    }

    private static void expiry(Activity editor, int month, int year) {
        // Tapping the expiry row opens an AlertDialog with two NumberPickers, and confirming it
        // applies the chosen month and year.
        AppRun.click(editor, R.id.llExpDate);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.month)).setCurrent(month);
        ((NumberPicker) picker.findViewById(R.id.year)).setCurrent(year);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Adds a card on the editor the list's add item opens, and returns to the list. */
    private static void addCard(Activity list, int type, String number) {
        shadowOf(list).clickMenuItem(R.id.menu_add_payment_method);
        Activity editor = next();
        // The request is read at once, because the next call to next() would replace started.
        Intent request = started;
        AppRun.click(editor, type);
        AppRun.type(editor, R.id.etCardData, number);
        AppRun.type(editor, R.id.etHolderName, "Ann Lee");
        // Month 5 two years after the current year keeps the card unexpired whenever the test
        // runs.
        expiry(editor, 5, Calendar.getInstance().get(Calendar.YEAR) + 2);
        AppRun.menu(editor, R.id.menu_save);
        // Delivering the editor's result is what makes the list reload its cards.
        returnTo(list, editor, request);
    }

    @Test
    public void paymentMethodsAreAddedEditedMadeDefaultAndDeleted() {
        Activity list = row(settings("pay@example.com"), 3);
        ListView rows = list.findViewById(R.id.lvPaymentMethods);
        addCard(list, R.id.btnCardTypeVisa, "4111111111111111");
        addCard(list, R.id.btnCardTypeMC, "5555555555554444");
        Store.User u = AppRun.user("pay@example.com");
        assertEquals(2, u.paymentMethods.size());
        // The list and the server agree on two cards only after both results have been handed
        // back.
        assertEquals(2, rows.getAdapter().getCount());
        TextView second = rows.getAdapter().getView(1, null, rows).findViewById(R.id.tvPaymentTypeDetails);
        // A row shows the card brand followed by "***" and the last four digits of the number.
        assertEquals("MasterCard ***4444", second.getText().toString());

        // Clicking a row opens the editor on that card; only the holder is changed before saving.
        rows.performItemClick(null, 0, 0);
        Activity editor = next();
        Intent request = started;
        AppRun.type(editor, R.id.etHolderName, "Ann B Lee");
        AppRun.menu(editor, R.id.menu_save);
        returnTo(list, editor, request);
        assertEquals("Ann B Lee", u.paymentMethods.get(0).holder);
        // Editing keeps the stored number, so the save sends only what changed, or the whole card
        // unchanged.
        assertEquals("4111111111111111", u.paymentMethods.get(0).number);

        // A long click on row 1 makes that card the default. The assertion shows the flag moves,
        // so at most one card is default.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        AppRun.settle();
        assertTrue(u.paymentMethods.get(1).isDefault && !u.paymentMethods.get(0).isDefault);

        shadowOf(list).clickMenuItem(R.id.menu_delete_payment_method);
        // The delete menu lists the cards in a dialog. Item 0 picks the Visa, and the positive
        // button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, u.paymentMethods.size());
        assertEquals("5555555555554444", u.paymentMethods.get(0).number);
        assertEquals(1, rows.getAdapter().getCount());
    }

    /** Opens the editor on the favourite at row (or on a new one), lets act edit it, and returns to the list. */
    private static void editFavorite(Activity list, int row, Consumer<Activity> act) {
        ListView rows = list.findViewById(android.R.id.list);
        // The add item is clicked on the activity's menu, because new favourites have no row to
        // click.
        if (row < 0) shadowOf(list).clickMenuItem(R.id.menu_add_location);
        else rows.performItemClick(null, row, row);
        Activity editor = next();
        Intent request = started;
        act.accept(editor);
        returnTo(list, editor, request);
    }

    private static void saveFavorite(Activity editor, String label, String address) {
        // A null label leaves the label field as it is, so an existing favourite keeps its name.
        if (label != null) AppRun.type(editor, R.id.etLabelLocation, label);
        AppRun.type(editor, R.id.etAddress1, address);
        AppRun.menu(editor, R.id.menu_save);
    }

    /** The address line that the favourites list shows in its row. */
    private static String details(ListView rows, int row) {
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.tvLocationDetails)).getText().toString();
    }

    @Test
    public void favoriteLocationsAreAddedEditedClearedAndDeleted() {
        Activity list = row(settings("fav@example.com"), 2);
        ListView rows = list.findViewById(android.R.id.list);
        Store.User u = AppRun.user("fav@example.com");
        // A recent location is planted directly in the server's data, with map values all as
        // strings, for the recents popup to offer later.
        u.recentLocations.add(new HashMap<>(Map.of("LocationLabel", "MoMA", "LocationGeoType", "0",
                "LandmarkName", "Museum of Modern Art", "BuildingNumber", "11", "StreetName", "West 53rd Street",
                "City", "New York", "StateProvince", "NY", "PostalCode", "10019", "Latitude", "40.761433", "Longitude", "-73.977622")));
        // The two rows before anything is added are the favourites the account starts with, later
        // shown to be Home and Work.
        assertEquals(2, rows.getAdapter().getCount());
        editFavorite(list, -1, e -> {
            // "work" is refused even though the existing key is "Work", so the label check ignores
            // case. The screen stays open for a second try.
            saveFavorite(e, "work", "Carnegie Hall");
            assertEquals(e.getString(R.string.location_name_already_in_use), AppRun.message());
            saveFavorite(e, "Gym", "Carnegie Hall");
        });
        // The address text is resolved by the server: "Carnegie Hall" is stored with street 7th
        // Avenue, and its row reads "881 7th Avenue, New York...".
        assertEquals("7th Avenue", u.locations.get("Gym").get("StreetName"));
        assertEquals(3, rows.getAdapter().getCount());
        assertTrue(details(rows, 2).startsWith("881 7th Avenue, New York"));

        AppUtils.shouldCloseDrawer = true; // recent locations are fetched once per app process, as after a fresh start
        // Row 2 is the Gym favourite just added. Picking the planted recent location replaces its
        // address, and the new label renames it.
        editFavorite(list, 2, e -> {
            AppRun.click(e, R.id.btnRecentLocations);
            ListView recents = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.listRecentLocations);
            recents.performItemClick(null, 0, 0);
            AppRun.type(e, R.id.etLabelLocation, "Club");
            AppRun.menu(e, R.id.menu_save);
        });
        // Renaming moves the entry to the new key; the old key is gone.
        assertEquals(null, u.locations.get("Gym"));
        assertEquals("West 53rd Street", u.locations.get("Club").get("StreetName"));

        // Row 0 is Home. Only its address changes, so the label stays Home and "Times Square"
        // resolves to Broadway.
        editFavorite(list, 0, e -> saveFavorite(e, null, "Times Square"));
        assertEquals("Broadway", u.locations.get("Home").get("StreetName"));
        // On Home, delete clears the address after the confirm_clear_location prompt but keeps the
        // entry, as the null street under "Home" shows.
        editFavorite(list, 0, e -> {
            assertTrue(e.findViewById(R.id.btnDelete).isShown());
            AppRun.click(e, R.id.btnDelete);
            assertEquals(e.getString(R.string.confirm_clear_location), AppRun.message());
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        });
        assertEquals(null, u.locations.get("Home").get("StreetName"));
        // The same delete on row 2 (Club) removes the favourite entirely.
        editFavorite(list, 2, e -> {
            AppRun.click(e, R.id.btnDelete);
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        });
        // The key set is compared as a list, so the order matters: Home must come before Work.
        assertEquals(List.of("Home", "Work"), new ArrayList<>(u.locations.keySet()));
        assertEquals(2, rows.getAdapter().getCount());

        editFavorite(list, -1, e -> {
            // The airport button opens a separate chooser for a result. Its answer goes back to
            // the editor, not to the favourites list.
            AppRun.click(e, R.id.btnAirport);
            Activity airports = next();
            Intent request = started;
            ListView choices = airports.findViewById(R.id.lvAirportAirlines);
            int lga = 0;
            while (!((AddressFormatter) choices.getItemAtPosition(lga)).getCode().equals("LGA")) lga++;
            shadowOf(choices).performItemClick(lga);
            returnTo(e, airports, request);
            AppRun.type(e, R.id.etAirportLabelLocation, "LaGuardia");
            AppRun.menu(e, R.id.menu_save);
        });
        // An airport favourite stores its airport code, and its row reads "code - name".
        assertEquals("LGA", u.locations.get("LaGuardia").get("AirportCode"));
        assertEquals("LGA - LaGuardia Airport", details(rows, 2));
    }

    @Test
    public void anExpiredCardIsRefused() {
        Activity list = row(settings("expired@example.com"), 3);
        shadowOf(list).clickMenuItem(R.id.menu_add_payment_method);
        Activity editor = next();
        AppRun.click(editor, R.id.btnCardTypeVisa);
        AppRun.type(editor, R.id.etCardData, "4111111111111111");
        AppRun.type(editor, R.id.etHolderName, "Ann Lee");
        Calendar now = Calendar.getInstance();
        // The picker month is passed Calendar.MONTH, which counts from 0, so it names the previous
        // month. In March that is 2, already past, and it is refused as invalid_date. In January
        // there is no earlier month in the same year, so that step is skipped.
        if (now.get(Calendar.MONTH) > 0) {
            expiry(editor, now.get(Calendar.MONTH), now.get(Calendar.YEAR));
            assertEquals(editor.getString(R.string.invalid_date), AppRun.message());
        }
        AppRun.menu(editor, R.id.menu_save);
        // Whether the past date was refused or never picked, no expiry is set, so saving asks for
        // a date and no card is stored.
        assertEquals(editor.getString(R.string.enter_date), AppRun.message());
        assertTrue(AppRun.user("expired@example.com").paymentMethods.isEmpty());
    }
}
