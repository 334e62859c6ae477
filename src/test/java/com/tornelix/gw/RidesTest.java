/*
 * Exercises the screens around a user's rides against the test booking server: the active and past
 * lists, a ride's details, editing and saving, cancelling, locating the driver, finding nearby
 * cars, and tip, rating and review. book creates rides straight through ApiManager and shifts the
 * server clock so that past pickups can be made. open reaches a list through the drawer, and
 * firstRide then opens the ride at its top. Every screen a click starts is built by next and kept
 * in the static screens list, which stopScreens pauses and stops after each test so that their
 * timers end. Checks read the server's Store.Ride records as well as the views.
 */
package com.tornelix.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.BookRideResult;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Trip;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bookingserver.Store;

/** Jobs J17-J26: the user's rides, a ride's details and what can be done with it. */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {
    /**
     * Pickup coordinates for book; the driver-position test measures the driver marker from them.
     */
    static final double PICKUP_LAT = 40.748441, PICKUP_LNG = -73.985664;

    /** Signs a new user in on a device that knows where it is. */
    static FragmentActivity signIn(String email) {
        // Puts the device a short way from the pickup that book uses.
        return (FragmentActivity) AppRun.signInAt(email, 40.75, -73.98);
    }

    static Location2 place(String landmark, String number, String street, double lat, double lng) {
        Location2 place = new Location2();
        place.setAddressType(0);
        place.setLandmarkName(landmark);
        place.setBuildingNumber(number);
        place.setStreet(street);
        place.setCity("New York");
        place.setState("NY");
        place.setCountryCode("US");
        // Coordinates travel as a separate GeoPoint attached to the location.
        GeoPoint point = new GeoPoint();
        point.setLatitude(lat);
        point.setLongitude(lng);
        place.setCoordinate(point);
        return place;
    }

    /** Books a Sedan paid in cash, minutes from now, with the app's own booking call; returns the reservation number. */
    static String book(FragmentActivity screen, int minutes) {
        Trip trip = new Trip();
        // Vehicle type 1 shows as Sedan and payment type 2 as Cash on the details screen, as the
        // past-ride test checks.
        trip.setVehicleTypeId("1");
        // Multiplied as a long: 120 gives a pickup 7,200,000 ms ahead, and -180 gives one three
        // hours back.
        trip.setPickupDate(new Date(System.currentTimeMillis() + minutes * 60000L));
        trip.setPickupLocation(place("Empire State Building", "350", "5th Avenue", PICKUP_LAT, PICKUP_LNG));
        trip.setDropoffLocation(place("Times Square", "1560", "Broadway", 40.758, -73.9855));
        // Stops and extras are set as empty lists, not null.
        trip.setStops(new ArrayList<>());
        trip.setPassengerCount(1);
        trip.setPassengerName("Ann");
        trip.setPassengerPhone("Lee");
        trip.setPaymentTypeId(2);
        trip.setExtras(new ArrayList<>());
        trip.setNotes("");
        BookRideRequest request = new BookRideRequest();
        request.setApiKey("YOUR_API_KEY");
        // Reads the token from the preferences file the app writes at sign-in, named "PREFS_FILE"
        // plus the app name.
        request.setSessionToken(screen.getSharedPreferences("PREFS_FILE" + screen.getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", ""));
        request.setTrip(trip);
        // A one-element array lets the anonymous callback hand the reply out, since it can capture
        // only final locals.
        final ApiResponse[] reply = new ApiResponse[1];
        // A ride in the past is booked while the server's clock stands a day behind.
        AppRun.server().store.shiftClock(-86400000L);
        ApiManager.getInstance().bookRide(screen, new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                reply[0] = response;
            }
        }, request);
        // The call is asynchronous; settling lets the reply arrive before the clock is moved back
        // and the reply is read.
        AppRun.settle();
        // With the clock back at real time, a ride booked with -180 lies in the past.
        AppRun.server().store.shiftClock(86400000L);
        // The reply must carry result code 999 before it is cast to BookRideResult.
        assertEquals(999, reply[0].getResultCode());
        return ((BookRideResult) reply[0]).getProviderResNo();
    }

    static Store.Ride ride(String resNo) {
        // Reads the server's own record, so assertions see what reached the server.
        return AppRun.server().store.rides.get(resNo);
    }

    /** Opens a row of the screen's drawer menu. */
    static Activity open(Activity screen, String row) {
        // Rows are matched by icon name instead of position, and clicked by position with no view.
        for (int i = 0; i < AppUtils.navMenuItems.size(); i++) {
            if (AppUtils.navMenuItems.get(i).getIconName().equals(row)) {
                ((ListView) screen.findViewById(R.id.lst_menu_items)).performItemClick(null, i, i);
                AppRun.settle();
                return next();
            }
        }
        // Reached only when no drawer row carries that icon name.
        throw new AssertionError("no drawer row " + row);
    }

    /** Opens the ride at the top of the list on the active or past rides screen. */
    static Activity firstRide(Activity list) {
        ((ListView) list.findViewById(R.id.lvRides)).performItemClick(null, 0, 0);
        // Lets the click start the details screen before next builds it.
        AppRun.settle();
        return next();
    }

    /** Presses a control that the screen shows. */
    static void press(Activity screen, int id) {
        // Asserting visibility first makes a hidden control fail the test instead of taking a
        // click no user could make.
        assertTrue(screen.findViewById(id).isShown());
        AppRun.click(screen, id);
    }

    static Activity tap(Activity screen, int id) {
        press(screen, id);
        return next();
    }

    /**
     * Controllers of every screen next built, in creation order; being static, the list is emptied
     * by stopScreens between tests.
     */
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** As AppRun.next, keeping the screen, so that it can be stopped with its timers after the test. */
    static Activity next() {
        // Takes the latest started intent off the application's queue; the screen is built from
        // that same intent, so its extras reach it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            // The class named in the intent's component is loaded by name and must be an Activity.
            screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Settling after setup lets the screen's first server calls finish before the test reads
        // it.
        AppRun.settle();
        return screens.get(screens.size() - 1).get();
    }

    @After
    public void stopScreens() {
        // Newest screens are paused and stopped first, the reverse of their opening order.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop();
        }
        screens.clear();
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, the view itself before its children. With text null, any view of the type
        // matches. Otherwise the view is read as a TextView and its trimmed text must start with
        // text, so " 18% " matches "18%".
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().trim().startsWith(text))) {
            return type.cast(root);
        }
        // Runs only for view groups and returns the first match in child order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lays a screen out, so that its list rows exist. */
    static View laidOut(Activity screen) {
        // Measured exactly at 480 by 4000 pixels and laid out there, so lists get room to create
        // row views that find can search.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return root;
    }

    static List<Marker> markers() {
        // Reads markers from the map held by the map screen's static instance, so that screen must
        // already exist.
        return MyMapActivity.getInstance().googleMap.getMarkers();
    }

    static String money(double amount) {
        // Two decimals in the US locale, e.g. 42.5 gives "42.50", the form in which the rate text
        // ends.
        return String.format(Locale.US, "%.2f", amount);
    }

    @Test
    public void activeRidesListTheComingRideAndATapOpensIt() {
        FragmentActivity home = signIn("j17@rides.example");
        String resNo = book(home, 120);
        Activity active = open(home, "active_rides");
        ListView list = (ListView) active.findViewById(R.id.lvRides);
        // This user's only booking gives exactly one active row.
        assertEquals(1, list.getAdapter().getCount());
        Activity details = firstRide(active);
        assertTrue(details instanceof RideDetailsActivity);
        // The ride reaches the details screen as the RES_NO extra; an editable ride's title starts
        // "Edit Ride #".
        assertEquals(resNo, details.getIntent().getStringExtra("RES_NO"));
        assertEquals("Edit Ride #" + resNo, details.getTitle().toString());
    }

    @Test
    public void pastRidesListTheCompletedRideAndItsDetailsShow() {
        FragmentActivity home = signIn("j18@rides.example");
        // Three hours back, booked while the server clock stood a day behind, so the server lists
        // it among past rides.
        String resNo = book(home, -180);
        Activity past = open(home, "past_rides");
        // The list must be laid out before a row showing the reservation number can be found.
        View row = find(laidOut(past), TextView.class, resNo);
        assertNotNull(row);

        Activity details = firstRide(past);
        // A past ride opens read-only, under a "View Ride# " title.
        assertEquals("View Ride# " + resNo, details.getTitle().toString());
        assertEquals("j18@rides.example", details.getIntent().getStringExtra("USER_EMAIL"));
        assertEquals("Completed", AppRun.text(details, R.id.tvResStatusView));
        // Formats the server's stored pickup time in the default locale, as the screen is expected
        // to.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(ride(resNo).pickupTime)),
                AppRun.text(details, R.id.tvBookRideTimeView));
        assertEquals("Empire State Building, 350, 5th Avenue, New York, NY", AppRun.text(details, R.id.tvPickupLocationView));
        assertEquals("Times Square, 1560, Broadway, New York, NY", AppRun.text(details, R.id.tvDropoffLocationView));
        assertEquals("Sedan", AppRun.text(details, R.id.tvVehicleTypesView));
        assertEquals("Ann Lee", AppRun.text(details, R.id.tvPassengerNameView));
        assertEquals("Cash", AppRun.text(details, R.id.tvPaymentMethodView));
        assertTrue(AppRun.text(details, R.id.tvRateView).endsWith(money(ride(resNo).rate.total)));
    }

    @Test
    public void receiptIsMailedToTheUser() {
        FragmentActivity home = signIn("j20@rides.example");
        String resNo = book(home, -180);
        Activity details = firstRide(open(home, "past_rides"));
        // The receipt request is confirmed by a message; the server records a mail in its outbox,
        // and the newest entry is checked.
        press(details, R.id.btnReceipt);
        assertEquals(details.getString(R.string.send_receipt_to_email), AppRun.message());
        List<String> outbox = AppRun.server().store.outbox;
        String mail = outbox.get(outbox.size() - 1);
        assertTrue(mail.startsWith("To: j20@rides.example\n"));
        assertTrue(mail.contains("reservation " + resNo));
    }

    @Test
    public void changedVehicleAndCardAreRatedAndSavedAndTheListReloads() {
        FragmentActivity home = signIn("j21@rides.example");
        String resNo = book(home, 120);
        Activity active = open(home, "active_rides");
        Activity details = firstRide(active);

        // The vehicle screen's choice (result 2105) reaches the ride screen.
        Activity vehicles = tap(details, R.id.llVehicleTypeEdit);
        // The second row of the vehicle list is chosen; it shows as SUV and is saved as type 2.
        assertTrue(vehicles instanceof VehicleTypeActivity);
        ((ListView) vehicles.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Going back hands the vehicle screen's result to the details screen.
        AppRun.back(details, vehicles);
        assertEquals("SUV", AppRun.text(details, R.id.tvVehicleTypeDataEdit));

        // So does a card that the payment screen hands back (result 2104).
        press(details, R.id.llPaymentMethodEdit);
        // The payment screen is never built: its start intent is taken off the queue and answered
        // with a card result made here.
        Intent payment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent card = new Intent().putExtra("PAYMENT_METHOD_TYPE", 1).putExtra("PAYMENT_METHOD_ID", 1)
                .putExtra("CREDIT_CARD_TYPE", 2).putExtra("CREDIT_CARD_NUMBER", "4111111111111111")
                .putExtra("CREDIT_CARD_HOLDER_NAME", "Ann Lee").putExtra("CREDIT_CARD_EXP_YEAR", 2031)
                .putExtra("CREDIT_CARD_EXP_MONTH", 7).putExtra("CREDIT_CARD_POSTAL_CODE", "10001");
        // Delivered as if the payment screen had returned it; only the card number's last four
        // digits are shown.
        shadowOf(details).receiveResult(payment, Activity.RESULT_OK, card);
        AppRun.settle();
        assertTrue(AppRun.text(details, R.id.tvPaymentMethodEdit).endsWith("1111"));

        // A fresh rate is fetched before saving, so the shown rate matches the server's total.
        press(details, R.id.btnGetRate);
        AppRun.menu(details, R.id.menu_save);
        assertEquals(details.getString(R.string.changes_of_ride_are_saved), AppRun.message());
        // The edits reach the server's stored fields as strings.
        assertEquals("2", ride(resNo).f.get("vehicletyperequested"));
        assertEquals("1", ride(resNo).f.get("paymentmethod"));
        assertTrue(ride(resNo).f.get("creditcardno").endsWith("1111"));
        assertEquals("2", ride(resNo).f.get("creditcardtype"));
        assertTrue(AppRun.text(details, R.id.tvRateEdit).endsWith(money(ride(resNo).rate.total)));

        // The details screen finishes with RESULT_OK, so the list reloads on return and still
        // holds the one ride.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        AppRun.back(active, details);
        assertEquals(1, ((ListView) active.findViewById(R.id.lvRides)).getAdapter().getCount());
    }

    @Test
    public void aChangedDropoffReachesTheServerPartByPart() {
        FragmentActivity home = signIn("j21d@rides.example");
        String resNo = book(home, 120);
        Activity details = firstRide(open(home, "active_rides"));
        // Only the first address line is typed on the dropoff editor.
        Activity pick = tap(details, R.id.llDropoffLocationEdit);
        AppRun.type(pick, R.id.etAddress1, "285 Fulton Street");
        AppRun.menu(pick, R.id.menu_save);
        AppRun.back(details, pick);
        // The shown dropoff must hold the typed number and street completed with city, state and
        // postal code.
        assertTrue(AppRun.text(details, R.id.tvDropoffLocationEdit).endsWith("285, Fulton Street, New York, NY, 10007"));
        AppRun.menu(details, R.id.menu_save);
        assertEquals(details.getString(R.string.changes_of_ride_are_saved), AppRun.message());
        // The server keeps the dropoff as separately named parts.
        java.util.Map<String, String> dropoff = ride(resNo).dropoff;
        assertEquals("285", dropoff.get("BuildingNumber"));
        assertEquals("Fulton Street", dropoff.get("StreetName"));
        assertEquals("New York", dropoff.get("City"));
        assertEquals("NY", dropoff.get("StateProvince"));
        assertEquals("10007", dropoff.get("PostalCode"));
        assertEquals("US", dropoff.get("CountryCode"));
    }

    @Test
    public void hourlyDurationIsSentInMinutes() {
        FragmentActivity home = signIn("j21h@rides.example");
        String resNo = book(home, 120);
        Activity details = firstRide(open(home, "active_rides"));
        // The hourly editor is a popup with hour and minute pickers, taken as the application's
        // newest popup.
        press(details, R.id.llHourlyEdit);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((NumberPicker) popup.getContentView().findViewById(R.id.npHours)).setValue(2);
        ((NumberPicker) popup.getContentView().findViewById(R.id.npMins)).setValue(2);
        popup.getContentView().findViewById(R.id.btnPopupDone).performClick();
        AppRun.settle();
        AppRun.menu(details, R.id.menu_save);
        // Two hours plus minute value 2 arrive as 150 minutes, so minute value 2 stands for 30: 2
        // × 60 + 30 = 150.
        assertEquals("150", ride(resNo).f.get("hourlyrideminutesrequested"));
    }

    @Test
    public void aRideThatCanNoLongerBeChangedKeepsTheScreenWithTheServersMessage() {
        FragmentActivity home = signIn("j21x@rides.example");
        // Booked 45 minutes ahead; moving the clock 20 minutes on leaves 25, when the server
        // refuses changes.
        String resNo = book(home, 45);
        Activity details = firstRide(open(home, "active_rides"));
        ((CompoundButton) details.findViewById(R.id.switchAuthorizedWaitTimeData)).setChecked(true);
        // Meanwhile the driver has set off.
        AppRun.server().store.shiftClock(20 * 60000L);
        // Restoring the clock in finally keeps a failing save from leaving the server clock
        // shifted.
        try {
            AppRun.menu(details, R.id.menu_save);
        } finally {
            AppRun.server().store.shiftClock(-20 * 60000L);
        }
        assertEquals("Reservation " + resNo + " can no longer be changed.", AppRun.message());
        // The refusal keeps the screen open, and the server keeps its old value.
        assertFalse(details.isFinishing());
        assertEquals("false", ride(resNo).f.get("authorizedwait"));
    }

    @Test
    public void cancelledRideIsConfirmedAndTheScreenCloses() {
        FragmentActivity home = signIn("j22@rides.example");
        String resNo = book(home, 120);
        Activity details = firstRide(open(home, "active_rides"));
        assertEquals("Edit Ride #" + resNo, details.getTitle().toString());
        // Cancelling asks for confirmation; the server then marks the ride cancelled, and a second
        // dialog shows its confirmation number.
        press(details, R.id.btnCancelRide);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ride(resNo).cancelled);
        assertEquals("Ride successfully canceled.\nCancel Confirmation#: " + ride(resNo).cancellationNo, AppRun.message());
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming the second dialog closes the screen with RESULT_OK.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void driverShowsOnTheMapAndCanBeCalled() {
        FragmentActivity home = signIn("j23@rides.example");
        // Fifteen minutes ahead, so the server has a driver on the way.
        String resNo = book(home, 15);
        Activity details = firstRide(open(home, "active_rides"));
        Activity locate = tap(details, R.id.btnLocateMyDriver);
        assertTrue(locate instanceof LocateMyDriverOnMapActivity);
        String[] driver = ride(resNo).driver;
        // The driver label must hold the second and third driver fields joined by a space.
        assertTrue(AppRun.text(locate, R.id.tvValueDriverNo).contains(driver[1] + " " + driver[2]));

        Marker car = null;
        // Every marker is scanned; the last one titled as the driver's location is kept.
        for (Marker marker : markers()) {
            if (marker.getTitle().equals("Driver's Location")) car = marker;
        }
        // Fifteen minutes before pickup the driver is halfway in from 0.03 degrees north-east.
        assertEquals(PICKUP_LAT + 0.015, car.getPosition().latitude, 0.002);
        assertEquals(PICKUP_LNG + 0.015, car.getPosition().longitude, 0.002);

        // The phone number asks for confirmation, then opens the dialer with the fourth driver
        // field as the tel: number.
        press(locate, R.id.tvValuePhoneNo);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(locate).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + driver[3], call.getDataString());
    }

    @Test
    public void locatingWithoutAnActiveRideSaysSo() {
        // With nothing booked, the locate screen shows a message and its no-rides panel.
        Activity locate = open(signIn("j23n@rides.example"), "locate_my_driver");
        assertEquals(locate.getString(R.string.no_active_rides_found), AppRun.message());
        assertTrue(locate.findViewById(R.id.rlNoActiveRides).isShown());
    }

    /** Lets the app work until the condition holds: the find-a-car screen runs on its own timers. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 20 tries with 250 ms sleeps, about five seconds, settling after each so posted
        // work runs; the final assert fails if the condition never held.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
            AppRun.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the map shows the car of that number within about three kilometres of the place. */
    static boolean carNear(String number, double lat, double lng) {
        for (Marker marker : markers()) {
            // The snippet must be exactly "Vehicle # " plus the number; latitude within 0.03 and
            // longitude within 0.04 degrees of the place.
            if (marker.getSnippet().equals("Vehicle # " + number) && Math.abs(marker.getPosition().latitude - lat) < 0.03
                    && Math.abs(marker.getPosition().longitude - lng) < 0.04) return true;
        }
        return false;
    }

    @Test
    public void carsNearTheDeviceShowOnTheMapAndARequestBooksFromThere() throws InterruptedException {
        // The device starts at the given place; the bottom message begins "Found" once the
        // screen's search is done.
        Activity find = open(AppRun.signInAt("j24@rides.example", 40.7359, -73.9911), "find_a_car");
        await(() -> AppRun.text(find, R.id.tvBottomMessage).startsWith("Found"));
        assertTrue(AppRun.text(find, R.id.tvBottomMessage).startsWith("Found 9 vehicles near you."));
        assertTrue(AppRun.text(find, R.id.tvMessage).contains("175 5th Avenue"));
        assertTrue(carNear("101", 40.7359, -73.9911) && carNear("303", 40.7359, -73.9911));

        // The device moves to Brooklyn; the screen looks again when it is back in front.
        AppRun.moveTo(40.6826, -73.9752);
        // Pausing and resuming the find-a-car screen, the last one built, makes it search again
        // from the new position.
        screens.get(screens.size() - 1).pause().resume();
        await(() -> AppRun.text(find, R.id.tvMessage).contains("620 Atlantic Avenue") && carNear("101", 40.6826, -73.9752));

        // Requesting opens the booking screen, which BookingTest's helpers fill in and book.
        Activity book = tap(find, R.id.btnRequest);
        BookingTest.address(book, R.id.llDropoffLocation, "Times Square");
        BookingTest.payCash(book);
        BookingTest.book(book);
        // The pickup sent to the server comes from the device's new position.
        java.util.Map<String, String> pickup = BookingTest.ride("j24@rides.example").pickup;
        assertEquals("620", pickup.get("BuildingNumber"));
        assertEquals("Atlantic Avenue", pickup.get("StreetName"));
    }

    @Test
    public void tipRatingAndCommentsReachTheServer() {
        FragmentActivity home = signIn("j25@rides.example");
        String resNo = book(home, -180);
        Activity details = firstRide(open(home, "past_rides"));
        Activity actions = tap(details, R.id.btnFinalActions);
        assertTrue(actions instanceof GetRideFinalActionsActivity);
        View root = laidOut(actions);
        // Choosing 18%, then opening and cancelling the custom tip popup, must leave the 18%
        // choice in place.
        find(root, TextView.class, "18%").performClick();
        find(root, TextView.class, "Custom").performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnCancel).performClick();
        find(root, RatingBar.class, null).setRating(4);
        AppRun.type(actions, R.id.etComments, "Smooth ride");
        press(actions, R.id.btnSubmit);

        Store.Ride ride = ride(resNo);
        // Gratuity is 18% of the total rounded to cents: a total of 40.00 gives round(720) / 100 =
        // 7.20.
        assertEquals(Math.round(ride.rate.total * 18) / 100.0, ride.gratuity, 0.001);
        assertEquals(4, ride.rating);
        assertEquals("Smooth ride", ride.comment);
        // Success is reported by a toast, and the screen finishes.
        assertEquals("Ride Review Successfully submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(actions.isFinishing());
    }

    @Test
    public void reviewAnswersReachTheServer() {
        FragmentActivity home = signIn("j26@rides.example");
        String resNo = book(home, -180);
        Activity details = firstRide(open(home, "past_rides"));
        // A past ride offers a review button.
        assertEquals("Review your ride", AppRun.text(details, R.id.btnReviewRide));
        Activity review = tap(details, R.id.btnReviewRide);
        assertTrue(review instanceof RideReviewActivity);
        find(review.getWindow().getDecorView(), RatingBar.class, null).setRating(5);
        press(review, R.id.btnSubmitReview);
        // The rating is stored in the server's review map under key "11" as an Integer.
        assertEquals(Integer.valueOf(5), ride(resNo).review.get("11"));
        assertTrue(review.isFinishing());
    }
}
