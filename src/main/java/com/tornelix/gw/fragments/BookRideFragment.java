/*
 * Collects a new reservation on one form and sends it through ApiManager.bookRide. onCreateView
 * inflates the form and wires its rows, and onActivityCreated registers the picker listeners with
 * the host BookRideActivity, reads the caller's extras and the session token, and fills the
 * passenger spinner. Each row opens a picker through the host's startActivityForResult, and the
 * host calls back into the listener fields. These update the shared form state (locations, stops,
 * pickupTime, vehicle, payment, ride fields) and the text that shows it. buildTrip turns that
 * state into a Trip for both the rate lookup and the booking, and bookRide checks the form before
 * sending; bookCallback then reports the outcome or rebooks at a suggested time.
 */
package com.tornelix.gw.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.BookRideResult;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.Trip;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The new-reservation form: pickup, dropoff and stops, pickup time, vehicle, passenger, payment,
 * provider ride fields and notes, booked with BookRide. The pickers are started through the host
 * BookRideActivity, which hands their results to the listeners registered here.
 */
public class BookRideFragment extends Fragment {
    /**
     * Sent as the API key on both the RateRequest built for the vehicle screen and the
     * BookRideRequest.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Hidden button that the address screen presses to delete the stop numbered
     * AppConstants.PREFS_MODE. Static, so it is the button of the latest view.
     */
    public static Button bookRideButton;

    // Read and set by ProfileSpinnerListener, the passenger spinner's handler.
    AppState appSettings = null;
    /**
     * The ApiManager singleton, set in onActivityCreated; bookRide calls it and it answers through
     * bookCallback.
     */
    ApiManager rideService = null;
    /**
     * Read from shared preferences in onActivityCreated; an empty string when no token is stored.
     */
    String sessionToken = "";
    String bookerName = "";
    /**
     * Passed to the trip as the passenger mode; when it is 1, buildTrip also sends
     * AppUtils.selectedProfile's profile id.
     */
    int bookingMode = 2;
    int selectedBookerIndex = 0;
    /** True until the first passenger choice, which then picks the first payment option. */
    boolean firstSelectionPending = true;
    /**
     * Shows the current payment choice; written by loadProviderData on the first passenger choice
     * and by paymentListener afterwards.
     */
    TextView paymentInfoText = null;
    /**
     * Created empty in onActivityCreated and then changed in place, so the payment screen's extras
     * and buildTrip both read the latest selection.
     */
    PaymentMethod paymentMethod = null;
    /**
     * Refilled by loadProviderData; only its first entry is read here, to set the initial payment.
     */
    ArrayList<PaymentMethodConfig> paymentOptions = new ArrayList<>();
    List<RequiredField> requiredFields = new ArrayList<>();

