/*
 * Robolectric tests that drive the booking screens through AppRun against the server replacement,
 * then check what reached the server's store and what the screens show. The helpers chain
 * together: open clicks a view and takes the screen that click started. address and payCash fill
 * in a child screen, finish it with a menu item, and hand its result back with AppRun.back. back
 * asserts that the child is finishing, so each child must be closed first. The ride helper allows
 * at most one ride per user, which is why each test signs in with its own e-mail address.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import bookingserver.Store;

/** Booking a ride and its pickers (addresses, airports, vehicle, payment, passenger, ride fields) and the rate quote. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /** Signs a new user in (the booking screen opens) on a device standing at the Empire State Building. */
    static Activity signIn(String email) {
        // The position is set after sign-in through a simulated location update, so later screens
        // that ask for the device's own position read 350 5th Avenue.
        return AppRun.signInAt(email, 40.7484, -73.9857);
    }

    /**
     * Returns the screen already created and settled, or null when the click started none.
     */
    static Activity open(Activity from, int id) {
        AppRun.click(from, id);
        return AppRun.next();
    }

    /** Types an address on the address screen that the row opens, saves it and returns to the row's screen. */
    static void address(Activity from, int row, String typed) {
        Activity pick = open(from, row);
        AppRun.type(pick, R.id.etAddress1, typed);
        // Saving is what finishes the address screen; without it AppRun.back would fail its
        // isFinishing assertion.
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(from, pick);
    }

    static void payCash(Activity book) {
        Activity pay = open(book, R.id.llPaymentInfo);
        pickMethod(pay, "Cash");
        // menu_done finishes the payment screen, and back then passes its result intent to the
        // booking screen.
        AppRun.menu(pay, R.id.menu_done);
        AppRun.back(book, pay);
    }

    static void pickMethod(Activity pay, String name) {
        AppRun.click(pay, R.id.llPaymentMethod);
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < methods.getListView().getCount(); i++) {
            // Checks the row whose label equals name and unchecks every other row, so the
            // single-choice list ends with at most one selection. A name not in the list leaves
            // nothing checked before the positive button is pressed.
            methods.getListView().setItemChecked(i, name.equals(methods.getListView().getItemAtPosition(i)));
        }
        methods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    /** Taps a row of the list that the latest popup (drop-down or popup window) shows. */
    static void popupRow(int listId, int position) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // listId 0 means the popup's content view is itself the ListView, as for a drop-down.
        // Otherwise the list is looked up inside the popup's layout by that id.
        tap((ListView) (listId == 0 ? content : content.findViewById(listId)), position);
    }

    static void tap(ListView list, int position) {
        // Builds the row view from the adapter and passes the position as both position and id. It
        // then settles, so any request or screen change the tap starts is done before the caller
        // reads results.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.settle();
    }

    /** The user's one ride on the server, or null. */
    static Store.Ride ride(String email) {
        Store.Ride found = null;
        for (Store.Ride r : AppRun.server().store.rides.values()) {
            // Users are compared by identity with the store's own object. The assert fails the
            // test as soon as a second ride for the same user turns up.
            if (r.user == AppRun.user(email)) {
                assertTrue(found == null);
                found = r;
            }
        }
        return found;
    }

    static void book(Activity book) {
        // Only clicks. The confirmation or refusal appears as the latest alert dialog, which
        // callers read with AppRun.message.
        AppRun.click(book, R.id.btnBookRide);
    }

    @Test
    public void bookedRideIsOnTheServer() {
        Activity book = signIn("ann@j9.example");
        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        // Each added stop gets a row whose view id counts up from 1 in the order added: Grand
        // Central is id 1 and the Chrysler Building is id 2.
        address(book, R.id.ivAddStop, "Grand Central Terminal");
        address(book, R.id.ivAddStop, "Chrysler Building");
        assertEquals("350, 5th Avenue, New York, NY, 10118", AppRun.text(book, R.id.tvPickupLocationData));
        assertTrue(AppRun.text(book, 1).endsWith("89, East 42nd Street, New York, NY, 10017"));
        Activity firstStop = open(book, 1);
        AppRun.click(firstStop, R.id.btnDeleteStop);
        // Confirming the delete removes the first stop. The Chrysler Building row then takes id 1
        // and no view has id 2.
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(firstStop.isFinishing());
        assertTrue(AppRun.text(book, 1).endsWith("405, Lexington Avenue, New York, NY, 10174"));
        assertEquals(null, book.findViewById(2));

        AppRun.click(book, R.id.llPickupTime);
        // Setting the picker to next year puts the pickup in the future, and the stored pickup
        // date must then start with that year followed by a dash.
        int nextYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        android.app.Dialog time = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.tornelix.gw.components.NumberPicker) time.findViewById(R.id.year)).setCurrent(nextYear);
        time.findViewById(R.id.btnPickupTimePopupDone).performClick();
        payCash(book);
        assertEquals("Cash", AppRun.text(book, R.id.tvPaymentInfoData));
        book(book);

        Store.Ride ride = ride("ann@j9.example");
        // The confirmation text carries the reservation number that the server stored with the
        // ride.
        assertTrue(AppRun.message().startsWith("Your ride is booked.\nReservation #: " + ride.resNo));
        assertEquals("5th Avenue", ride.pickup.get("StreetName"));
        assertEquals("350", ride.pickup.get("BuildingNumber"));
        // "Times Square" was typed as the dropoff, but it reaches the server as a resolved address
        // whose street is Broadway.
        assertEquals("Broadway", ride.dropoff.get("StreetName"));
        assertEquals(1, ride.stops.size());
        assertEquals("Lexington Avenue", ride.stops.get(0).get("StreetName"));
        assertTrue(ride.f.get("pickupdatetimelocal").startsWith(nextYear + "-"));
        // Cash travels as payment method 2; the card tests expect 1.
        assertEquals("2", ride.f.get("paymentmethod"));
        assertEquals("Ann", ride.f.get("passengerfirstname"));
    }

    @Test
    public void missingPickupIsRefused() {
        Activity book = signIn("nopickup@j9.example");
        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        book(book);
        // Without a pickup, the app shows the enter_pickup_location string and sends nothing, so
        // the store holds no ride for this user.
        assertEquals(book.getString(R.string.enter_pickup_location), AppRun.message());
        assertEquals(null, ride("nopickup@j9.example"));
    }

    @Test
    public void passedPickupTimeIsBookedAtTheSuggestedTime() {
        Activity book = signIn("late@j9.example");
        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        // Moves the server's clock 20 minutes ahead so the requested pickup has passed by its
        // reckoning. The finally block moves it back because one server serves every test in the
        // JVM.
        AppRun.server().store.shiftClock(20 * 60000);
        try {
            book(book);
            assertTrue(AppRun.message().startsWith("The requested pickup time is not available."));
            assertEquals(null, ride("late@j9.example"));
            // The first attempt was refused with the -300 text and booked nothing. Accepting the
            // dialog books at a time that must lie more than 15 minutes past the real now.
            AppRun.answer(AlertDialog.BUTTON_POSITIVE);
            assertTrue(ride("late@j9.example").pickupTime > System.currentTimeMillis() + 15 * 60000);
        } finally {
            AppRun.server().store.shiftClock(-20 * 60000);
        }
    }

    /** The device's contacts app, holding one contact with a postal address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Answers every query, whatever its URI or selection, with one postal row. Under the
            // contacts postal-address columns, data7 is city, data4 street, data9 postcode, data10
            // country and data8 region.
            MatrixCursor postal = new MatrixCursor(new String[] {"data7", "data4", "data9", "data10", "data8"});
            postal.addRow(new Object[] {"New York", "881 7th Avenue", "10019", "US", "NY"});
            return postal;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric register the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void addressesFromSuggestionsFavouritesRecentsTheMapAndContacts() {
        Activity book = signIn("places@j10.example");
        // Edits the user's objects directly in the server store, so the app fetches the changed
        // favourite and recent list as if the server held them all along.
        Store.User me = AppRun.user("places@j10.example");
        Map<String, String> home = me.locations.get("Home");
        String[] wallStreet = {"LocationGeoType", "0", "BuildingNumber", "11", "StreetName", "Wall Street", "City", "New York",
                "StateProvince", "NY", "PostalCode", "10005", "CountryCode", "US", "Latitude", "40.706877", "Longitude", "-74.01126"};
        // The array holds key/value pairs, so the loop steps by two.
        for (int i = 0; i < wallStreet.length; i += 2) home.put(wallStreet[i], wallStreet[i + 1]);
        // The recent entry starts as a copy of Home, so the edits below change only the copy and
        // the Home favourite keeps Wall Street.
        Map<String, String> recent = new java.util.LinkedHashMap<>(home);
        recent.put("LocationLabel", "Chrysler Building");
        recent.put("BuildingNumber", "405");
        recent.put("StreetName", "Lexington Avenue");
        recent.put("PostalCode", "10174");
        me.recentLocations.add(recent);

        // typed, then a place suggestion and its details
        Activity pick = open(book, R.id.llPickupLocation);
        AutoCompleteTextView field = pick.findViewById(R.id.etAddress1);
        field.requestFocus();
        field.setText("Empire");
        // The settle before showDropDown lets the suggestion request for "Empire" finish.
        // popupRow(0, 0) then taps the first suggestion, whose details add the place name to the
        // address.
        AppRun.settle();
        field.showDropDown();
        popupRow(0, 0);
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        assertEquals("Empire State Building, 350, 5th Avenue, New York, NY, 10118", AppRun.text(book, R.id.tvPickupLocationData));

        // the favourites list, open as the screen is made again (as when the device turns), closes
        AppRun.click(book, R.id.llDropoffLocation);
        // The started intent is taken by hand instead of through AppRun.next, so the controller is
        // kept and the screen can be recreated.
        ActivityController<PickupDropoffLocationActivity> turned = Robolectric.buildActivity(PickupDropoffLocationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppRun.click(turned.get(), R.id.btnFavorite);
        turned.recreate();
        AppRun.settle();
        // After recreation, no fragment tagged dialog_favorite_location may remain.
        assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("dialog_favorite_location"));
        // Tears the recreated screen down before the next address screen is opened from the
        // booking screen.
        turned.pause().stop().destroy();

        // a favourite location
        pick = open(book, R.id.llDropoffLocation);
        AppRun.click(pick, R.id.btnFavorite);
        AlertDialog favourites = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", favourites.getListView().getItemAtPosition(0));
        favourites.getListView().setItemChecked(0, true);
        // Row 0, "Home", is checked and confirmed, which fills in the Wall Street address written
        // into the store above.
        favourites.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        assertEquals("11, Wall Street, New York, NY, 10005", AppRun.text(book, R.id.tvDropoffLocationData));

        // a recent location (fetched once per app process, as after a fresh start)
        AppUtils.shouldCloseDrawer = true;
        pick = open(book, R.id.ivAddStop);
        AppRun.click(pick, R.id.btnRecentLocations);
        // Taps the first row of listRecentLocations inside the popup, which is the Chrysler
        // Building entry added above.
        popupRow(R.id.listRecentLocations, 0);
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        assertTrue(AppRun.text(book, 1).endsWith("405, Lexington Avenue, New York, NY, 10174"));

        // the device's own position ("Current"), then where the user moves the map
        pick = open(book, R.id.ivAddStop);
        AppRun.click(pick, R.id.btnCurrentPos);
        // "Current" resolves the simulated sign-in position, so the field shows 350 5th Avenue.
        assertTrue(AppRun.text(pick, R.id.etAddress1).contains("350 5th Avenue"));
        // Moves the embedded map's camera directly. btnTrackCenterPos then resolves the camera
        // centre, 40.752726, -73.977229, to an address on East 42nd Street.
        MyMapActivity.getInstance().googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.752726, -73.977229), 15));
        AppRun.click(pick, R.id.btnTrackCenterPos);
        assertTrue(AppRun.text(pick, R.id.etAddress1).contains("89 East 42nd Street"));
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        // This stop is the second one, so its row has id 2.
        assertTrue(AppRun.text(book, 2).endsWith("89, East 42nd Street, New York, NY, 10017"));

        // a contact's postal address
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pick = open(book, R.id.ivAddStop);
        AppRun.click(pick, R.id.btnContacts);
        Intent contactPicker = shadowOf(pick).getNextStartedActivityForResult().intent;
        // No picker screen runs. The test feeds back RESULT_OK with a data URI to the request the
        // app started, as a contact picker would.
        shadowOf(pick).receiveResult(contactPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        AppRun.settle();
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        // The contact address is the third stop, so its row has id 3.
        assertTrue(AppRun.text(book, 3).endsWith("881, 7th Avenue, New York, NY, 10019"));
    }

    @Test
    public void airportPickupWithAirlineFlightAndMeetPoint() throws InterruptedException {
        Activity book = signIn("fly@j11.example");
        Activity pick = open(book, R.id.llPickupLocation);
        // left before the airport list has loaded: the screen's later retry finds it gone
        AppUtils.airportList = null;
        AppRun.click(pick, R.id.btnAirport);
        Intent early = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the early intent and torn down at once. The following settle then runs the
        // airport list's later load with that screen already destroyed, and any exception there
        // fails the test.
        Robolectric.buildActivity(AirportsAirlinesActivity.class, early).setup().pause().stop().destroy();
        AppRun.settle();
        Activity airports = open(pick, R.id.llEditAirport);
        ListView list = airports.findViewById(R.id.lvAirportAirlines);
        int jfk = 0;
        while (!((AddressFormatter) list.getItemAtPosition(jfk)).getCode().equals("JFK")) jfk++;
        shadowOf(list).performItemClick(jfk);
        AppRun.back(pick, airports);
        Activity airlines = open(pick, R.id.llEditAirline);
        AppRun.type(airlines, R.id.etSearch, "B6");
        // Typing the code B6 into the search field and pressing Done selects that airline.
        AppRun.click(airlines, R.id.btnDone);
        AppRun.back(pick, airlines);
        AppRun.type(pick, R.id.etFlightNumber, "123");
        // Lets 1.2 seconds of wall-clock time pass before settling, so work tied to the typed
        // flight number can finish before tvFlightInfo is read.
        Thread.sleep(1200);
        AppRun.settle();
        assertTrue(AppRun.text(pick, R.id.tvFlightInfo).contains("Arrival"));
        AppRun.click(pick, R.id.llMeetPointMain);
        // Chooses the second meet point in the popup list. Its text is kept because the booking
        // confirmation must end with it.
        popupRow(0, 1);
        String meetPoint = AppRun.text(pick, R.id.tvMeetPoint);
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(book, pick);
        // An airport pickup shows the code and name formatted by AppUtils.formatAddressLine, not a
        // street address.
        assertEquals(AppUtils.formatAddressLine("JFK", "John F. Kennedy International Airport"), AppRun.text(book, R.id.tvPickupLocationData));

        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        book(book);
        Map<String, String> pickup = ride("fly@j11.example").pickup;
        assertEquals("JFK", pickup.get("AirportCode"));
        assertEquals("B6", pickup.get("AirlineCode"));
        assertEquals("123", pickup.get("FlightNumber"));
        // getOrDefault turns a missing FlightTimeLocal into an empty string, so a missing key also
        // fails the check.
        assertFalse(pickup.getOrDefault("FlightTimeLocal", "").isEmpty());
        assertTrue(AppRun.message().endsWith("Your driver will meet you at: " + meetPoint + "."));
    }

    @Test
    public void vehicleAndShuttlePassengersGoIntoTheBooking() {
        Activity book = signIn("van@j12.example");
        Activity vehicles = open(book, R.id.llVehicleType);
        // Row 2 of the vehicle list is Van.
        shadowOf((ListView) vehicles.findViewById(android.R.id.list)).performItemClick(2);
        AppRun.back(book, vehicles);
        assertEquals("Van", AppRun.text(book, R.id.tvVehicleTypeData));

        vehicles = open(book, R.id.llVehicleType);
        shadowOf((ListView) vehicles.findViewById(R.id.lvShuttleShareOptions)).performItemClick(0);
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.spinnerAdults)).setSelection(1);
        ((Spinner) options.findViewById(R.id.spinnerChildren)).setSelection(1);
        ((Spinner) options.findViewById(R.id.spinnerBags)).setSelection(3);
        options.findViewById(R.id.btnSave).performClick();
        AppRun.back(book, vehicles);
        assertEquals("Shuttle/Share", AppRun.text(book, R.id.tvVehicleTypeData));

        Activity pick = open(book, R.id.llPickupLocation);
        AppRun.type(pick, R.id.etAddress1, "JFK Access Road");
        AppRun.menu(pick, R.id.menu_save);
        assertEquals("Address is near an Airport.\nIs this a Pick-Up at JFK\n(John F. Kennedy International Airport)?", AppRun.message());
        // "JFK Access Road" lies near an airport, so saving asks whether this is an airport
        // pickup. Answering no keeps it as a plain address.
        AppRun.answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        AppRun.back(book, pick);
        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        book(book);
        Store.Ride ride = ride("van@j12.example");
        assertEquals("true", ride.f.get("isshuttleshareride"));
        assertEquals("2", ride.f.get("numberofadults"));
        assertEquals("1", ride.f.get("numberofchildren"));
        assertEquals("3", ride.f.get("numberofbags"));
    }

    @Test
    public void cardPaymentGoesIntoTheBookingAndABadCardIsRefused() {
        Activity book = signIn("card@j13.example");
        Activity pay = open(book, R.id.llPaymentInfo);
        pickMethod(pay, "Credit Card");
        AppRun.click(pay, R.id.btnCardTypeVisa);
        // This number differs from the one accepted later only in its last digit. Here the save is
        // refused and the screen stays open.
        AppRun.type(pay, R.id.etCardData, "4111111111111112");
        AppRun.type(pay, R.id.etHolderName, "Ann Lee");
        AppRun.type(pay, R.id.etZipCode, "10001");
        AppRun.click(pay, R.id.llExpDate);
        // Opens the expiry picker and confirms its preset value.
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        AppRun.menu(pay, R.id.menu_done);
        assertFalse(pay.isFinishing());
        assertEquals("The credit card number is not valid.", AppRun.message());

        AppRun.type(pay, R.id.etCardData, "4111111111111111");
        AppRun.menu(pay, R.id.menu_done);
        AppRun.back(book, pay);
        assertTrue(AppRun.text(book, R.id.tvPaymentInfoData).endsWith("***1111"));
        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        book(book);
        Store.Ride ride = ride("card@j13.example");
        assertEquals("1", ride.f.get("paymentmethod"));
        assertTrue(ride.f.get("creditcardno").endsWith("1111"));
        assertEquals("Ann Lee", ride.f.get("creditcardholdername"));
        // A Visa card travels as card type 3 and a card payment as method 1.
        assertEquals("3", ride.f.get("creditcardtype"));
    }

    @Test
    public void savedPaymentMethodGoesIntoTheBooking() {
        Activity book = signIn("saved@j13.example");
        Store.PaymentMethod visa = new Store.PaymentMethod();
        visa.id = 7;
        visa.type = 1;
        visa.cardType = "Visa";
        visa.number = "4111111111111111";
        visa.holder = "Ann Lee";
        visa.expMonth = 12;
        visa.expYear = 2030;
        // The saved Visa is added straight to the server store, and the payment screen lists it
        // from there.
        AppRun.user("saved@j13.example").paymentMethods.add(visa);
        Activity pay = open(book, R.id.llPaymentInfo);
        AppRun.click(pay, R.id.btnMyPaymentMethods);
        // Taps the first row of the saved-methods dialog, which is the Visa added above.
        tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        AppRun.menu(pay, R.id.menu_done);
        AppRun.back(book, pay);
        // The label is the card type plus the last four digits.
        assertEquals("Visa ***1111", AppRun.text(book, R.id.tvPaymentInfoData));

        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        book(book);
        Store.Ride ride = ride("saved@j13.example");
        assertEquals("2030", ride.f.get("creditcardexpyear"));
        assertEquals("3", ride.f.get("creditcardtype"));
        assertTrue(ride.f.get("creditcardno").endsWith("1111"));
    }

    @Test
    public void linkedProfileIsThePassenger() {
        signIn("amy@j14.example");
        Store.User amy = AppRun.user("amy@j14.example");
        // Amy is registered first and renamed in the store, so the names that fill in later must
        // come from the server.
        amy.firstName = "Amy";
        amy.lastName = "Ray";
        Activity book = signIn("bob@j14.example");
        Spinner booker = book.findViewById(R.id.spBooker);
        // Position 2 of the booker spinner selects Amy's profile. After settling, her names fill
        // the passenger fields.
        booker.setSelection(2);
        AppRun.settle();
        assertEquals("Amy", AppRun.text(book, R.id.etPassengerFirstName));
        assertEquals("Ray", AppRun.text(book, R.id.etPassengerLastName));

        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        book(book);
        Store.Ride ride = ride("bob@j14.example");
        assertEquals("Amy", ride.f.get("passengerfirstname"));
        assertEquals("1", ride.f.get("selectedpassengermode"));
        // Choosing a profile sends passenger mode 1 with that profile's server id.
        assertEquals(String.valueOf(amy.id), ride.f.get("selectedpassengerprofileid"));
    }

    static TextView fieldValue(Activity fields, int row) {
        ViewGroup rows = fields.findViewById(R.id.llPFMain);
        // Each row of llPFMain holds a group whose second child is the value TextView. The row
        // index follows the layout's order.
        return (TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void providerRideFieldsFromTextListScreenAndPickList() {
        Activity book = signIn("po@j15.example");
        Activity fields = open(book, R.id.llProviderFields);
        // The space and the "!" break the field's rule, so saving shows the rule's message and the
        // screen stays open.
        fieldValue(fields, 0).setText("PO 77!");
        AppRun.menu(fields, R.id.menu_save);
        assertFalse(fields.isFinishing());
        assertEquals("Letters, digits and dashes only", AppRun.message());

        fieldValue(fields, 0).setText("PO-77");
        // The view with id 2 opens a list screen; its item 1 is the cost centre saved as Marketing
        // with code CC300.
        Activity costCenters = open(fields, 2);
        shadowOf((ListView) costCenters.findViewById(android.R.id.list)).performItemClick(1);
        AppRun.back(fields, costCenters);
        // The view with id 3 shows spinner1, and its position 2 is the purpose saved as Event with
        // code EVT.
        AppRun.click(fields, 3);
        ((Spinner) fields.findViewById(R.id.spinner1)).setSelection(2);
        AppRun.settle();
        AppRun.menu(fields, R.id.menu_save);
        AppRun.back(book, fields);

        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        payCash(book);
        book(book);
        java.util.List<String[]> saved = ride("po@j15.example").fields;
        // Each saved entry is a String array of name, value and, for list fields, a code. They are
        // joined into one string so all three fields are checked at once.
        assertEquals("PONumber=PO-77 CostCenter=Marketing/CC300 Purpose=Event/EVT",
                saved.get(0)[0] + "=" + saved.get(0)[1] + " " + saved.get(1)[0] + "=" + saved.get(1)[1] + "/" + saved.get(1)[2]
                        + " " + saved.get(2)[0] + "=" + saved.get(2)[1] + "/" + saved.get(2)[2]);
    }

    @Test
    public void rateQuoteIsComputedFromTheTripAndCarriedIntoTheBooking() {
        Activity book = signIn("quote@j16.example");
        ListView menu = book.findViewById(R.id.lst_menu_items);
        int rates = 0;
        while (!AppUtils.navMenuItems.get(rates).getIconName().equals("get_rate")) rates++;
        shadowOf(menu).performItemClick(rates);
        Activity rate = AppRun.next();
        address(rate, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(rate, R.id.llDropoffLocation, "Times Square");
        String quote = AppRun.text(rate, R.id.tvRate);
        // The disclaimer reports the trip distance between the two typed addresses, to one decimal
        // place.
        assertTrue(AppRun.text(rate, R.id.tvRateDisclaimer).startsWith("Estimate for 0.7 miles"));

        Activity vehicles = open(rate, R.id.llVehicleType);
        ListView types = vehicles.findViewById(android.R.id.list);
        // Reads row 1's rate text before choosing it. The rate screen must then show exactly that
        // text, and it must differ from the first quote.
        String suvRate = ((TextView) types.getAdapter().getView(1, null, types).findViewById(R.id.tvRate)).getText().toString();
        shadowOf(types).performItemClick(1);
        AppRun.back(rate, vehicles);
        assertEquals(suvRate, AppRun.text(rate, R.id.tvRate));
        assertFalse(quote.equals(suvRate));

        // Book Ride on the rate screen opens the booking screen with the pickup and the chosen
        // vehicle already filled in.
        book = open(rate, R.id.btnBookRide);
        assertTrue(book instanceof BookRideActivity);
        assertEquals("350, 5th Avenue, New York, NY, 10118", AppRun.text(book, R.id.tvPickupLocationData));
        assertEquals("SUV", AppRun.text(book, R.id.tvVehicleTypeData));
        payCash(book);
        book(book);
        Store.Ride ride = ride("quote@j16.example");
        assertEquals("350", ride.pickup.get("BuildingNumber"));
        // SUV travels as vehicle type 2.
        assertEquals("2", ride.f.get("vehicletyperequested"));
        // substring(1) drops the first character of the shown rate before matching it in the
        // confirmation's estimated total.
        assertTrue(AppRun.message().contains("Estimated Total: " + suvRate.substring(1)));
    }
}