    /**
     * Inflated once in onCreateView; the row views below are all looked up from it.
     */
    private View rootView = null;
    private TextView pickupText, dropoffText, pickupTimeText, vehicleText, fieldsText;
    private LinearLayout stopsLayout;
    private EditText firstNameInput, lastNameInput, notesInput;
    private Spinner bookerSpinner;
    private Location2 pickupLocation, dropoffLocation;
    /**
     * Index i holds stop number i + 1. The stop rows, the hidden delete button and
     * locationListener all convert between the two by adding or subtracting one.
     */
    private ArrayList<Location2> stops = new ArrayList<>();
    /**
     * Starts at the current time; the time dialog replaces it and the -300 retry sets it in place.
     */
    private GregorianCalendar pickupTime = new GregorianCalendar();
    /**
     * Kept as a field so timeListener can read the chosen values back from the dialog that opened
     * it.
     */
    private DateTimePickerDialog timePicker = null;
    private String vehicleTypeId = "";
    /**
     * Empty unless the caller passes "vehicleNum"; sent as the trip's preferred vehicle number.
     */
    private String vehicleNum = "";
    /**
     * While true, vehicleTypeId keeps the last real vehicle, but the trip is sent with vehicle "1"
     * and the vehicle check in bookRide is skipped.
     */
    private boolean shuttle = false;
    /**
     * Defaults of one adult and no children or bags, replaced by the caller's extras and by the
     * vehicle screen.
     */
    private int adults = 1, children = 0, bags = 0;
    private ArrayList<RideField> rideFields = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the fragment manager attaches the returned view
        // to its container.
        rootView = inflater.inflate(R.layout.book_ride, null);
        pickupText = (TextView) rootView.findViewById(R.id.tvPickupLocationData);
        dropoffText = (TextView) rootView.findViewById(R.id.tvDropoffLocationData);
        stopsLayout = (LinearLayout) rootView.findViewById(R.id.llStops);
        pickupTimeText = (TextView) rootView.findViewById(R.id.tvPickupTimeData);
        vehicleText = (TextView) rootView.findViewById(R.id.tvVehicleTypeData);
        paymentInfoText = (TextView) rootView.findViewById(R.id.tvPaymentInfoData);
        fieldsText = (TextView) rootView.findViewById(R.id.tvProviderFieldsData);
        bookerSpinner = (Spinner) rootView.findViewById(R.id.spBooker);
        firstNameInput = (EditText) rootView.findViewById(R.id.etPassengerFirstName);
        lastNameInput = (EditText) rootView.findViewById(R.id.etPassengerLastName);
        notesInput = (EditText) rootView.findViewById(R.id.etNotes);
        // All of these share clickListener, which tells them apart by view id.
        int[] clickIds = {R.id.llPickupLocation, R.id.llDropoffLocation, R.id.ivAddStop, R.id.llPickupTime,
                R.id.llVehicleType, R.id.llPaymentInfo, R.id.llProviderFields, R.id.btnBookRide};
        for (int id : clickIds) {
            rootView.findViewById(id).setOnClickListener(clickListener);
        }
        // Looked up in every new view and stored in the static field, so the address screen
        // reaches the button of the view it was started from.
        bookRideButton = (Button) rootView.findViewById(R.id.btnnn);
        bookRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stop still being added is not in the list yet.
                if (AppConstants.PREFS_MODE <= stops.size()) {
                    // Removes by position, so stop number N sits at index N - 1. For example, with
                    // three stops and PREFS_MODE 2 the second stop goes, and showStops renumbers
                    // the rest as 1 and 2. With three stops and PREFS_MODE 4, nothing is removed.
                    stops.remove(AppConstants.PREFS_MODE - 1);
                    // Rebuilds the rows so their ids again match the shifted list.
                    showStops();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.book_ride);
        // The cast ties this fragment to BookRideActivity; the pickers' results only arrive
        // through these four listeners, which are set before any picker can be opened.
        BookRideActivity host = (BookRideActivity) getActivity();
        host.setMapListener(locationListener);
        host.setVehicleListener(vehicleListener);
        host.setPaymentListener(paymentListener);
        host.setPrfListener(fieldsListener);

        appSettings = AppState.getInstance(getActivity());
        rideService = ApiManager.getInstance();
        // The preferences file name is "PREFS_FILE" followed by the app name, and a missing token
        // yields an empty string.
        sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
                .getString("SESSION_TOKEN", "");
        // A blank payment until the first passenger choice or the payment screen fills it.
        paymentMethod = new PaymentMethod();

        // Callers may hand on a pickup and dropoff (Rates, Find a Car, a vehicle on the map), the
        // vehicle by name, its number, and the shuttle passengers.
        Intent intent = getActivity().getIntent();
        // A missing extra gives null, which is replaced by an empty location; bookRide treats an
        // address type of -1 as a location not yet chosen.
        pickupLocation = (Location2) intent.getSerializableExtra("pickupLocation");
        if (pickupLocation == null) {
            pickupLocation = AppUtils.createEmptyLocation();
        }
        dropoffLocation = (Location2) intent.getSerializableExtra("dropoffLocation");
        if (dropoffLocation == null) {
            dropoffLocation = AppUtils.createEmptyLocation();
        }
        // The caller's address text is shown as passed; an absent extra leaves the row blank.
        pickupText.setText(intent.getStringExtra("addressString"));
        dropoffText.setText(intent.getStringExtra("addressDropoffString"));
        // The default vehicle from the settings is used unless "vehicleType" names a vehicle that
        // AppUtils.findVehicleType finds; an unknown name keeps the default.
        vehicleTypeId = appSettings.getDefaultVehicleId();
        if (intent.hasExtra("vehicleType")) {
            VehicleType vehicle = AppUtils.findVehicleType(appSettings.getVehicleTypes(), intent.getStringExtra("vehicleType"));
            if (vehicle != null) {
                vehicleTypeId = vehicle.getId();
            }
        }
        if (intent.hasExtra("vehicleNum")) {
            vehicleNum = intent.getStringExtra("vehicleNum");
        }
        // Absent extras fall back to a private ride with one adult, no children and no bags.
        shuttle = intent.getBooleanExtra("Shuttle/Share", false);
        adults = intent.getIntExtra("ADULTS", 1);
        children = intent.getIntExtra("CHILDREN", 0);
        bags = intent.getIntExtra("BAGS", 0);
        // Shows the starting vehicle and time before any picker has run.
        showVehicle();
        showPickupTime();

        // Self, a new passenger, then the linked profiles; ProfileSpinnerListener relies on this order.
        ArrayList<String> bookers = new ArrayList<>();
        // Index 0 is the user, index 1 a new passenger, and index 2 onward the linked profiles in
        // list order; with no linked profiles the spinner has just two entries.
        bookers.add(appSettings.getUser().getFirstName() + " " + appSettings.getUser().getLastName() + " (Self)");
        bookers.add("New Passenger");
        if (AppUtils.linkedProfiles != null) {
            for (Preferences profile : AppUtils.linkedProfiles) {
                bookers.add(profile.getFirstName() + " " + profile.getLastName());
            }
        }
        ArrayAdapter<String> bookerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, bookers);
        bookerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bookerSpinner.setAdapter(bookerAdapter);
        // The listener gets this fragment and both name inputs, so it can fill the names and call
        // back into loadProviderData and the package-private fields.
        bookerSpinner.setOnItemSelectedListener(new ProfileSpinnerListener(this, firstNameInput, lastNameInput));
    }

    /**
     * Puts back the provider's own ride fields and payment options, which a linked profile
     * replaces. On the first choice the first option becomes the payment.
     */
    void loadProviderData() {
        // Clears and refills the existing lists rather than replacing them, so any holder of these
        // lists sees the new contents.
        requiredFields.clear();
        requiredFields.addAll(appSettings.getRequiredFields());
        paymentOptions.clear();
        paymentOptions.addAll(appSettings.getPaymentMethodConfigs());
        // Only while firstSelectionPending is set; an empty option list leaves the payment text
        // and type unchanged.
        if (firstSelectionPending && !paymentOptions.isEmpty()) {
            paymentInfoText.setText(paymentOptions.get(0).getName());
            paymentMethod.setPaymentMethodType(paymentOptions.get(0).getId());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llPickupLocation:
                    // Pickup and dropoff pass stop id 0, so openLocationPicker leaves PREFS_MODE
                    // alone and sends no STOP_ID.
                    openLocationPicker(1001, pickupLocation, 0);
                    break;
                case R.id.llDropoffLocation:
                    openLocationPicker(1002, dropoffLocation, 0);
                    break;
                case R.id.ivAddStop:
                    // A new stop gets the next number, size + 1; when its result comes back,
                    // locationListener grows the list by one to hold it.
                    openLocationPicker(1003, AppUtils.createEmptyLocation(), stops.size() + 1);
                    break;
                case R.id.llPickupTime:
                    // The dialog starts at the current pickupTime, and timeListener reads its
                    // fields back.
                    timePicker = new DateTimePickerDialog(getActivity(), pickupTime);
                    timePicker.createDialog(R.layout.date_dialog, timeListener);
                    timePicker.show();
                    break;
                case R.id.llVehicleType:
                    // Carries the whole current trip, so the vehicle screen can fetch rates for
                    // this ride; its answer reaches vehicleListener under request code 2105.
                    RateRequest rateInput = new RateRequest();
                    rateInput.setApiKey(API_KEY);
                    rateInput.setSessionToken(sessionToken);
                    rateInput.setTrip(buildTrip());
                    Intent vehicleIntent = new Intent(getActivity(), VehicleTypeActivity.class);
                    vehicleIntent.putExtra("VEHICLE_ID", vehicleTypeId);
                    vehicleIntent.putExtra("GetRateInput", rateInput);
                    getActivity().startActivityForResult(vehicleIntent, 2105);
                    break;
                case R.id.llPaymentInfo:
                    // Passes the current payment so the payment screen opens on it; the answer
                    // reaches paymentListener under request code 2104.
                    Intent paymentIntent = new Intent(getActivity(), PaymentInfoActivity.class);
                    paymentIntent.putExtra("CREDIT_CARD_EXP_MONTH", paymentMethod.getCreditCardExpMonth());
                    paymentIntent.putExtra("CREDIT_CARD_EXP_YEAR", paymentMethod.getCreditCardExpYear());
                    paymentIntent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentMethod.getCreditCardHolderName());
                    paymentIntent.putExtra("CREDIT_CARD_NUMBER", paymentMethod.getCreditCardNumber());
                    paymentIntent.putExtra("CREDIT_CARD_TYPE", paymentMethod.getCreditCardType());
                    paymentIntent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
                    paymentIntent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
                    paymentIntent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentMethod.getCreditCardPostalCode());
                    getActivity().startActivityForResult(paymentIntent, 2104);
                    break;
                case R.id.llProviderFields:
                    Intent fieldsIntent = new Intent(getActivity(), ProviderRideFieldActivity.class);
                    // The screen's title is the provider's own name for these fields.
                    fieldsIntent.putExtra("title", appSettings.getProviderSettings().getProviderFieldName());
                    Bundle args = new Bundle();
                    args.putSerializable("isOnlyViewRide", false);
                    args.putSerializable("isFromBookRide", true);
                    // Earlier selections are passed only when there are any, so on the first visit
                    // the screen starts without them.
                    if (!rideFields.isEmpty()) {
                        args.putSerializable("prfList", rideFields);
                    }
                    fieldsIntent.putExtras(args);
                    getActivity().startActivityForResult(fieldsIntent, 2106);
                    break;
                case R.id.btnBookRide:
                    bookRide();
                    break;
                // Stop rows carry ids 1 to n from showStops; for example, the row with id 2 opens
                // stops.get(1) with stop id 2.
                default:
                    // A stop row; its id is the 1-based stop number.
                    openLocationPicker(1003, stops.get(v.getId() - 1), v.getId());
            }
        }
    };

    /**
     * Request codes 1001 pickup, 1002 dropoff, 1003 stop. A stop's number goes along as
     * AppConstants.PREFS_MODE, which the address screen returns as STOP_ID.
     */
    private void openLocationPicker(int requestCode, Location2 location, int stopId) {
        Intent intent = new Intent(getActivity(), PickupDropoffLocationActivity.class);
        // Pickup is sent as map type 1100 and dropoff as 1101; a stop keeps 1003.
        intent.putExtra("TYPE_MAP", requestCode == 1001 ? 1100 : requestCode == 1002 ? 1101 : 1003);
        // The location's current fields prefill the address screen, so reopening a row edits what
        // is already there.
        intent.putExtra("TYPE_ADDRESS_ON_MAP", location.getAddressType());
        intent.putExtra("STREET_ON_MAP", location.getStreet());
        intent.putExtra("BUILDING_NUMBER_ON_MAP", location.getBuildingNumber());
        intent.putExtra("CITY_ON_MAP", location.getCity());
        intent.putExtra("STATE_ON_MAP", location.getState());
        intent.putExtra("POSTAL_CODE_ON_MAP", location.getPostalCode());
        intent.putExtra("AIRPORT_NAME_ON_MAP", location.getAirportName());
        intent.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
        intent.putExtra("AIRLINE_CODE_ON_MAP", location.getAirlineCode());
        intent.putExtra("AIRLINE_NAME_ON_MAP", location.getAirlineName());
        intent.putExtra("FLIGHT_NUMBER_ON_MAP", location.getFlightNumber());
        intent.putExtra("COUNTRY_CODE", location.getCountryCode());
        intent.putExtra("TYPE_SCREEN", 4000);
        // The pickup time and party sizes go along with every location request.
        intent.putExtra("PICKUP_DATE_TIME", pickupTime);
        intent.putExtra("Shuttle/Share", shuttle);
        intent.putExtra("ADULTS", adults);
        intent.putExtra("CHILDREN", children);
        intent.putExtra("BAGS", bags);
        // Only stops set PREFS_MODE, which the hidden delete button then reads; it stays set until
        // the next stop is opened.
        if (stopId > 0) {
            AppConstants.PREFS_MODE = stopId;
            intent.putExtra("STOP_ID", stopId);
        }
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * The address screen's results, in BookRideActivity's argument order: scheduled is the
     * pickup, updated the dropoff, confirmed a stop.
     */
    private MyMapActivity.BookingCallback locationListener = new MyMapActivity.BookingCallback() {
        @Override
        public void onBookingConfirmed(int type, String landmark, String street, String building, String city,
                                       String state, String postalCode, String airportName, String airportCode,
                                       String airlineCode, String airlineName, String flightNumber, int stopId,
                                       String notes, int meetPoint, GeoPoint point, String countryCode) {
            // Pads the list up to the returned number. For example, with two stops and stop id 3
            // one empty location is added, while editing stop 1 adds none.
            while (stops.size() < stopId) {
                stops.add(AppUtils.createEmptyLocation());
            }
            // Fills the stop in place; stops carry no flight time.
            fillLocation(stops.get(stopId - 1), type, landmark, street, building, city, state, postalCode, airportName,
                    airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, point, countryCode, null);
            // Rows are rebuilt so a new stop gets its own numbered row.
            showStops();
        }

        @Override
        public void onBookingScheduled(int type, String landmark, String street, String building, String city,
                                       String state, String postalCode, String airportName, String airportCode,
                                       String airlineCode, String airlineName, String flightNumber, String notes,
                                       int meetPoint, GeoPoint point, String countryCode, Date flightTime) {
            // The pickup location is changed in place, so buildTrip sees the new address.
            pickupText.setText(fillLocation(pickupLocation, type, landmark, street, building, city, state, postalCode,
                    airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, point,
                    countryCode, flightTime));
        }

        @Override
        public void onBookingUpdated(int type, String landmark, String street, String building, String city,
                                     String state, String postalCode, String airportName, String airportCode,
                                     String airlineCode, String airlineName, String flightNumber, String notes,
                                     int meetPoint, GeoPoint point, String countryCode, Date flightTime) {
            // Same as the pickup, for the dropoff location and its row.
            dropoffText.setText(fillLocation(dropoffLocation, type, landmark, street, building, city, state, postalCode,
                    airportName, airportCode, airlineCode, airlineName, flightNumber, notes, meetPoint, point,
                    countryCode, flightTime));
        }
    };

    /**
     * Copies an address screen result into the location and returns the text that shows it.
     */
    private String fillLocation(Location2 location, int type, String landmark, String street, String building,
                                String city, String state, String postalCode, String airportName,
                                String airportCode, String airlineCode, String airlineName, String flightNumber,
                                String notes, int meetPoint, GeoPoint point, String countryCode, Date flightTime) {
        // Every field is overwritten, nulls included, so nothing from the previous address
        // remains.
        location.setAddressType(type);
        location.setLandmarkName(landmark);
        location.setStreet(street);
        location.setBuildingNumber(building);
        location.setCity(city);
        location.setState(state);
        location.setPostalCode(postalCode);
        location.setAirportName(airportName);
        location.setAirportCode(airportCode);
        location.setAirlineCode(airlineCode);
        location.setAirlineName(airlineName);
        location.setFlightNumber(flightNumber);
        location.setNotes(notes);
        location.setMeetPointCode(meetPoint);
        location.setCoordinate(point);
        location.setCountryCode(countryCode);
        location.setFlightTime(flightTime);
        // The returned text is what the caller puts in its row.
        return describe(location);
    }

    private String describe(Location2 location) {
        // Address type 1 is shown by airport code and name; any other type as landmark, building,
        // street, city, state and postal code.
        if (location.getAddressType() == 1) {
            return AppUtils.formatAddressLine(location.getAirportCode(), location.getAirportName());
        }
        return Location2.formatAddress(location.getLandmarkName(), location.getBuildingNumber(), location.getStreet(),
                location.getCity(), location.getState(), location.getPostalCode());
    }

    private void showStops() {
        // Removes every row and rebuilds them, so after a removal the numbers and ids run 1 to n
        // again.
        stopsLayout.removeAllViews();
        for (int i = 0; i < stops.size(); i++) {
            TextView stopText = new TextView(getActivity());
            // The id doubles as the 1-based stop number that clickListener's default branch reads.
            stopText.setId(i + 1);
            stopText.setText(getString(R.string.stop) + " #" + (i + 1) + ": " + describe(stops.get(i)));
            stopText.setOnClickListener(clickListener);
            stopsLayout.addView(stopText);
        }
    }

    private DialogInterface.OnClickListener timeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Replaces pickupTime with a new calendar built from the dialog's fields, so the next
            // dialog starts from the chosen time.
            pickupTime = timePicker.buildCalendar(timePicker.getYear(), timePicker.getMonth(), timePicker.getDay(),
                    timePicker.getHour(), timePicker.getMinute(), timePicker.getAmPm());
            showPickupTime();
            // Dismisses only after the time is stored and shown.
            timePicker.dismiss();
        }
    };

    private void showPickupTime() {
        // Uses the same pattern as the -300 retry dialog, in the device's default locale.
        pickupTimeText.setText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
    }

    private VehicleTypeFragment.VehicleSelectedListener vehicleListener = new VehicleTypeFragment.VehicleSelectedListener() {
        @Override
        public void onVehicleSelected(String vehicleId, int adults, int children, int bags) {
            // "Shuttle/Share" is the shared-ride row, booked as vehicle "1" (see buildTrip).
            shuttle = "Shuttle/Share".equals(vehicleId);
            if (!shuttle) {
                vehicleTypeId = vehicleId;
            }
            // The qualified names are needed because the parameters hide the fields of the same
            // name.
            BookRideFragment.this.adults = adults;
            BookRideFragment.this.children = children;
            BookRideFragment.this.bags = bags;
            showVehicle();
        }
    };

    private void showVehicle() {
        // A real vehicle is shown by the name found for its id in the vehicle types.
        vehicleText.setText(shuttle ? "Shuttle/Share" : AppUtils.findValueByKey(appSettings.getVehicleTypes(), vehicleTypeId));
    }

    /**
     * BookRideActivity passes the type first and the id second.
     */
    private PaymentInfoFragment2.PaymentSelectionCallback paymentListener = new PaymentInfoFragment2.PaymentSelectionCallback() {
        @Override
        public void onSelectionMade(int paymentMethodType, int paymentMethodId, int cardType, boolean isDefault,
                                    String cardNumber, String holderName, int expYear, int expMonth, String postalCode) {
            // Every field is overwritten, so values from the previous choice do not remain.
            paymentMethod.setPaymentMethodType(paymentMethodType);
            paymentMethod.setPaymentMethodId(paymentMethodId);
            paymentMethod.setCreditCardType(cardType);
            paymentMethod.setCreditCardNumber(cardNumber);
            paymentMethod.setCreditCardHolderName(holderName);
            paymentMethod.setCreditCardExpYear(expYear);
            paymentMethod.setCreditCardExpMonth(expMonth);
            paymentMethod.setCreditCardPostalCode(postalCode);
            // A credit card is shown by type name and last four digits. For example, "12345678"
            // shows as "***5678", while a number of four or fewer digits is shown whole. Any other
            // method shows its name, looked up by type.
            if (paymentMethodId == PaymentLookup.getCreditCardId(getActivity())) {
                String lastDigits = cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4) : cardNumber;
                paymentInfoText.setText(AppUtils.cardTypeName(cardType) + " ***" + lastDigits);
            } else {
                paymentInfoText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentMethodType));
            }
        }
    };

    private ProviderRideFieldActivity.FieldsSelectedListener fieldsListener = new ProviderRideFieldActivity.FieldsSelectedListener() {
        @Override
        public void onFieldsSelected(ArrayList<RideField> selectedFields) {
            // Replaces the previous selection with the returned list, and the row shows how many
            // fields it holds.
            rideFields = selectedFields;
            fieldsText.setText(getString(R.string.provider_field) + " (" + selectedFields.size() + ")");
        }
    };

    /**
     * The ride as the form holds it, for the booking and for the vehicle screen's rates.
     */
    private Trip buildTrip() {
        Trip trip = new Trip();
        // The shared ride always goes out as vehicle "1", whatever vehicleTypeId holds.
        trip.setVehicleTypeId(shuttle ? "1" : vehicleTypeId);
        trip.setPickupDate(pickupTime.getTime());
        trip.setPickupLocation(pickupLocation);
        trip.setDropoffLocation(dropoffLocation);
        // The trip gets this list object, so later changes to the stops are made to the same list.
        trip.setStops(stops);
        trip.setShuttle(shuttle);
        trip.setAdults(adults);
        trip.setChildren(children);
        trip.setBags(bags);
        // Children count as passengers but bags do not; for example, two adults and one child give
        // three.
        trip.setPassengerCount(adults + children);
        // First and last name, as RideDetailsFragment fills them.
        trip.setPassengerName(firstNameInput.getText().toString().trim());
        trip.setPassengerPhone(lastNameInput.getText().toString().trim());
        trip.setPassengerMode(bookingMode);
        // Outside mode 1 the profile id is sent as an empty string.
        trip.setSelectedPassengerProfileId(bookingMode == 1 ? AppUtils.selectedProfile.getProfileId() : "");
        // The payment fields come from paymentMethod as the last selection left them.
        trip.setPaymentTypeId(paymentMethod.getPaymentMethodType());
        trip.setCardNumber(paymentMethod.getCreditCardNumber());
        trip.setCreditCardType(String.valueOf(paymentMethod.getCreditCardType()));
        trip.setCardHolder(paymentMethod.getCreditCardHolderName());
        trip.setExpiryMonth(paymentMethod.getCreditCardExpMonth());
        trip.setExpiryYear(paymentMethod.getCreditCardExpYear());
        trip.setBillingZip(paymentMethod.getCreditCardPostalCode());
        trip.setExtras(rideFields);
        // Notes are sent untrimmed, unlike the name fields.
        trip.setNotes(notesInput.getText().toString());
        trip.setPreferredVehicleNo(vehicleNum);
        return trip;
    }

    private void bookRide() {
        // The checks run in order and stop at the first failure: pickup, dropoff, passenger first
        // name, then vehicle, which a shared ride skips.
        String message = null;
        if (pickupLocation.getAddressType() == -1) {
            message = getString(R.string.enter_pickup_location);
        } else if (dropoffLocation.getAddressType() == -1) {
            message = getString(R.string.enter_dropoff_location);
        } else if (firstNameInput.getText().toString().trim().isEmpty()) {
            message = getString(R.string.enter_passenger_name);
        } else if (!shuttle && (vehicleTypeId == null || vehicleTypeId.isEmpty())) {
            message = getString(R.string.enter_vehicle_type);
        }
        if (message != null) {
            // The form stays as it is and nothing is sent.
            AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), message, null);
            return;
        }
        BookRideRequest request = new BookRideRequest();
        request.setApiKey(API_KEY);
        request.setSessionToken(sessionToken);
        // The trip is built at send time, so it reflects the form as it stands.
        request.setTrip(buildTrip());
        rideService.bookRide(getActivity(), bookCallback, request);
    }

    private ApiManager.ResultCallback bookCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // The answer can arrive after the fragment has left its activity; it is then dropped,
            // because the dialogs need an activity.
            if (getActivity() == null) {
                return;
            }
            // A result code of 999 carried by a BookRideResult is handled as a completed booking.
            if (response.getResultCode() == 999 && response instanceof BookRideResult) {
                final BookRideResult result = (BookRideResult) response;
                String message = "Your ride is booked.\nReservation #: " + result.getProviderResNo();
                // The estimate is added only when above zero, with two decimals; for example, 45.5
                // shows as "45.50".
                if (result.getEstimatedTotalCharge() > 0) {
                    message += "\n" + getString(R.string.estimated_total) + ": "
                            + new DecimalFormat("0.00").format(result.getEstimatedTotalCharge());
                }
                if (result.getPickupInstructions() != null && !result.getPickupInstructions().isEmpty()) {
                    message += "\n" + result.getPickupInstructions();
                }
                AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs when the dialog is closed; only when the result asks for it does it
                        // open the locate-my-driver screen for this reservation number.
                        if (result.isSwitchToLocateMyDriver()) {
                            Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                            intent.putExtra("RES_NO", result.getProviderResNo());
                            startActivity(intent);
                        }
                    }
                });
            } else if (response.getResultCode() == -300 && response instanceof BookRideResult) {
                // The requested time is taken; offer the suggested one instead.
                final Date suggestedTime = ((BookRideResult) response).getSuggestedPickupDateTime();
                AppUtils.showAirportNearbyDialog(getActivity(), "The requested pickup time is not available.  Do you want to book for \n"
                        + new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(suggestedTime) + "\n instead?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the suggested time into the existing calendar and books
                                // again, so the full set of checks runs once more.
                                pickupTime.setTime(suggestedTime);
                                showPickupTime();
                                bookRide();
                            }
                        }, null);
            } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), "An error occured", null);
            }
        }
    };

    /**
     * Home (drawn as the menu icon by BookRideActivity) toggles the screen's navigation drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            // An open drawer is closed and a closed one is opened, so each press toggles it.
            if (!drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.openDrawer(Gravity.START);
            else
                drawerLayout.closeDrawers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
