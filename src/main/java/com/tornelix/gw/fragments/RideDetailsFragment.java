/*
 * Loads one reservation, chosen by the RES_NO intent extra, and shows it either read-only or, when
 * the server marks it editable, as an editable form with a live fare estimate. The two modes use
 * two parallel view trees and two Google Maps. onActivityCreated requests the ride, and
 * apiCallback fills the layout and the static stops list. From then on isAlternate decides which
 * tree, map and text views every helper writes to. Edits arrive through listeners registered with
 * the host activity (locations, vehicle, payment, extra fields) and through popups. Location
 * changes redraw markers, refit the camera and start a two-stage background download and parse of
 * the driving route, while the save menu validates the form and sends buildRideRequest.
 */
package com.tornelix.gw.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.model.Address2;
import com.tornelix.gw.model.ChangeRideResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.ImageResult;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Passenger;
import com.tornelix.gw.model.PayloadHolder;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.BookingRequest;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.Trip;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.CardTypeCode;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import com.tornelix.gw.utils.RouteParser;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/*
 * Shows the details of a ride and lets the user view or edit it: stops, pickup time,
 * payment, vehicle type and fare estimate.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment {
    /**
     * resNo carries the reservation number. It goes out as the RES_NO extra, into the
     * receipt request and into the activity title. Being static, it and userEmail are shared
     * by every instance of this fragment.
     */
    static String resNo = "";
    static String userEmail = "";
    /**
     * Intermediate stops in route order, without pickup and dropoff; index i is shown as "Stop
     * #(i+1)". Being static, one list serves every instance: onCreateView replaces it with an
     * empty list, apiCallback with the ride's own list, and addStopClick and clearStopViews grow
     * and shrink it.
     */
    private static List<Location2> stops;
    /**
     * Address text views for the stops, kept parallel to stops so that setStopLabel(text, i)
     * writes stop i. populateStops, addStopViews and addStopClick append to it and clearStopViews
     * empties it, so it has to be rebuilt whenever the stop rows are.
     */
    private static ArrayList<TextView> stopViews;
    /**
     * Static handle to the action-bar button bound in onCreateView. Its click runs
     * primaryClickListener, which removes the stop numbered AppConstants.PREFS_MODE and rebuilds
     * the stop rows and markers.
     */
    public static Button doneButton;
    com.google.android.gms.location.places.GeoDataClient locationApi;
    com.google.android.gms.location.places.PlaceDetectionClient locationSettingsApi;
    /**
     * Gives initCurrentLocation the device's last known position; created in onCreateView.
     */
    FusedLocationProviderClient fusedLocationClient;
    /**
     * Pickup and dropoff markers live on whichever map isAlternate selects. Each is removed before
     * a replacement is added, so at most one of each exists, and requestRoute needs both before it
     * fetches a route.
     */
    Marker pickupMarker;
    /**
     * Placed by initCurrentLocation at the device position; fitMapBounds leaves it out of the
     * camera bounds.
     */
    Marker currentMarker;
    Marker dropoffMarker;
    /**
     * Route label marker at the middle point of the drawn route; RouteFetchTask replaces it on
     * every redraw, and fitMapBounds includes it.
     */
    Marker finalMarker;
    /**
     * The one line drawn for the route; RouteFetchTask removes the old line before adding a new
     * one.
     */
    Polyline routePolyline;
    /**
     * Trip-type rows: the edit one (llTripTypeEdit) opens the point-to-point / hourly popup, and
     * the view one (flatSection) only shows the choice.
     */
    LinearLayout hourlySectionView;
    LinearLayout hourlySectionView2;
    LinearLayout hourlySectionView3;
    /**
     * Edit and view radio pairs mirror isHourly. The hourly labels also carry the duration, e.g.
     * "Hourly (1h 30m)".
     */
    RadioButton hourlyEditRadio;
    /**
     * View-mode pickup row; addStopViews inserts the read-only stop rows directly after it.
     */
    private LinearLayout hourlyRow = null;
    TextView hourlyEditLabel;
    RadioButton hourlyRadioView;
    LinearLayout flatSection;
    RadioButton fixedRateRadioEdit;
    /**
     * View-mode vehicle type row. updateFieldVisibility hides it, together with its edit twin
     * extraLayout, when the provider sets hideExtras to 1.
     */
    private LinearLayout flatRow = null;
    TextView hourlyLabelView;
    RadioButton fixedRateRadioView;
    Location currentLocation;
    // Google Maps
    private GoogleMap secondaryMap;
    /**
     * Ride returned by getRideDetails. PassengerAdapter reads its passenger name, so the adapter
     * is only built after this is set.
     */
    private RideDetails profile;
    /**
     * Vehicle type matching vehicleTypeName. Its maximumPassengers bounds the passenger count in
     * validateReservation and in the passenger popup's hint. onActivityCreated substitutes an
     * empty VehicleType when the lookup finds nothing.
     */
    private VehicleType booking;
    /**
     * 2 for the signed-in user, 3 for a new passenger and 1 for a linked profile, as
     * applyProfileMode sets it. buildRideRequest sends it, but AppUtils.selectedProfile's own mode
     * replaces it whenever that profile is non-null.
     */
    public int passengerMode = 0;
    private final String tag = "RideDetailsFragment";
    private View rootView = null;
    /**
     * Created on each tap by pickupDateClickListener; dateConfirmListener reads the chosen values
     * back through this field.
     */
    private DateTimePickerDialog dateTimePicker = null;
    private AppState sessionManager = null;
    private ApiManager apiClient = null;
    /**
     * Read from the app's shared preferences in onActivityCreated, and sent as session token or
     * ride id in requests. A missing entry leaves it as an empty string.
     */
    private String sessionToken;
    /**
     * Edit and view layouts. Once the ride loads, exactly one of them is visible, according to
     * isAlternate.
     */
    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout dropoffSection = null;
    /**
     * Anchor for provider ride type 2: updateFieldVisibility moves the authorized-wait row to just
     * after it.
     */
    private LinearLayout otherFieldsEditRow;
    private LinearLayout pointToPointEditRow;
    private LinearLayout pointToPointViewRow;
    private LinearLayout hourlyEditRow;
    private RelativeLayout actionBarLayout = null;
    private Spinner vehicleSpinner = null;
    /**
     * Vehicle id sent in rate and change requests. The id "Shuttle/Share" marks a shared ride; for
     * other ids the shown name comes from AppUtils.findValueByKey, falling back to the id when no
     * name is found.
     */
    private String vehicleTypeName = null;
    private PaymentAdapter vehicleAdapter = null;
    /**
     * vehicleOption, vehicleCategory and vehicleSubCategory go into each Trip as bags, adults and
     * children. For shared rides they are shown through AppUtils.formatVehicleOptions.
     */
    int vehicleOption = 0;
    /**
     * Address type -1 means no location chosen yet, which both validators reject; 0 is a street
     * address and 1 an airport.
     */
    private Location2 pickupStop = null;
    private Location2 dropoffStop = null;
    // Date
    private GregorianCalendar pickupTime = null;
    private Button bookButton = null;
    private Button receiptButton = null;
    private Button locateButton = null;
    private Button cancelRideButton = null;
    /**
     * When true, buildRideRequest sends vehicle type id "1" instead of vehicleTypeName; both
     * builders also pass the flag itself.
     */
    private boolean useVehicleSelector;
    private AlertDialog dialog = null;
    private PaymentMethod paymentInfo = null;
    private TextView otherHintView = null;
    private TextView otherHintEditView = null;
    private TextView bookRideTimeEditText = null;
    private TextView bookRideTimeViewText = null;
    private TextView vehicleTypeText;
    private TextView resStatusViewText = null;
    private TextView bookerNameText = null;
    private TextView notesView = null;
    private LinearLayout notesSection = null;
    private TextView paymentMethodView = null;
    private TextView paymentEditText = null;
    private TextView cardNumberText = null;
    private TextView dropOffTimeText = null;
    private TextView distanceView = null;
    private TextView dropoffLocationViewText = null;
    private TextView estimateEditView = null;
    private TextView estimateView = null;
    private TextView additionalInfo2EditText = null;
    private TextView additionalInfo2ViewText = null;
    private TextView estimateLabelView = null;
    private TextView rateTitleViewText = null;
    private LinearLayout extrasSection = null;
    private LinearLayout extraLayout = null;
    private LinearLayout paymentEditTap = null;
    private LinearLayout notesRowEdit = null;
    private LinearLayout dropoffLocationEditRow = null;
    private LinearLayout dropoffLocationViewRow = null;
    private LinearLayout chargesInfoViewContainer = null;
    private LinearLayout addStopRow = null;
    private LinearLayout pickupDateEditRow = null;
    private LinearLayout pickupDateViewRow = null;
    private ImageView addStopIcon = null;
    /**
     * Provider settings from AppState, set in onActivityCreated before the ride is requested.
     * apiCallback, validateReservation and the popups call into it without a null check.
     */
    public ProviderSettings providerSettings = null;
    /**
     * Provider ride fields. They are taken from the ride, replaced by fieldListener, checked
     * against addressList by validateReservation and sent by buildRideRequest. An empty list is
     * not handed to the field screen.
     */
    public ArrayList<RideField> extras = null;
    /**
     * Required-field definitions, taken from AppState at start or from a linked profile in
     * populateFields. They build the other-fields hint, gate validation and decide, through
     * updateFilterVisibility, whether the provider-field row shows.
     */
    public ArrayList<RequiredField> addressList = null;
    /**
     * Total hourly minutes last seen by updateHourlyDuration, capped at 1440 (24 hours).
     */
    private int durationMinutes;
    /**
     * Authorized-wait controls of the edit layout. updateFieldVisibility shows the title, info
     * icon, and either the minutes field or the switch, according to the provider's input type.
     */
    public EditText authorizedWaitMinutesEdit = null;
    public Switch authorizedWaitSwitchEdit = null;
    public LinearLayout authorizedWaitEditRow = null;
    public TextView authorizedWaitTitleEdit = null;
    public LinearLayout etaPickupEditRow = null;
    public TextView etaPickupEditText = null;
    public TextView etaPickupViewText = null;
    public ImageView infoIcon = null;
    public ImageView arrowIcon = null;
    /**
     * View-layout counterparts of the authorized-wait controls; buildRideRequest reads these
     * instead in view mode.
     */
    public Switch altToggle;
    public TextView altCountText;
    public LinearLayout altRow;
    public TextView altLabel;
    public ImageView altNoteIcon;
    public View authorizedWaitDividerEdit = null;
    private LinearLayout altListLayout;
    private LinearLayout altStopListLayout = null;
    public View altDivider;
    /**
     * True shows the read-only layout and secondaryMap; false shows the edit layout and editMap.
     * It starts true, so before the ride loads every mode-dependent helper targets the view
     * layout. apiCallback then sets it to the opposite of profile.isEditable().
     */
    private boolean isAlternate = true;
    int vehicleSubCategory = 0;
    int vehicleCategory = 1;
    ArrayList<SpannableString> passengerLabels = null;
    /**
     * Spinner adapter for the passenger popup. buildPassengerAdapter builds it only when
     * AppUtils.bookingStep is 1; otherwise it stays null.
     */
    private RideDetailsFragment.PassengerAdapter bookerAdapter;
    /**
     * Passenger count sent with the ride. It is loaded from the ride, changed in the passenger
     * popup and checked against minPassengers and the vehicle maximum.
     */
    int passengerCount = 1;
    /**
     * Starts off, and the first edit-mode setNotesText turns it on. While it is off, setting the
     * pickup or dropoff text does not resubmit the estimate, which keeps the initial load from
     * firing rate requests.
     */
    boolean autoRefresh;
    private LinearLayout pickupLayout = null;
    public LinearLayout dropoffLayout;
    public LinearLayout passengerRow;
    public LinearLayout bookingTypeLayout;
    /**
     * False until applyProfileMode runs. While false, PassengerAdapter.getView shows the ride's
     * own passenger in row 0 in place of the "(Self)" label.
     */
    boolean isDefaultPayment = false;
    private TextView hourlyTotalView;
    private RelativeLayout durationRow = null;
    private TextView dropOffView;
    private Button noteButton;
    private final int reservationRequestCode = 1001;
    /**
     * Stop markers in stop order, so index i belongs to stops[i]. refreshStops clears and rebuilds
     * them, and fitMapBounds includes them.
     */
    ArrayList<Marker> mapMarkers = new ArrayList<>();
    private ArrayList<RideDetails> rideDetailsList;
    /**
     * Hint listing the required provider fields and notes. onActivityCreated builds it and writes
     * it to the hint of the current mode.
     */
    String label = "";
    boolean hasLocationPermission = false;
    /**
     * Passenger name stored as "first;last". buildRideRequest splits on ';' and reads both parts,
     * so the value must contain a ';' when a ride is sent.
     */
    String passengerName = "";
    /**
     * Spinner position of the chosen passenger: 0 is the user, 1 a new passenger, and n ≥ 2 the
     * linked profile at index n - 2.
     */
    int bookerIndex = 0;
    /**
     * True for an hourly ride. It selects ride type 1 and the duration in both request builders,
     * and the hourly text in updateRouteSummary.
     */
    private boolean isHourly = false;
    /**
     * Hourly duration as "h:mm", e.g. "2:15"; empty means none chosen. setupTimePickers,
     * updateRouteSummary, updateHourlyDuration and both request builders parse it by splitting on
     * ':'.
     */
    String durationText = "";
    /**
     * Opens the final-actions screen for this reservation. apiCallback attaches it only when the
     * ride reports final actions.
     */
    private View.OnClickListener finalActionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent i = new Intent(getActivity(), GetRideFinalActionsActivity.class);
            i.putExtra("RES_NO", resNo);
            startActivity(i);
        }
    };
    /**
     * Bound to noteButton in onCreateView; showNoteButton decides whether that button is visible.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RideReviewActivity.class);
            intent.putExtra("RES_NO", resNo);
            startActivity(intent);
        }
    };
    /**
     * Refreshes the route summary text whenever a spinner item is chosen.
     */
    private AdapterView.OnItemSelectedListener vehicleSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v,
                                   int position, long id) {
            updateRouteSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * General notes: loaded from the ride's comments, edited in the other-fields popup and sent by
     * buildRideRequest.
     */
    private String notes = "";
    private boolean initializing = true;
    /**
     * Bound to the edit-mode hourly row. Setting isHourly first makes the popup open with the
     * hourly option and pickers already active.
     */
    private View.OnClickListener hourlyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Explicitly treat as hourly
            fixedRateRadioEdit.setChecked(false);
            hourlyEditRadio.setChecked(true);

            isHourly = true;
            showHourlyPopup(view);
        }
    };
    private View.OnFocusChangeListener passengerFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Refresh the estimate once a non-empty field loses focus
            if (!hasFocus && !((TextView) v).getText().toString().isEmpty()) {
                updateRouteSummary();
            }
        }
    };
    /**
     * Child index of the pickup row in stopsContainer, taken in onCreateView. Edit-mode stop i
     * sits at child pickupIndex + 1 + i; populateStops, addStopClick and clearStopViews all rely
     * on this layout.
     */
    public int pickupIndex;
    /**
     * True until applyProfileMode first runs. While true, showPassengerPopup preselects the ride's
     * linked profile and populateFields installs the first payment method as the default.
     */
    boolean isFirstLoad = true;
    int minPassengers = 1;
    /**
     * Id of the last tapped stop row or add icon, handed to openLocationEditor. A stop row's id is
     * its zero-based stop index.
     */
    private int clickedStopId = 0;
    int selectedIndex;
    boolean hasResult;
    private View.OnClickListener pickupDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A fresh dialog, seeded with pickupTime, is made on each tap. dateConfirmListener
            // reads the values through the dateTimePicker field, so the field must be set before
            // show().
            dateTimePicker = createDatePicker(pickupTime);
            dateTimePicker.show();
        }
    };
    private View.OnClickListener providerFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
            // providerSettings and extras have to be loaded first. An empty extras list is not sent, so the
            // field screen then gets no prfList at all. isOnlyViewRide follows the current mode,
            // and the result reaches the activity with request code 2106.
            intent.putExtra("title", providerSettings.getProviderFieldName());
            Bundle args = new Bundle();
            args.putSerializable("isOnlyViewRide", isAlternate);
            args.putSerializable("isFromBookRide", false);
            if (!extras.isEmpty()) {
                args.putSerializable("prfList", extras);
            }
            intent.putExtras(args);
            getActivity().startActivityForResult(intent, 2106);
        }
    };
    /**
     * Clear action of the authorized-wait minutes field. validateReservation rejects the empty
     * field until a value is typed again.
     */
    private View.OnClickListener clearPassengersClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            authorizedWaitMinutesEdit.setText("");
            authorizedWaitMinutesEdit.setHint("0 to 999");
        }
    };
    /**
     * Shared by the edit and view info icons; shows the provider's field info under the activity
     * title.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), providerSettings.getFieldInfo(), null);
        }
    };
    /**
     * Bound to the edit-mode trip-type row; opens the point-to-point / hourly popup.
     */
    private View.OnClickListener stopsAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showHourlyPopup(arg0);
        }
    };
    /**
     * Appends an empty stop from AppUtils.createEmptyLocation, builds its clickable row in the
     * edit list and opens the location editor. onBookingConfirmed later fills the stop by its stop
     * number.
     */
    private View.OnClickListener addStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The new stop's zero-based index equals the current size: with two stops it becomes
            // index 2 and is shown as "Stop #3".
            int positionInt = stops.size();
            clickedStopId = arg0.getId();
            // Calculate next stop number
            int nextStopNumber = positionInt + 1;

            // Add empty placeholder
            stops.add(AppUtils.createEmptyLocation());

            // Create layout params
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            mParams.setMargins(0, 1, 0, 0);

            // Row that opens the stop editor when tapped
            LinearLayout wrapper = new LinearLayout(getActivity());
            wrapper.setLayoutParams(mParams);
            wrapper.setMinimumHeight(48);
            wrapper.setBackgroundResource(R.drawable.white_button_press);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            // The row, inner layout, texts and arrow all use the stop's zero-based index as id.
            // stopClickListener turns the row id back into the one-based stop number.
            wrapper.setId(nextStopNumber - 1);
            wrapper.setPadding(5, 6, 0, 6);
            wrapper.setBaselineAligned(true);
            wrapper.setOnClickListener(stopClickListener);
            mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mParams.weight = 1;
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(mParams);

            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setId(nextStopNumber - 1);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(0, 4, 16, 0);

            TextView hintView = new TextView(getActivity());
            hintView.setLayoutParams(labelParams);
            hintView.setGravity(Gravity.CENTER_VERTICAL);
            hintView.setText("Stop #" + nextStopNumber);
            hintView.setTextAppearance(getActivity(), R.style.StopStyle);
            hintView.setTextColor(Color.parseColor("#333333"));
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            hintView.setId(nextStopNumber - 1);
            layout.addView(hintView);

            TextView stopNameView2 = new TextView(getActivity());
            stopNameView2.setLayoutParams(labelParams);
            stopNameView2.setGravity(Gravity.CENTER_VERTICAL);
            stopNameView2.setTextColor(getResources().getColor(R.color.purple));
            stopNameView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            stopNameView2.setId(nextStopNumber - 1);
            layout.addView(stopNameView2);
            LinearLayout.LayoutParams mParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mParams2.gravity = Gravity.CENTER_VERTICAL;
            mParams2.weight = 0;
            ImageView arrow = new ImageView(getActivity());
            arrow.setLayoutParams(mParams2);

            int screenSize = getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;

            // Right padding of the arrow depends on the screen size
            int paddingHorizontal = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ? 45
                    : screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 23 : 68;

            arrow.setPadding(0, 7, paddingHorizontal, 7);
            arrow.setImageResource(R.drawable.arrow);
            arrow.setId(nextStopNumber - 1);
            arrow.setBaselineAlignBottom(true);
            wrapper.addView(layout);
            wrapper.addView(arrow);

            // PREFS_MODE now holds the one-based number of the new stop, which is the stop
            // doneButton's handler would remove.
            AppConstants.PREFS_MODE = nextStopNumber;
            // Keeps stopViews parallel to stops: the address view lands at the same index as the
            // placeholder just added.
            stopViews.add(stopNameView2);

            // Add to container at calculated index
            stopsContainer.addView(wrapper, pickupIndex + nextStopNumber);

            // The row above goes straight after the existing stops: with the pickup at child 4 and
            // two stops, it is inserted at 4 + 3 = 7. If location services are off, one dialog
            // button opens the system settings and the other goes on to the editor. clickedStopId
            // is the add icon's id, so openLocationEditor starts a blank stop with request code
            // 1003.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openLocationEditor(clickedStopId);
                    }
                });
            } else {
                openLocationEditor(clickedStopId);
            }
        }
    };
    private DialogInterface.OnClickListener dateConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // buildCalendar takes a one-based month and a 12-hour hour, with amPm 1 for PM.
                // Month 3, hour 7 and amPm 1 give March at 19:00.
                pickupTime = buildCalendar(
                        dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(),
                        dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getAmPm().intValue()
                );
                // Only the positive button changes pickupTime. The text uses the same "MMM dd,
                // yyyy hh:mm a" pattern as the rest of the fragment.
                setStartLocationText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                if (dateTimePicker != null) {
                    dateTimePicker.dismiss();
                }
            }
        }
    };
    /**
     * Receives locations picked in the location editor through the listener registered with
     * RideDetailsActivity in onActivityCreated. onBookingConfirmed handles an intermediate stop,
     * onBookingScheduled the pickup and onBookingUpdated the dropoff. Each redraws its marker on
     * the active map, refits the camera and copies the fields into the matching Location2,
     * blanking the fields of the other address type.
     */
    private MyMapActivity.BookingCallback mapCallback = new MyMapActivity.BookingCallback() {
        @Override
        public void onBookingConfirmed(int locationType, String name,
                                       String street, String buildingNumber, String city, String state,
                                       String zip, String airportName, String airportCode, String airline, String airlineName,
                                       String flightNumber, int stopNumber, String stopNotes, int meetPoint,
                                       GeoPoint point, String country) {
            // Selected location of an intermediate stop
            int i = stopNumber - 1;
            try {
                // The old marker is removed only when the list is long enough to hold index i. The
                // new marker takes its place at index i.
                if (mapMarkers.size() > i && mapMarkers.get(i) != null) {
                    mapMarkers.get(i).remove();
                    mapMarkers.remove(i);
                }

                // Inserting at min(i, size) keeps the list dense: with two markers and stopNumber
                // 5, i is 4 and the marker lands at index 2.
                if (isAlternate)
                    mapMarkers.add(Math.min(i, mapMarkers.size()), secondaryMap.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(i)).icon(AppUtils.getMapPinIcon(5004)).title("Stop " + i).position(new LatLng(point.getLatitude(), point.getLongitude()))));
                else
                    mapMarkers.add(Math.min(i, mapMarkers.size()), editMap.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(i)).icon(AppUtils.getMapPinIcon(5004)).title("Stop " + i).position(new LatLng(point.getLatitude(), point.getLongitude()))));

                // fitMapBounds also starts the route download, so every location change redraws
                // the route line and label.
                fitMapBounds();

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                stops.get(i).setNotes(stopNotes);

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Type 0 is a street address. The airport fields are blanked, so a stop switched from
            // airport to street drops its flight data.
            if (locationType == 0) {
                stops.get(i).setAddressType(0);
                stops.get(i).setLandmarkName(name);
                stops.get(i).setStreet(street);
                stops.get(i).setCity(city);
                stops.get(i).setState(state);
                stops.get(i).setPostalCode(zip);
                stops.get(i).setCountryCode(country);
                stops.get(i).setBuildingNumber(buildingNumber);
                stops.get(i).setCoordinate(point);
                stops.get(i).setAirportCode("");
                stops.get(i).setAirlineCode("");
                stops.get(i).setFlightNumber("");
                stops.get(i).setTerminal("");
                stops.get(i).setArrivalType("");
                setStopLabel(Location2.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(),
                        stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(),
                        stops.get(i).getPostalCode()), i);
            } else {
                // Airport
                stops.get(i).setAddressType(1);
                // Airport branch: street and city are blanked, while landmark, state and postal
                // code keep their earlier values. The label comes from AddressFormatter.
                stops.get(i).setAirportCode(airportCode);
                stops.get(i).setAirlineCode(airline);
                stops.get(i).setFlightNumber(flightNumber);
                stops.get(i).setAirportName(airportName);
                stops.get(i).setAirlineName(airlineName);
                stops.get(i).setMeetPointCode(meetPoint);
                stops.get(i).setCoordinate(point);
                stops.get(i).setStreet("");
                stops.get(i).setCity("");
                String label2 = AddressFormatter.formatAirportAddress(
                        getActivity(),
                        stops.get(i).getAirportCode(),
                        stops.get(i).getAirlineCode(),
                        stops.get(i).getFlightNumber(),
                        stops.get(i).getTerminal(),
                        stops.get(i).getArrivalType()
                );
                setStopLabel(label2, i);
            }
        }

        @Override
        public void onBookingScheduled(int locationType, String name,
                                       String street, String buildingNumber, String city, String state,
                                       String zip, String airportName, String airportCode, String airline, String airlineName,
                                       String flightNumber, String stopNotes, int meetPoint, GeoPoint point,
                                       String country, Date flightDate) {
            // Selected pickup location
            try {
                // Only one pickup marker exists at a time; the old one is removed before the new
                // one goes on the active map.
                if (pickupMarker != null)
                    pickupMarker.remove();
                if (isAlternate)
                    pickupMarker = secondaryMap.addMarker(new MarkerOptions().title("Pickup").icon(AppUtils.getMapPinIcon(5000)).position(new LatLng(point.getLatitude(), point.getLongitude())));
                else
                    pickupMarker = editMap.addMarker(new MarkerOptions().title("Pickup").icon(AppUtils.getMapPinIcon(5000)).position(new LatLng(point.getLatitude(), point.getLongitude())));

                fitMapBounds();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                pickupStop.setNotes(stopNotes);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            if (locationType == 0) {
                pickupStop.setAddressType(0);
                pickupStop.setLandmarkName(name);
                pickupStop.setStreet(street);
                pickupStop.setCity(city);
                pickupStop.setState(state);
                pickupStop.setPostalCode(zip);
                pickupStop.setCountryCode(country);
                pickupStop.setBuildingNumber(buildingNumber);
                pickupStop.setAirportCode("");
                pickupStop.setAirlineCode("");
                pickupStop.setFlightNumber("");
                pickupStop.setTerminal("");
                pickupStop.setArrivalType("");
                pickupStop.setCoordinate(point);
                // setTimeText writes the pickup text. In edit mode, with autoRefresh on and a
                // dropoff already shown, it also asks for a new estimate.
                setTimeText(Location2.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(),
                        pickupStop.getStreet(), pickupStop.getCity(), pickupStop.getState(),
                        pickupStop.getPostalCode()));
            } else {
                // Airport
                pickupStop.setAddressType(1);
                pickupStop.setAirportCode(airportCode);
                pickupStop.setAirlineCode(airline);
                pickupStop.setFlightNumber(flightNumber);
                pickupStop.setAirlineName(airlineName);
                pickupStop.setStreet("");
                pickupStop.setCity("");
                pickupStop.setAirportName(airportName);
                pickupStop.setMeetPointCode(meetPoint);
                pickupStop.setCoordinate(point);
                // Only pickup and dropoff store a flight date; onBookingConfirmed sets none for
                // stops.
                pickupStop.setFlightTime(flightDate);
                String airportText = AddressFormatter.formatAirportAddress(
                        getActivity(),
                        pickupStop.getAirportCode(),
                        pickupStop.getAirlineCode(),
                        pickupStop.getFlightNumber(),
                        pickupStop.getTerminal(),
                        pickupStop.getArrivalType()
                );
                setTimeText(airportText);
            }
        }

        @Override
        public void onBookingUpdated(int locationType, String name,
                                     String street, String buildingNumber, String city, String state,
                                     String zip, String airportName, String airportCode, String airline, String airlineName,
                                     String flightNumber, String stopNotes, int meetPoint, GeoPoint point,
                                     String country, Date flightDate) {
            // Selected dropoff location
            try {
                if (dropoffMarker != null)
                    dropoffMarker.remove();

                if (isAlternate)
                    dropoffMarker = secondaryMap.addMarker(new MarkerOptions().title("Dropoff").icon(AppUtils.getMapPinIcon(5001)).position(new LatLng(point.getLatitude(), point.getLongitude())));
                else
                    dropoffMarker = editMap.addMarker(new MarkerOptions().title("Dropoff").icon(AppUtils.getMapPinIcon(5001)).position(new LatLng(point.getLatitude(), point.getLongitude())));

                fitMapBounds();

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                dropoffStop.setNotes(stopNotes);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            if (locationType == 0) {
                dropoffStop.setAddressType(0);
                dropoffStop.setLandmarkName(name);
                dropoffStop.setStreet(street);
                dropoffStop.setCity(city);
                dropoffStop.setState(state);
                dropoffStop.setPostalCode(zip);
                dropoffStop.setCountryCode(country);
                dropoffStop.setBuildingNumber(buildingNumber);
                dropoffStop.setAirportCode("");
                dropoffStop.setAirlineCode("");
                dropoffStop.setFlightNumber("");
                dropoffStop.setTerminal("");
                dropoffStop.setArrivalType("");
                dropoffStop.setCoordinate(point);
                // setNotesText writes the dropoff text. In edit mode it resubmits when a pickup is
                // already shown and autoRefresh is on, and then turns autoRefresh on.
                setNotesText(Location2.formatAddress(dropoffStop.getLandmarkName(), dropoffStop.getBuildingNumber(),
                        dropoffStop.getStreet(), dropoffStop.getCity(), dropoffStop.getState(),
                        dropoffStop.getPostalCode()));
            } else {
                // Airport
                dropoffStop.setAddressType(1);
                dropoffStop.setAirportCode(airportCode);
                dropoffStop.setAirlineCode(airline);
                dropoffStop.setFlightNumber(flightNumber);
                dropoffStop.setAirportName(airportName);
                dropoffStop.setAirlineName(airlineName);
                dropoffStop.setStreet("");
                dropoffStop.setCity("");
                dropoffStop.setMeetPointCode(meetPoint);
                dropoffStop.setCoordinate(point);
                dropoffStop.setFlightTime(flightDate);
                String airportText = AddressFormatter.formatAirportAddress(
                        getActivity(),
                        dropoffStop.getAirportCode(),
                        dropoffStop.getAirlineCode(),
                        dropoffStop.getFlightNumber(),
                        dropoffStop.getTerminal(),
                        dropoffStop.getArrivalType()
                );
                setNotesText(airportText);
            }
        }
    };
    /**
     * Handles getRideDetails. On success it stores the ride, picks view or edit mode, and then
     * fills every section of that layout in an order the later steps rely on: mode first, then
     * stop rows before stop labels, then rate, status and passengers. Any other code shows the
     * server's message or a generic one, and -1000 also closes the activity.
     */
    private ApiManager.ResultCallback apiCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getResultCode() == 999) {
                if (response instanceof PayloadHolder) {
                    PayloadHolder rr = (PayloadHolder) response;
                    // prepareViews runs before isAlternate is set from the ride, so it must not
                    // depend on the mode.
                    profile = rr.getPayload();
                    prepareViews();
                    isAlternate = !profile.isEditable();
                    // onActivityCreated wrote the hint only to the view layout, because
                    // isAlternate was still true then, so an editable ride gets it here.
                    if (!isAlternate) {
                        otherHintEditView.setText(label);
                    }
                    isSharedRide = profile.isSharedRide();
                    vehicleCategory = profile.getVehicleCategory();
                    vehicleSubCategory = profile.getVehicleSubCategory();
                    vehicleOption = profile.getVehicleOption();

                    if (profile.hasFinalActions()) {
                        finalActionsButton.setVisibility(View.VISIBLE);
                        finalActionsButton.setOnClickListener(finalActionsClick);
                    }

                    // Both read isAlternate, so they must follow its assignment above.
                    updateFieldVisibility();
                    showNoteButton();

                    if (profile.hasReceipt()) {
                        receiptButton.setVisibility(View.VISIBLE);
                    }

                    if (isAlternate) {
                        getActivity().setTitle("View Ride# " + resNo);
                        viewScroll.setVisibility(View.VISIBLE);
                        editScroll.setVisibility(View.GONE);
                        // In appMode 1 the name is filled here for passenger types 1 and 3;
                        // further down, the view-mode name is written again for every type.
                        if (AppUtils.appMode == 1) {
                            switch (profile.getPassengerType()) {
                                case 1: {
                                    String fullName = profile.getFirstName() + " " + profile.getLastName();
                                    bookerNameViewText.setText(profile.getFirstName() + " " + profile.getLastName());

                                    passengerName = profile.getFirstName() + ";" + profile.getLastName();
                                    break;
                                }
                                case 3:
                                    bookerNameViewText.setText(profile.getFirstName() + " " + profile.getLastName());

                                    passengerName = profile.getFirstName() + ";" + profile.getLastName();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The locate-driver and cancel buttons show only when the ride allows
                        // them; showing either one also reveals the action bar.
                        if (profile.isLocatable()) {
                            actionBarLayout.setVisibility(View.VISIBLE);
                            locateButton.setVisibility(View.VISIBLE);
                        } else locateButton.setVisibility(View.GONE);

                        // Inside this view-mode block isAlternate is true, so the ETA goes to the
                        // view row.
                        if (profile.getEta() != null && !profile.getEta().trim().isEmpty()) {
                            if (isAlternate) {
                                etaPickupViewRow.setVisibility(View.VISIBLE);
                                etaPickupViewText.setText(profile.getEta());
                            } else {
                                etaPickupEditRow.setVisibility(View.VISIBLE);
                                etaPickupEditText.setText(profile.getEta());
                            }
                        }
                        // View mode has no estimate button. Cancel starts hidden and appears only
                        // for cancellable rides.
                        bookButton.setVisibility(View.GONE);

                        cancelRideButton.setVisibility(View.GONE);
                        if (profile.isCancellable()) {
                            actionBarLayout.setVisibility(View.VISIBLE);
                            cancelRideButton.setVisibility(View.VISIBLE);
                        }
                        if (profile.hasReceipt()) {
                            actionBarLayout.setVisibility(View.VISIBLE);
                            receiptButton.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // setHasOptionsMenu(true) makes onCreateOptionsMenu add the save item, so
                        // saving is offered only for editable rides.
                        getActivity().setTitle("Edit Ride #" + resNo);
                        setHasOptionsMenu(true);
                        viewScroll.setVisibility(View.GONE);
                        editScroll.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);

                        if (AppUtils.appMode == 1) {
                            switch (profile.getPassengerType()) {
                                case 0:
                                    bookerNameText.setText(profile.getFirstName() + " " + profile.getLastName());

                                    passengerName = profile.getFirstName() + ";" + profile.getLastName();
                                    break;
                                case 1:
                                    // For passenger type 1 the name is written only if the
                                    // passenger id matches none of AppUtils.linkedProfiles. A
                                    // null list counts as no match.
                                    String passengerId = profile.getPassengerId();
                                    int found = 0;
                                    if (AppUtils.linkedProfiles != null) {
                                        for (int i = 0; i < AppUtils.linkedProfiles.size(); i++) {
                                            if (AppUtils.linkedProfiles.get(i).getProfileId().equals(passengerId))
                                                found = 1;
                                        }
                                    }
                                    if (found == 0) {
                                        bookerNameText.setText(profile.getFirstName() + " " + profile.getLastName());

                                        passengerName = profile.getFirstName() + ";" + profile.getLastName();
                                    }
                                    break;
                                case 3:
                                    bookerNameText.setText(profile.getFirstName() + " " + profile.getLastName());

                                    passengerName = profile.getFirstName() + ";" + profile.getLastName();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (profile.isLocatable())
                            locateButton.setVisibility(View.VISIBLE);
                        else locateButton.setVisibility(View.GONE);

                        // Here isAlternate is false, so the ETA goes to the edit row.
                        if (profile.getEta() != null && !profile.getEta().trim().isEmpty()) {
                            if (isAlternate) {
                                etaPickupViewRow.setVisibility(View.VISIBLE);
                                etaPickupViewText.setText(profile.getEta());
                            } else {
                                etaPickupEditRow.setVisibility(View.VISIBLE);
                                etaPickupEditText.setText(profile.getEta());
                            }
                        }

                    }

                    // updateFieldVisibility ran above with the initial value 0; writing the ride's
                    // minutes here replaces what it showed.
                    authorizedWaitMinutes = profile.getAuthorizedWait();

                    if (!isAlternate) {
                        authorizedWaitMinutesEdit.setText(Integer.toString(authorizedWaitMinutes));
                    } else {
                        altCountText.setText(Integer.toString(authorizedWaitMinutes));
                    }

                    vehicleTypeName = profile.getVehicleId();

                    if (isAlternate) {

                        // Shared rides show the provider's shuttle description plus the formatted
                        // vehicle options. Other rides show the vehicle name and hide the options
                        // line.
                        if (isSharedRide) {
                            String value = AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption);
                            vehicleTypeViewText.setText(sessionManager.getProviderSettings().getShuttleShareInfo().getDescription());
                            vehicleOptionsViewText.setText(value);
                            vehicleOptionsViewText.setVisibility(View.VISIBLE);
                        } else {
                            String newName = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                            String displayName = newName == "" ? vehicleTypeName : newName;
                            vehicleOptionsViewText.setVisibility(View.GONE);
                            vehicleTypeViewText.setText(displayName);

                        }
                        // The view-mode notes section shows only for non-empty comments.
                        if (profile.getComments() != null && !profile.getComments().isEmpty()) {
                            notesSection.setVisibility(View.VISIBLE);
                            notesView.setText(profile.getComments());
                        } else notesSection.setVisibility(View.GONE);
                    } else if (isSharedRide) {
                        String value = AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption);
                        vehicleTypeText.setText(sessionManager.getProviderSettings().getShuttleShareInfo().getDescription());
                        vehicleOptionsEditText.setText(value);
                        vehicleOptionsEditText.setVisibility(View.VISIBLE);
                    } else {
                        String newName = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                        String displayName = newName == "" ? vehicleTypeName : newName;
                        vehicleOptionsEditText.setVisibility(View.GONE);
                        vehicleTypeText.setText(displayName);
                    }

                    // A card ride copies its card details and shows "<card type name> ***1234".
                    // Any other method blanks the card fields and shows the name of the matching
                    // payment config.
                    paymentInfo = new PaymentMethod();
                    if (profile.getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {
                        paymentInfo.setCreditCardExpMonth(profile.getCardExpMonth());
                        paymentInfo.setCreditCardExpYear(profile.getCardExpYear());
                        paymentInfo.setCreditCardHolderName(profile.getCardHolderName());
                        paymentInfo.setCreditCardNumber(profile.getCardNumber());
                        paymentInfo.setCreditCardType(profile.getCardType());
                        paymentInfo.setCreditCard(true);
                        paymentInfo.setPaymentMethodId(PaymentLookup.getCreditCardId(getActivity()));
                        paymentInfo.setPaymentMethodType(profile.getPaymentMethodType());
                        paymentInfo.setCreditCardPostalCode(profile.getCardPostalCode());
                        String cardText = AppUtils.cardTypeName(paymentInfo.getCreditCardType())
                                + maskAccount(paymentInfo.getCreditCardNumber());
                        if (isAlternate) {
                            paymentMethodView.setText(cardText);
                        } else {
                            paymentEditText.setText(cardText);
                        }
                    } else {
                        paymentInfo.setCreditCardType(CardTypeCode.getCardTypeCode("AmericanExpress"));
                        paymentInfo.setCreditCardNumber("");
                        paymentInfo.setCreditCardHolderName("");
                        paymentInfo.setCreditCardExpYear(0);
                        paymentInfo.setCreditCardExpMonth(0);
                        paymentInfo.setPaymentMethodType(profile.getPaymentMethodType());
                        paymentInfo.setCreditCardPostalCode("");
                        // paymentMethods is filled from AppState in onCreateView. The last config
                        // whose id equals the ride's method type supplies the name, in both
                        // layouts.
                        for (int i = 0; i < paymentMethods.size(); i++) {
                            if (paymentInfo.getPaymentMethodType() == paymentMethods.get(i).getId()) {
                                paymentEditText.setText(paymentMethods.get(i).getName());
                                paymentMethodView.setText(paymentMethods.get(i).getName());
                            }
                        }
                    }

                    // A null pickup date throws in setTime; it is logged and the time field shows
                    // "required".
                    try {
                        pickupTime.setTime(profile.getPickupDate());
                        setStartLocationText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        setStartLocationText("required");
                    }

                    // From here pickupStop, dropoffStop, stops and extras are the ride's own
                    // objects. The location callbacks change them in place, and buildRideRequest
                    // sends them back.
                    pickupStop = profile.getPickupLocation();
                    dropoffStop = profile.getDropoffLocation();
                    stops = profile.getStops();
                    extras = profile.getRideFields();
                    notes = profile.getComments();

                    String pickupText;
                    // Type 0 is formatted as a street address and any other type as an airport
                    // entry.
                    if (pickupStop.getAddressType() == 0) {
                        pickupText = Location2.formatAddress(pickupStop.getLandmarkName(), pickupStop.getBuildingNumber(),
                                pickupStop.getStreet(), pickupStop.getCity(), pickupStop.getState(),
                                pickupStop.getPostalCode());
                    } else {
                        pickupText = AddressFormatter.formatAirportAddress(getActivity(), pickupStop.getAirportCode(),
                                pickupStop.getAirlineCode(), pickupStop.getFlightNumber(), pickupStop.getTerminal(),
                                pickupStop.getArrivalType());
                    }
                    setTimeText(pickupText);

                    String dropoffText;
                    if (dropoffStop.getAddressType() == 0) {
                        dropoffText = Location2.formatAddress(dropoffStop.getLandmarkName(), dropoffStop.getBuildingNumber(),
                                dropoffStop.getStreet(), dropoffStop.getCity(), dropoffStop.getState(),
                                dropoffStop.getPostalCode());
                    } else {
                        dropoffText = AddressFormatter.formatAirportAddress(getActivity(), dropoffStop.getAirportCode(),
                                dropoffStop.getAirlineCode(), dropoffStop.getFlightNumber(), dropoffStop.getTerminal(),
                                dropoffStop.getArrivalType());
                    }
                    setNotesText(dropoffText);

                    // Stop rows are built first because setStopLabel writes into stopViews by
                    // index.
                    if (stops != null && stops.size() > 0) {
                        if (isAlternate) {
                            addStopViews();
                        } else {
                            populateStops();
                        }
                        for (int i = 0; i < stops.size(); i++) {
                            String stopText;
                            if (stops.get(i).getAddressType() == 0) {
                                stopText = Location2.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(),
                                        stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(),
                                        stops.get(i).getPostalCode());
                            } else {
                                stopText = AddressFormatter.formatAirportAddress(getActivity(), stops.get(i).getAirportCode(),
                                        stops.get(i).getAirlineCode(), stops.get(i).getFlightNumber(),
                                        stops.get(i).getTerminal(), stops.get(i).getArrivalType());
                            }
                            setStopLabel(stopText, i);
                        }
                    }

                    int totalMinutes = rr.getPayload().getHourlyMinutes();
                    int totalHours = totalMinutes / 60;
                    int remainingMinutes = totalMinutes % 60;
                    initializing = false;
                    if (isAlternate) {
                        flatSection.setVisibility(View.VISIBLE);
                        // Rate type 0 is point-to-point; any other value is hourly, with
                        // getHourlyMinutes as the duration. 90 minutes give durationText "1:30"
                        // and "Hourly (1h 30m)", 45 give "0:45" and "Hourly (45m)", and 120 give
                        // "2:00" and "Hourly (2h)".
                        if (rr.getPayload().getRateType() != 0) {
                            hourlyRadioView.setChecked(true);
                            fixedRateRadioView.setChecked(false);
                            int minutesTotal = rr.getPayload().getHourlyMinutes();
                            int hours = minutesTotal / 60;
                            int minutes = minutesTotal % 60;
                            if (minutesTotal > 0) {
                                durationText = new StringBuilder().append(hours).append(":")
                                        .append(minutes == 0 ? "00" : Integer.valueOf(minutes)).toString();
                                String hoursText = hours > 0 ? hours + "h" : "";
                                String minutesText = minutes == 0 ? "" : " " + minutes + "m";
                                if (hoursText.isEmpty()) {
                                    minutesText = minutesText.trim();
                                }
                                if (!(hoursText + minutes).isEmpty()) {
                                    hourlyLabelView.setText("Hourly (" + hoursText + minutesText + ")");
                                } else {
                                    hourlyLabelView.setText("Hourly (0m)");
                                }
                            }
                            isHourly = true;
                        } else {
                            fixedRateRadioView.setChecked(true);
                            hourlyRadioView.setChecked(false);
                            isHourly = false;
                        }
                    } else {
                        hourlySectionView.setVisibility(View.VISIBLE);
                        // Same conversion for the edit layout. The durationText set here also
                        // seeds the hourly popup's pickers.
                        if (rr.getPayload().getRateType() != 0) {
                            fixedRateRadioEdit.setChecked(false);
                            hourlyEditRadio.setChecked(true);
                            int minutesTotal = rr.getPayload().getHourlyMinutes();
                            int hours = minutesTotal / 60;
                            int minutes = minutesTotal % 60;
                            if (minutesTotal > 0) {
                                durationText = new StringBuilder().append(hours).append(":")
                                        .append(minutes == 0 ? "00" : Integer.valueOf(minutes)).toString();
                                String hoursText = hours > 0 ? hours + "h" : "";
                                String minutesText = minutes == 0 ? "" : " " + minutes + "m";
                                if (hoursText.isEmpty()) {
                                    minutesText = minutesText.trim();
                                }
                                if (!(hoursText + minutes).isEmpty()) {
                                    hourlyEditLabel.setText("Hourly (" + hoursText + minutesText + ")");
                                } else {
                                    hourlyEditLabel.setText("Hourly (0m)");
                                }
                            }
                            isHourly = true;
                        } else {
                            fixedRateRadioEdit.setChecked(true);
                            hourlyEditRadio.setChecked(false);
                            isHourly = false;
                        }
                    }
                    hourlySectionView.setVisibility(View.VISIBLE);
                    // Builds the summary line from the loaded vehicle, rate type and addresses.
                    updateRouteSummary();

                    // Status colour: red for cancelled, orange for pending, blue for 220, green otherwise
                    int statusColor;
                    // Both status views get the colour; only the one for the current mode is
                    // visible.
                    if (profile.getStatusCode() == 11 || profile.getStatusCode() == 200) {
                        statusColor = Color.parseColor("#FF0000");
                    } else if (profile.getStatusCode() == 10 || profile.getStatusCode() == 12
                            || profile.getStatusCode() == 13 || profile.getStatusCode() == 15
                            || profile.getStatusCode() == 16 || profile.getStatusCode() == 40
                            || profile.getStatusCode() == 60 || profile.getStatusCode() == 210) {
                        statusColor = Color.parseColor("#FFA500");
                    } else if (profile.getStatusCode() == 220) {
                        statusColor = getResources().getColor(R.color.dark_blue);
                    } else {
                        statusColor = Color.parseColor("#228B22");
                    }
                    resStatusViewText.setTextColor(statusColor);
                    resStatusEditText.setTextColor(statusColor);

                    // Looks up the ride's passenger among the linked profiles. The last profile
                    // with the same id wins, and an empty Preferences stands in when none matches.
                    Preferences passenger = new Preferences();
                    if (profile.getPassengerId() != null && !profile.getPassengerId().isEmpty() && AppUtils.linkedProfiles != null) {
                        for (Preferences saved : AppUtils.linkedProfiles) {
                            if (saved.getProfileId().equals(profile.getPassengerId())) {
                                passenger = saved;
                            }
                        }
                    }
                    if (isAlternate) {
                        bookerNameViewText.setText(profile.getFirstName() + " " + profile.getLastName());
                        passengerName = profile.getFirstName() + ";" + profile.getLastName();
                        // View mode drops each parenthesised part along with one following space,
                        // so "Confirmed (Paid) now" shows as "Confirmed now". Edit mode shows the
                        // text unchanged.
                        resStatusViewText.setText(profile.getStatusText().replaceAll("\\(.*?\\) ?", ""));
                    } else {
                        // Edit mode uses the matched profile's name when its last-name text is
                        // non-empty, and otherwise the ride's own name. Either way passengerName
                        // is stored as "first;last".
                        if (passenger != null && !(passenger.getLastName() + passenger.getLastName()).isEmpty()) {
                            bookerNameText.setText(passenger.getFirstName() + " " + passenger.getLastName());
                            passengerName = passenger.getFirstName() + ";" + passenger.getLastName();
                        } else {
                            bookerNameText.setText(profile.getFirstName() + " " + profile.getLastName());
                            passengerName = profile.getFirstName() + ";" + profile.getLastName();
                        }
                        resStatusEditText.setText(profile.getStatusText());
                    }

                    // fare[0] is the cost text and fare[1] the ride's display text; formatFare
                    // also relabels the rate titles of both layouts.
                    String[] fare = formatFare(profile);
                    if (isAlternate) {
                        try {
                            // The not-available text is never written, so in that case the
                            // estimate view keeps what it already shows.
                            if (!fare[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateView.setText(fare[0]);
                            }
                        } catch (NullPointerException e) {
                            AppUtils.logException(e);
                        }
                        try {
                            // An empty display text hides the additional-information row and
                            // leaves "Not Available" in its text.
                            if (fare[1] != null && !fare[1].equals("")) {
                                additionalInfo2ViewText.setText(fare[1]);
                            } else {
                                additionalInfoViewRow.setVisibility(View.GONE);
                                additionalInfo2ViewText.setText("Not Available");
                            }
                        } catch (NullPointerException e) {
                            AppUtils.logException(e);
                            additionalInfoViewRow.setVisibility(View.GONE);
                        }
                    } else {
                        try {
                            if (!fare[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateEditView.setText(fare[0]);
                            }
                        } catch (NullPointerException e) {
                            AppUtils.logException(e);
                        }
                        try {
                            if (fare[1] != null && !fare[1].equals("")) {
                                additionalInfo2EditText.setText(fare[1]);
                            } else {
                                additionalInfoEditRow.setVisibility(View.GONE);
                                additionalInfo2EditText.setText("Not Available");
                            }
                        } catch (NullPointerException e) {
                            AppUtils.logException(e);
                            additionalInfoEditRow.setVisibility(View.GONE);
                            additionalInfo2EditText.setText("Not Available");
                        }
                    }
                    try {
                        passengerCount = profile.getPassengerCount();
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                    // Count mode 0 hides the count line; otherwise it reads "<label> (3)" for
                    // three passengers.
                    if (providerSettings.getPassengerCountMode() != 0) {
                        String passengersLabel = getString(R.string.number_of_passengers);
                        TextView passengersView;
                        if (isAlternate) {
                            passengerCountViewText.setVisibility(View.VISIBLE);
                            passengersView = passengerCountViewText;
                        } else {
                            passengerCountEditText.setVisibility(View.VISIBLE);
                            passengersView = passengerCountEditText;
                        }
                        passengersView.setText(passengersLabel + " (" + passengerCount + ")");
                    } else {
                        (isAlternate ? passengerCountViewText : passengerCountEditText).setVisibility(View.GONE);
                    }
                }
            } else {
                // Failure path: the server message if it has non-blank text, and a generic message
                // otherwise.
                String message;
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    message = response.getMessage();
                } else {
                    message = "An error occured";
                }
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), message, null);
                if (response.getResultCode() == -1000) {
                    getActivity().finish();
                }
            }
        }
    };
    /**
     * Registered with RideDetailsActivity as the fields listener. Copies the returned fields into
     * extras, which validateReservation checks and buildRideRequest sends.
     */
    private ProviderRideFieldActivity.FieldsSelectedListener fieldListener = new ProviderRideFieldActivity.FieldsSelectedListener() {
        @Override
        public void onFieldsSelected(ArrayList<RideField> list) {
            extras.clear();
            extras.addAll(list);
        }
    };
    private View.OnClickListener receiptClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BookingRequest request = new BookingRequest();
            // The request carries a fixed code, plus the session token, the reservation number and the
            // user's e-mail from the shared static fields.
            request.setCode("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
            request.setUserId(sessionToken);
            request.setReservationNumber(resNo);
            request.setRegion(userEmail);
            // The reply goes to receiptCallback.
            apiClient.sendReceipt(getActivity(), receiptCallback, request);
        }
    };
    /**
     * Shared by the pickup and dropoff rows; the tapped view's id picks the branch in
     * openLocationEditor. If location services are off, the user can open the settings or go on to
     * the editor.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            clickedStopId = arg0.getId();
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openLocationEditor(clickedStopId);
                    }
                });
            } else {
                openLocationEditor(clickedStopId);
            }
        }
    };
    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            clickedStopId = arg0.getId();
            // Stop numbers are one-based, view ids zero-based
            AppConstants.PREFS_MODE = clickedStopId + 1;
            // Both paths open the editor for stop PREFS_MODE, which openLocationEditor turns back
            // into index PREFS_MODE - 1. PREFS_MODE also marks the stop that doneButton would
            // remove.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openLocationEditor(AppConstants.PREFS_MODE);
                    }
                });
            } else {
                openLocationEditor(AppConstants.PREFS_MODE);
            }
        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showCancelDialog();
        }
    };
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The request is built before validation, and building it also refreshes the summary
            // line. Both rate calls go out only if pickup, dropoff and every stop have an address.
            RateRequest rateRequest = buildEstimateRequest();
            if (validateLocations()) {
                apiClient.getRate(getActivity(), estimateCallback, rateRequest);
                apiClient.getVehicleRates(getActivity(), rateRequest);
            }
        }
    };
    private com.tornelix.gw.utils.ApiManager.ResultCallback cancelCallback;
    /**
     * Success shows the receipt-sent string. A non-blank server message is shown as it is, and
     * otherwise a generic error.
     */
    private ApiManager.ResultCallback receiptCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            String message;
            if (response.getResultCode() == 999) {
                message = getString(R.string.send_receipt_to_email);
            } else {
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                    return;
                }
                message = "An error occured";
            }
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), message, null);
        }
    };
    /**
     * Opens the driver map for this reservation. If location services are off, the user first
     * chooses between the settings screen and going on.
     */
    public View.OnClickListener locateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                        intent.putExtra("RES_NO", resNo);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                intent.putExtra("RES_NO", resNo);
                getActivity().startActivity(intent);
            }
        }
    };
    /**
     * Result of changeRide: 999 and 998 both mean saved, after which the screen closes with
     * RESULT_OK.
     */
    private ApiManager.ResultCallback submitCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getResultCode() != 999 && response.getResultCode() != 998) {
                if (response.getResultCode() == -300) {
                    // The requested time is taken; offer the suggested one instead
                    final ChangeRideResult alternate = (ChangeRideResult) response;
                    // Code -300 carries a ChangeRideResult with a suggested time. Accepting copies
                    // it into pickupTime and sends the change again with this same callback, so
                    // another -300 offers the next suggestion.
                    String message = "Error booking ride.";
                    // If either time is missing, the generic text stays.
                    try {
                        message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString()
                                + "\n is not available.  Do you want to book for \n" + alternate.getSuggestedTime().toLocaleString()
                                + "\n instead?";
                    } catch (Exception e) {
                    }
                    AppUtils.showAirportNearbyDialog(getActivity(), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickupTime.setTime(alternate.getSuggestedTime());
                            setStartLocationText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                            ChangeRideRequest rideRequest = buildRideRequest();
                            apiClient.changeRide(getActivity(), submitCallback, rideRequest);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    // A message containing a backslash followed by '#' is replaced by the upgrade
                    // title and text from AppState.
                    if (response.getMessage().contains("\\#")) {
                        AppUtils.showMessageDialog(getActivity(), sessionManager.getUpgradeTitle(), sessionManager.getUpgradeMessage(), null);
                    } else {
                        AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                    }
                } else {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
                }
            } else {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
                        getString(R.string.changes_of_ride_are_saved), null);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    };
    private com.tornelix.gw.utils.ApiManager.ResultCallback bookingResultCallback;
    private com.tornelix.gw.utils.ApiManager.ResultCallback cancelCallback2;
    /**
     * Opens PaymentInfoActivity with the current payment details and request code 2104.
     * sessionCallback, registered as the payment listener, applies the choice.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentInfoActivity.class);
            intent.putExtra("CREDIT_CARD_EXP_MONTH", paymentInfo.getCreditCardExpMonth());
            intent.putExtra("CREDIT_CARD_EXP_YEAR", paymentInfo.getCreditCardExpYear());
            intent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentInfo.getCreditCardHolderName());
            intent.putExtra("CREDIT_CARD_NUMBER", paymentInfo.getCreditCardNumber());
            intent.putExtra("CREDIT_CARD_TYPE", paymentInfo.getCreditCardType());
            intent.putExtra("PAYMENT_METHOD_ID", paymentInfo.getPaymentMethodId());
            intent.putExtra("PAYMENT_METHOD_TYPE", paymentInfo.getPaymentMethodType());
            intent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentInfo.getCreditCardPostalCode());
            getActivity().startActivityForResult(intent, 2104);
        }
    };
    private com.tornelix.gw.fragments.PaymentInfoFragment2.PaymentSelectionCallback sessionCallback;
    private View.OnClickListener vehicleTypeClickListener;
    private com.tornelix.gw.fragments.VehicleTypeFragment.VehicleSelectedListener dialogListener;
    private int lastSelectedPosition;
    /**
     * Route info from RouteFetchTask. When it holds exactly three entries, entries 1 and 2 are
     * sent as extra hours and extra minutes.
     */
    ArrayList<Object> extraValues;
    /**
     * Map of the edit layout (R.id.mapEdit), null until its onMapReady callback.
     */
    private GoogleMap editMap;
    /**
     * Edit-layout list (llEditRideInfo) holding the pickup, stop and dropoff rows; stop rows are
     * inserted after pickupIndex.
     */
    private LinearLayout stopsContainer = null;
    private LinearLayout additionalInfoViewRow = null;
    private LinearLayout additionalInfoEditRow = null;
    private TextView resStatusEditText = null;
    private TextView passengerCountEditText = null;
    private TextView bookerNameViewText = null;
    private TextView passengerCountViewText = null;
    private TextView vehicleOptionsEditText = null;
    private TextView vehicleTypeViewText = null;
    private TextView vehicleOptionsViewText = null;
    private LinearLayout bottomSection = null;
    ArrayList<PaymentMethodConfig> paymentMethods = new ArrayList<>();
    private int authorizedWaitMinutes = 0;
    public LinearLayout etaPickupViewRow = null;
    public Switch authorizedWaitSwitchView = null;
    public LinearLayout authorizedWaitViewRow = null;
    public TextView authorizedWaitTitleView = null;
    public ImageView authorizedWaitInfoIcon = null;
    public View authorizedWaitDividerView = null;
    boolean editingStops = false;
    /**
     * Upper passenger bound: 99 unless the chosen vehicle type has a non-zero maximum.
     */
    int maxPassengers = 99;
    public LinearLayout passengerNameEditRow = null;
    public LinearLayout passengerNameViewRow = null;
    private TextView etaTimeView = null;
    private RelativeLayout hourlyRateRow = null;
    private Button finalActionsButton = null;
    /**
     * Vehicle types from AppState, used to turn ids into names and to find booking.
     */
    private ArrayList<VehicleType> vehicleTypes = null;
    /**
     * Set when the vehicle screen returns category, sub-category or option values that differ from
     * the current ones.
     */
    boolean vehicleOptionsChanged = false;
    boolean isSharedRide = false;
    /**
     * doneButton's handler. clearStopViews drops the stop rows and the stop at PREFS_MODE - 1, and
     * then rows, markers and labels are rebuilt from what is left. With stops A, B, C and
     * PREFS_MODE 2, B goes and the rows come back as "Stop #1" A and "Stop #2" C.
     */
    public View.OnClickListener primaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearStopViews();
            populateStops();
            refreshStops();
        }
    };
    /**
     * Shows the saved message for 999 or 998, a non-blank server message otherwise, or a generic
     * error.
     */
    private ApiManager.ResultCallback saveCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            String message;
            if (response.getResultCode() != 999 && response.getResultCode() != 998) {
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                    return;
                }
                message = "An error occured";
            } else {
                message = getString(R.string.changes_of_ride_are_saved);
            }
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), message, null);
        }
    };
    /**
     * On success, shows the returned image in a dialog, tagged with the image id.
     */
    private ApiManager.ResultCallback imageCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getResultCode() == 999) {
                ImageResult result = (ImageResult) response;
                createImage(result.getImageInfo().getId(), result.getData());
            } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
            }
        }
    };
    /**
     * Payment method configs, from AppState or a linked profile and sorted by sort order;
     * sessionCallback finds the chosen method here.
     */
    ArrayList<PaymentMethodConfig> availableVehicles;
    LinearLayout hourlyViewRow;
    private LinearLayout paymentMethodEditRow;
    private TextView durationText2;
    private TextView extraChargeText2;
    public LinearLayout authorizedWaitRow;
    public LinearLayout altWaitRow;
    public ImageView altWaitIcon;
    ArrayList<PaymentMethodConfig> paymentMethodConfigs;
    int selectionIndex;
    String selectedText;
    private TextView timeView;
    private ApiManager.ResultCallback estimateCallback;
    int pendingCount;
    ArrayList<Object> pendingItems;

    /**
     * Builds the callbacks that read instance fields. Views, services and session data come later
     * in onCreateView and onActivityCreated, so none of these callbacks may run before those.
     */
    public RideDetailsFragment() {
        // Handles getRate replies. Failures leave view mode untouched and write a not-available or
        // error text in edit mode. Success formats the amounts by the session's rate type and
        // shows or hides the disclaimer row.
        estimateCallback = new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                String text;
                TextView target;
                if (response.getResultCode() != 999) {
                    if (isAlternate) {
                        return;
                    }
                    if (response.getResultCode() == -999) {
                        estimateEditView.setText(getString(R.string.estimated_rate) + ": Not Available");
                        return;
                    }
                    if (response.getResultCode() == -100) {
                        RateResult rateResult = (RateResult) response;
                        // A -100 result without a reason shows just the not-available text; with
                        // one, the reason follows after a space.
                        if (rateResult.getUnavailableReason() == null || rateResult.getUnavailableReason() == "") {
                            estimateEditView.setText(getString(R.string.estimated_rate_not_available));
                            return;
                        }
                        target = estimateEditView;
                        text = getString(R.string.estimated_rate_not_available) + " " + rateResult.getUnavailableReason();
                    } else {
                        target = estimateEditView;
                        // Other failures show the server message after the rate label.
                        text = getString(R.string.estimated_rate) + ": " + response.getMessage();
                    }
                } else {
                    if (!(response instanceof RateResult)) {
                        return;
                    }
                    RateResult rateResult = (RateResult) response;
                    int displayMode = sessionManager.getRateType();
                    // The pattern is "<symbol> 0.00": with "$", 12.5 prints as "$ 12.50".
                    DecimalFormat format = new DecimalFormat(rateResult.getCurrencySymbol() + " 0.00");
                    editScroll.smoothScrollTo(0, editScroll.getBottom());
                    if (isAlternate) {
                        return;
                    }
                    editScroll.smoothScrollTo(0, editScroll.getBottom());
                    // Types 0 and 1 put the label into the value text. Type 3 relabels the title
                    // as the total and, for hourly rides, adds the hourly rate and minimum time
                    // rows. Other types leave the estimate as it was.
                    if (displayMode != 3) {
                        switch (displayMode) {
                            case 0:
                                estimateEditView.setText(getString(R.string.estimated_rate) + ": " + format.format(rateResult.getRate()));
                                break;
                            case 1:
                                estimateEditView.setText(getString(R.string.estimated_total) + ": " + format.format(rateResult.getTotal()));
                                break;
                            default:
                                break;
                        }
                    } else {
                        estimateLabelView.setText(getResources().getString(R.string.estimated_total));
                        estimateEditView.setText(format.format(rateResult.getTotal()));
                        if (isHourly) {
                            hourlyRateRow.setVisibility(View.VISIBLE);
                            extraChargeText2.setText(format.format(rateResult.getHourlyRate()));
                            durationRow.setVisibility(View.VISIBLE);
                            // 150 minimum minutes give "2 hours 30 mins"; 45 give " 45 mins" with
                            // a leading space.
                            int minutesTotal = rateResult.getMinimumMinutes();
                            int hours = minutesTotal / 60;
                            int minutes = minutesTotal % 60;
                            String duration = (hours > 0 ? hours + " hours" : "")
                                    + (minutes > 0 ? " " + minutes + " mins" : "");
                            durationText2.setText(duration);
                        } else {
                            hourlyRateRow.setVisibility(View.GONE);
                            durationRow.setVisibility(View.GONE);
                        }
                    }
                    // A null disclaimer hides the additional-information row; otherwise the row
                    // shows it.
                    text = rateResult.getDisclaimer();
                    if (text == null) {
                        additionalInfo2EditText.setText("No Additional Information");
                        additionalInfoEditRow.setVisibility(View.GONE);
                        return;
                    }
                    additionalInfoEditRow.setVisibility(View.VISIBLE);
                    target = additionalInfo2EditText;
                }
                target.setText(text);
            }
        };
        // Registered as the payment listener. Copies the chosen method and card details into
        // paymentInfo, then names the method in both layouts.
        sessionCallback = new PaymentInfoFragment2.PaymentSelectionCallback() {
            @Override
            public void onSelectionMade(int paymentMethodType, int paymentMethodId, int cardType, boolean isCreditCard,
                                         String cardNumber, String holderName, int expYear, int expMonth, String postalCode) {
                paymentInfo.setPaymentMethodType(paymentMethodType);
                paymentInfo.setPaymentMethodId(paymentMethodId);
                paymentInfo.setCreditCard(isCreditCard);
                paymentInfo.setCreditCardType(cardType);
                paymentInfo.setCreditCardNumber(cardNumber);
                paymentInfo.setCreditCardHolderName(holderName);
                paymentInfo.setCreditCardExpYear(expYear);
                paymentInfo.setCreditCardExpMonth(expMonth);
                paymentInfo.setCreditCardPostalCode(postalCode);
                // availableVehicles has to be set before this listener fires, because a null
                // list throws here.
                for (PaymentMethodConfig method : availableVehicles) {
                    if (method.getId() == paymentInfo.getPaymentMethodType()) {
                        String methodText;
                        // Predefined methods other than "Credit Card" show their own name, the
                        // predefined card shows its type and masked number, and custom methods use
                        // PaymentLookup's name.
                        if (method.isPredefined()) {
                            if (!method.getName().equalsIgnoreCase("Credit Card")) {
                                paymentEditText.setText(method.getName());
                                paymentMethodView.setText(method.getName());
                                continue;
                            }
                            paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCreditCardType())
                                    + maskAccount(paymentInfo.getCreditCardNumber()));
                            methodText = AppUtils.cardTypeName(paymentInfo.getCreditCardType()) + maskAccount(paymentInfo.getCreditCardNumber());
                        } else {
                            paymentEditText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentInfo.getPaymentMethodType()));
                            methodText = PaymentLookup.getPaymentNameById(getActivity(), paymentInfo.getPaymentMethodType());
                        }
                        paymentMethodView.setText(methodText);
                    }
                }
                // Whatever the loop wrote, this block writes both payment texts last: cards by
                // card type and masked number, other methods by PaymentLookup's name.
                if (paymentInfo.getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {
                    selectPaymentMethod(paymentInfo.getPaymentMethodId());
                    paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCreditCardType()) + maskAccount(paymentInfo.getCreditCardNumber()));
                    paymentMethodView.setText(AppUtils.cardTypeName(paymentInfo.getCreditCardType()) + maskAccount(paymentInfo.getCreditCardNumber()));
                } else {
                    selectPaymentMethod(paymentInfo.getPaymentMethodType());
                    paymentEditText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentInfo.getPaymentMethodType()));
                    paymentMethodView.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentInfo.getPaymentMethodType()));
                }
            }
        };
        // Opens VehicleTypeActivity with the current id and a rate request under request code
        // 2105; dialogListener receives the choice.
        vehicleTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
                intent.putExtra("VEHICLE_ID", vehicleTypeName);
                intent.putExtra("GetRateInput", buildEstimateRequest());
                getActivity().startActivityForResult(intent, 2105);
            }
        };
        // Registered as the passenger listener but carries the vehicle choice. It stores category,
        // sub-category and option, asks for a new rate if anything changed, updates booking and
        // maxPassengers, and refreshes the vehicle text.
        dialogListener = new VehicleTypeFragment.VehicleSelectedListener() {
            @Override
            public void onVehicleSelected(String vehicleId, int category, int subCategory, int option) {
                if (category != vehicleCategory || subCategory != vehicleSubCategory || option != vehicleOption) {
                    vehicleCategory = category;
                    vehicleSubCategory = subCategory;
                    vehicleOption = option;
                    vehicleOptionsChanged = true;
                }
                try {
                    // A change of id or options re-requests only the rate, since submitRide(false,
                    // false) skips the vehicle-rate call. Nothing in this fragment resets
                    // vehicleOptionsChanged, so after one option change every later selection
                    // resubmits. A null vehicleTypeName lands in the catch, which just stores the
                    // new id.
                    if (!vehicleTypeName.equals(vehicleId) || vehicleOptionsChanged) {
                        vehicleTypeName = vehicleId;
                        submitRide(false, false);
                    }
                } catch (Exception e) {
                    vehicleTypeName = vehicleId;
                }
                try {
                    // An id with no vehicle type makes booking null. The exception is swallowed
                    // and maxPassengers keeps its value.
                    booking = AppUtils.findVehicleType(vehicleTypes, vehicleTypeName);
                    if (booking.maximumPassengers != 0) {
                        maxPassengers = booking.maximumPassengers;
                    }
                } catch (Exception e) {
                }
                // When submitRide ran above, it ran before this text changes, so the summary line
                // it built still shows the previous vehicle.
                if (!vehicleId.equals("Shuttle/Share")) {
                    isSharedRide = false;
                    vehicleTypes = sessionManager.getVehicleTypes();
                    String name = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                    vehicleOptionsEditText.setVisibility(View.GONE);
                    vehicleTypeText.setText(name);
                } else {
                    isSharedRide = true;
                    vehicleTypeText.setText(sessionManager.getProviderSettings().getShuttleShareInfo().getDescription());
                    vehicleOptionsEditText.setVisibility(View.VISIBLE);
                    vehicleOptionsEditText.setText(AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption));
                }
            }
        };
        // Handles cancelRide from showCancelDialog. Success results are cast to CancelRideResult
        // for the confirmation number.
        cancelCallback = new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // 999 and 998 carry the cancellation; the confirmation closes the screen.
                if (response.getResultCode() == 999 || response.getResultCode() == 998) {
                    showCancelConfirmation(response.getMessage(), ((CancelRideResult) response).getCancellationNo());
                } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
                }
            }
        };
        pendingCount = 0;
        pendingItems = new ArrayList<>();
    }

    /**
     * Called once a ride has loaded, before the mode is set: builds what the views read from the
     * ride, such as the passenger list whose first row shows the ride's passenger.
     */
    private void prepareViews() {
        buildPassengerAdapter();
    }

    /**
     * Shows the chosen payment method, a card by its method id and any other method by its type.
     */
    private void selectPaymentMethod(int paymentMethod) {
        // updateDurationText picks the layout by isAlternate.
        updateDurationText(paymentMethod);
    }

    /**
     * Shows an image the server sent; the id tags its view.
     */
    private void createImage(String id, byte[] data) {
        ImageView image = new ImageView(getActivity());
        image.setTag(id);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the dialog's image
        // empty.
        image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        new AlertDialog.Builder(getActivity()).setView(image).show();
    }

    /**
     * Converts dp to pixels with rounding: 11 dp at density 2.625 is 28.875, and adding 0.5 then
     * truncating gives 29.
     */
    public static int dpToPx(Context context, int sizeInDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (sizeInDp * scale + 0.5f);
        return dpAsPixels;
    }

    /**
     * Draws labelText centred in bold on a copy of the icon, for the route label marker. The copy
     * is needed because a decoded resource bitmap is immutable and Canvas needs a mutable one.
     */
    private Bitmap drawLabelBitmap(int icon, String labelText) {
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), icon).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeFace = Typeface.create("Helvetica", Typeface.BOLD);
        Paint mPaint =new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(typeFace);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(RideDetailsFragment.dpToPx(this.getContext(), 11));
        Rect bounds = new Rect();
        mPaint.getTextBounds(labelText, 0, labelText.length(), bounds);

        Canvas canvas = new Canvas(iconBitmap);
        // Text at least as wide as the icon less 4 px drops from 11 dp to 10 dp; e.g. on a 100 px
        // icon, 96 px of text shrinks. The text is not measured again after shrinking.
        if (bounds.width() >= (canvas.getWidth() - 4)) {
            mPaint.setTextSize(RideDetailsFragment.dpToPx(this.getContext(), 10));
        }
        // x is the centre less 2 px. y places the baseline so the middle of the glyphs sits on the
        // centre, since ascent is negative.
        canvas.drawText(labelText, canvas.getWidth() / 2 - 2, (int) ((canvas.getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 2)), mPaint);

        return iconBitmap;
    }

    // Fills the passenger name fields for the user, a new passenger or a linked profile
    private void applyProfileMode(int index, EditText edit1, EditText edit2) {
        // Marks the spinner as user-driven, so from now on PassengerAdapter shows row 0 as the
        // "(Self)" label.
        isDefaultPayment = true;
        this.bookerIndex = index;
        // Row 0 is the signed-in user, with passenger mode 2. The fields are filled from the
        // session user, and refreshFromData resets vehicle, required fields and payments from
        // AppState.
        if (this.bookerIndex == 0) {
            AppUtils.selectedProfile = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            passengerMode = 2;
            passengerName = sessionManager.getUser().getFirstName() + ";" + sessionManager.getUser().getLastName();
            String[] name = passengerName.split(";");
            edit1.setText(name[0]);
            edit2.setText(name[1]);
            refreshFromData();
        } else if (this.bookerIndex == 1) {
            AppUtils.selectedProfile = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            // Row 1 is a new passenger, with mode 3. The fields are cleared, and passengerName too
            // except on the first call.
            this.passengerMode = 3;
            edit1.setText("");
            edit2.setText("");
            if (!this.isFirstLoad)
                this.passengerName = "";
        } else {
            // Rows from 2 map to linked profile index - 2, with mode 1. The profile's details
            // arrive through the callback below, and populateFields then fills the name, required
            // fields and payments.
            passengerMode = 1;
            AppUtils.selectedProfile = AppUtils.linkedProfiles.get(this.bookerIndex - 2);
            if (AppUtils.selectedProfile != null)
                Log.e("LinkedProfile", AppUtils.selectedProfile.getFirstName() + " " + AppUtils.selectedProfile.getProfileId());
            GetLinkedProfileDetailRequest request = new GetLinkedProfileDetailRequest();
            request.setApiKey("YOUR_API_KEY");
            request.setSessionToken(this.sessionToken);
            request.setLinkedProfile(AppUtils.selectedProfile);

            apiClient.getLinkedProfileDetail(getActivity(), new ApiManager.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // The reply can arrive after the fragment has left its activity; nothing is
                    // touched then.
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.getResultCode() == 999) {
                        if (response instanceof ProfileResponse) {
                            AppUtils.userProfile = ((ProfileResponse) response);
                            populateFields(((ProfileResponse) response), edit1, edit2);
                        }
                    } else if (response.getResultCode() != -1) {
                        if (response.getMessage() != "" && response.getMessage() != null) {
                            AppUtils.showMessageDialog(getActivity(), "Book Ride",
                                    response.getMessage(), null);
                        } else
                            AppUtils.showToast(getActivity(), response.getMessage());
                    }
                }
            }, request);
        }
        this.isFirstLoad = false;
    }

    /**
     * Shows the popup's passenger-count row prefilled with passengerCount.
     */
    private void showHoursField(LinearLayout layoutHoursField, TextView fare, EditText editPass) {
        try {
            // When the hours field is disabled (0) it stays hidden. Exceptions, such as providerSettings
            // not yet being set, are logged rather than thrown.
            if (providerSettings.getPassengerCountMode() == 0)
                return;
            int count = this.passengerCount;
            layoutHoursField.setVisibility(View.VISIBLE);
            editPass.setText(String.valueOf(count));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Hour picker is 0-23; the minute picker's indexes 0-3 display 0, 15, 30 and 45. An existing
     * durationText sets both: "1:30" gives hour 1 and index 30 / 15 = 2, and a minute value such
     * as 40 rounds down to index 2.
     */
    private void setupTimePickers(NumberPicker picker1, NumberPicker picker2) {
        picker1.setMinValue(0);
        picker1.setMaxValue(23);
        picker1.setWrapSelectorWheel(false);
        String[] sequence = {"0", "15", "30", "45"};
        picker2.setMinValue(0);
        picker2.setMaxValue(sequence.length - 1);
        picker2.setDisplayedValues(sequence);
        picker2.setWrapSelectorWheel(false);

        if (!durationText.isEmpty()) {
            int hour = Integer.parseInt(durationText.split(":")[0]);
            int minute = Integer.parseInt(durationText.split(":")[1]);
            picker1.setValue(hour);
            picker2.setValue(minute / 15);
        }
    }

    /**
     * Builds the date dialog from R.layout.date_dialog, starting at the given date, with
     * dateConfirmListener as its button handler.
     */
    private DateTimePickerDialog createDatePicker(GregorianCalendar date)
    {
        DateTimePickerDialog mDateTimePickerDialog = new DateTimePickerDialog(getActivity(), date);
        mDateTimePickerDialog.createDialog(R.layout.date_dialog, dateConfirmListener);
        return mDateTimePickerDialog;
    }

    // Use the current location if it is available
    private void initCurrentLocation(GoogleMap map)
    {
        try {
            // Without permission nothing happens here; checkLocationPermission has already asked
            // for it.
            if (hasLocationPermission) {

                Task<Location> result = fusedLocationClient.getLastLocation();
                // The activity-scoped listener is dropped when the activity stops. getLastLocation
                // can succeed with a null result when no fix is cached, and that case takes the
                // else branch.
                result.addOnCompleteListener(getActivity(), task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Set the map's camera position to the current location of the device.

                        currentLocation = task.getResult();
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                                currentLocation.getLongitude()), 15));
                        currentMarker = map.addMarker(new MarkerOptions()
                        .title("Current Location")
                        .icon(AppUtils.getMapPinIcon(5002))
                        .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
                    } else {
                        Log.d("RideDetailsFragment", "Current location is null. Using defaults.");
                        Log.e("RideDetailsFragment", "Exception: %s", task.getException());
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                });
            }

        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Removes all edit-mode stop rows (children after pickupIndex, one per stop), empties
     * stopViews and drops the stop at PREFS_MODE - 1. Callers must rebuild the rows afterwards, as
     * primaryClickListener does.
     */
    private void clearStopViews()
    {
        int stopsNum = stops.size();
        this.stopsContainer.removeViews(this.pickupIndex + 1, stopsNum);
        stopViews.clear();
        stops.remove(AppConstants.PREFS_MODE - 1);
    }

    /**
     * Sets hasLocationPermission when fine location is granted; otherwise requests it under code
     * 1001, which onRequestPermissionsResult checks.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.hasLocationPermission = true;
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);
        }
    }

    /**
     * Both onMapReady callbacks call this while the ride is still loading and isAlternate is still
     * true, so at that point only secondaryMap is configured.
     */
    private void disableMyLocation() {
        // The alternate layout uses secondaryMap and the other layout uses editMap. A map that is not ready
        // yet is skipped.
        if (this.isAlternate) {
            if (secondaryMap == null)
            {
                return;
            }
            try {
                // With permission, only the button is hidden. Without it, the my-location layer is
                // turned off, the cached location dropped and permission requested.
                if (this.hasLocationPermission) {
                    secondaryMap.getUiSettings().setMyLocationButtonEnabled(false);
                } else {
                    secondaryMap.setMyLocationEnabled(false);
                    secondaryMap.getUiSettings().setMyLocationButtonEnabled(false);
                    this.currentLocation = null;
                    checkLocationPermission();
                }
            } catch (SecurityException e) {
                Log.e("Exception: %s", e.getMessage());
            }

        } else {
            if (editMap == null) {
                return;
            }
            try {
                if (this.hasLocationPermission) {
                    editMap.getUiSettings().setMyLocationButtonEnabled(false);
                } else {
                    editMap.setMyLocationEnabled(false);
                    editMap.getUiSettings().setMyLocationButtonEnabled(false);
                    this.currentLocation = null;
                    checkLocationPermission();
                }
            } catch (SecurityException e) {
                Log.e("Exception: %s", e.getMessage());
            }
        }
    }

    /**
     * View mode only. Shows the note button, and the action bar, when note settings are enabled
     * (1) with non-empty note text, using the provider's button text when one is given.
     */
    private void showNoteButton() {
        try {
            if (this.isAlternate) {
                if ((providerSettings.getNoteSettings().getEnabled() == 1)) {
                    if (providerSettings.getNoteSettings().getNoteText() != null && !providerSettings.getNoteSettings().getNoteText().isEmpty()) {
                        this.actionBarLayout.setVisibility(View.VISIBLE);
                        this.noteButton.setVisibility(View.VISIBLE);
                        if ((providerSettings.getNoteSettings().getButtonText() != null) && !(providerSettings.getNoteSettings().getButtonText()).isEmpty()){
                            this.noteButton.setText(providerSettings.getNoteSettings().getButtonText());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Builds the passenger spinner labels, only when AppUtils.bookingStep is 1: row 0 is "<user>
     * (Self)", row 1 is "New Passenger", then one row per linked profile, each group in its own
     * colour. applyProfileMode and showPassengerPopup index into this order.
     */
    private void buildPassengerAdapter() {
        if (AppUtils.bookingStep == 1) {
            this.passengerMode = 2;
            this.passengerLabels =new ArrayList<>();
            int color1 = Color.parseColor("#236B8E");
            int color3 = Color.parseColor("#8B3A3A");
            String passengerName = sessionManager.getUser().getFirstName() + " " + sessionManager.getUser().getLastName() + " (Self)";
            SpannableString selfName =new SpannableString(passengerName);
            selfName.setSpan(new ForegroundColorSpan(color1), 0, passengerName.length(), 0);
            SpannableString customName =new SpannableString("New Passenger");
            customName.setSpan(new ForegroundColorSpan(color3), 0, "New Passenger".length(), 0);
            this.passengerLabels.add(selfName);
            this.passengerLabels.add(customName);

            if (AppUtils.linkedProfiles != null && AppUtils.linkedProfiles.size() > 0) {
                int color2 = getResources().getColor(R.color.black);

                for (int i = 0; i < AppUtils.linkedProfiles.size(); i++) {
                    String savedName = AppUtils.linkedProfiles.get(i).getFirstName() + " " + AppUtils.linkedProfiles.get(i).getLastName();
                    SpannableString savedLoc =new SpannableString(savedName);
                    savedLoc.setSpan(new ForegroundColorSpan(color2), 0, savedName.length(), 0);
                    this.passengerLabels.add(savedLoc);
                }
            }
            this.bookerAdapter = new PassengerAdapter(getActivity(), android.R.layout.simple_list_item_1, passengerLabels);
        }
    }

    /**
     * Writes one summary line: vehicle text, then duration or "PtP", then pickup and dropoff. E.g.
     * "Sedan  |  2 hours 30 mins  |  Main St to City Airport"; a missing address shows "blank".
     */
    private void updateRouteSummary() {
        String routeSummary = this.vehicleTypeText.getText().toString().trim();

        if (routeSummary.trim().length() > 0)
            routeSummary += "  |  ";

        String durationStr = "";
        if (isHourly) {
            this.updateHourlyDuration();
            int hoursNum = 0;
            int minutesNum = 0;
            if (!durationText.isEmpty()) {
                hoursNum = Integer.parseInt(durationText.split(":")[0]);
                minutesNum = Integer.parseInt(durationText.split(":")[1]);
            }
            // durationText "0:45" gives "45 mins  |  ", while "0:00" or an empty value gives " 0
            // hours  |  ".
            String str =  ((hoursNum > 0) ? hoursNum + " hours " : "") + ((minutesNum > 0) ? minutesNum + " mins" : "");
            if (str.trim().length() > 0)
                str += "  |  ";
            else
                str = " 0 hours  |  ";

            durationStr = str;
        } else {
            durationStr = "PtP  |  ";
        }


        // Airport addresses (type 1) show the airport name and others the street; a null street
        // counts as missing.
        if (pickupStop != null && pickupStop.getStreet() != null && ((pickupStop.getStreet().isEmpty() == false) || (pickupStop.getAirportName().isEmpty() == false)))
        {
            durationStr += (pickupStop.getAddressType() == 1) ? pickupStop.getAirportName() : pickupStop.getStreet();
            durationStr += " to ";
        } else {
            durationStr += "blank to ";
        }

        if (dropoffStop != null && dropoffStop.getStreet() != null && ((dropoffStop.getStreet().isEmpty() == false) || (dropoffStop.getAirportName().isEmpty() == false))) {
            durationStr += (dropoffStop.getAddressType() == 1) ? dropoffStop.getAirportName() : dropoffStop.getStreet();
        } else {
            durationStr += "blank";
        }

        this.hourlyTotalView.setText(routeSummary + durationStr);
    }

    // Shows the extra ride field and moves it after the row chosen by the provider settings
    private void updateFieldVisibility() {
        // Without a provider ride type, the authorized-wait row stays as laid out. With one, the
        // row is shown and, for types 2 and 3, moved.
        if (hasRideType()) {
            if (!this.isAlternate) {
                this.authorizedWaitEditRow.setVisibility(View.VISIBLE);
                this.authorizedWaitDividerEdit.setVisibility(View.VISIBLE);
            } else {
                this.altRow.setVisibility(View.VISIBLE);
                this.altDivider.setVisibility(View.VISIBLE);
            }

            // Type 2 places the row after the other-fields row (edit) or after dropoffLayout
            // (view). Both views are inserted at anchor + 1 with the divider second, so the order
            // ends up anchor, divider, row.
            if (providerSettings.getRideType() == 2) {
                if (!this.isAlternate) {
                    this.stopsContainer.removeView(this.authorizedWaitEditRow);
                    this.stopsContainer.removeView(this.authorizedWaitDividerEdit);
                    this.stopsContainer.addView(this.authorizedWaitEditRow, this.stopsContainer.indexOfChild(this.otherFieldsEditRow) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDividerEdit, this.stopsContainer.indexOfChild(this.otherFieldsEditRow) + 1);
                } else {
                    this.altStopListLayout.removeView(this.altRow);
                    this.altStopListLayout.removeView(this.altDivider);
                    this.altStopListLayout.addView(this.altRow, this.altStopListLayout.indexOfChild(this.dropoffLayout) + 1);
                    this.altStopListLayout.addView(this.altDivider, this.altStopListLayout.indexOfChild(this.dropoffLayout) + 1);
                }
            }

            // Type 3 places them after the dropoff row of the current layout, in the same way.
            if (providerSettings.getRideType() == 3) {
                if (!this.isAlternate) {
                    this.stopsContainer.removeView(this.authorizedWaitEditRow);
                    this.stopsContainer.removeView(this.authorizedWaitDividerEdit);
                    this.stopsContainer.addView(this.authorizedWaitEditRow, this.stopsContainer.indexOfChild(this.dropoffLocationEditRow) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDividerEdit, this.stopsContainer.indexOfChild(this.dropoffLocationEditRow) + 1);
                } else {
                    this.altStopListLayout.removeView(this.altRow);
                    this.altStopListLayout.removeView(this.altDivider);
                    this.altStopListLayout.addView(this.altRow, this.altStopListLayout.indexOfChild(this.dropoffLocationViewRow) + 1);
                    this.altStopListLayout.addView(this.altDivider, this.altStopListLayout.indexOfChild(this.dropoffLocationViewRow) + 1);
                }
            }

            if (providerSettings.getFieldTitle() != null && providerSettings.getFieldTitle() != "") {
                if (!this.isAlternate)
                    this.authorizedWaitTitleEdit.setText(providerSettings.getFieldTitle());
                else
                    this.altLabel.setText(providerSettings.getFieldTitle());
            }

            if (providerSettings.getFieldInfo() != "" && providerSettings.getFieldInfo() != null) {
                if (!this.isAlternate)
                    this.infoIcon.setVisibility(View.VISIBLE);
                else
                    this.altNoteIcon.setVisibility(View.VISIBLE);
            }

            // Input type 1 shows a count taken from authorizedWaitMinutes. Input type 0 shows a switch.
            if (providerSettings.getFieldInputType() == 1) {
                if (!this.isAlternate) {
                    this.authorizedWaitMinutesEdit.setVisibility(View.VISIBLE);
                    this.authorizedWaitMinutesEdit.setText(Integer.toString((this.authorizedWaitMinutes)));
                    this.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    this.altCountText.setVisibility(View.VISIBLE);
                    this.altCountText.setText(Integer.toString(this.authorizedWaitMinutes));
                }
            }

            if (providerSettings.getFieldInputType() == 0) {
                if (!this.isAlternate) {
                    this.authorizedWaitSwitchEdit.setVisibility(View.VISIBLE);
                } else {
                    this.altToggle.setVisibility(View.VISIBLE);
                }
            }
        }

        // hideExtras 1 hides the vehicle type rows of both layouts.
        if (providerSettings.getHideExtras() == 1) {
            this.extraLayout.setVisibility(View.GONE);
            this.flatRow.setVisibility(View.GONE);
        }
    }

    private boolean hasRideType() {
        try {
            // Null providerSettings are treated as having no ride type.
            return (this.providerSettings.getRideType() != 0);
        } catch (NullPointerException ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

	/**
	 * Checks the edit form in order and stops at the first failure with a dialog: passenger name,
	 * vehicle, card details, locations, authorized wait, required provider fields, then passenger
	 * count.
	 */
	private boolean validateReservation() {
		if (bookerNameText.getText().toString().isEmpty()
				|| bookerNameText.getText().toString() == null) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_first_name), null);
			return false;
		} else if (bookerNameText.getText().toString().trim().isEmpty()) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getActivity()
					.getString(R.string.enter_passenger_name), null);
			return false;
		} else if (vehicleTypeName == ""|| vehicleTypeName == null) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_vehicle_type), null);
			return false;
		} else if (vehicleTypeText.getText().toString().equals("")) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					"Select a Vehicle Type", null);
			return false;
		}

		// Only card payments are checked: a number must be present and the expiry must not be
		// past. Calendar.MONTH is zero-based, hence the + 1: in a year's third month (MONTH 2), a
		// card expiring that year in month 2 fails and one in month 3 passes.
		if (paymentInfo.getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {
			if (paymentInfo.getCreditCardNumber() == "" || paymentInfo.getCreditCardNumber() == null) {

				AppUtils.showMessageDialog(getActivity(),
						getActivity().getTitle().toString(),
						getString(R.string.enter_payment_info), null);

				return false;
			} else if (paymentInfo.getCreditCardExpYear() < Calendar.getInstance().get(
					Calendar.YEAR)) {
				
				AppUtils.showMessageDialog(getActivity(),
						getString(R.string.new_res),
						getString(R.string.credit_card_expired), null);

				return false;
			} else if (paymentInfo.getCreditCardExpYear() == Calendar.getInstance()
					.get(Calendar.YEAR)
					&& paymentInfo.getCreditCardExpMonth() < Calendar.getInstance().get(
							Calendar.MONTH) + 1) {
				
				AppUtils.showMessageDialog(getActivity(),
						getString(R.string.new_res),
						getString(R.string.credit_card_expired), null);

				return false;
			}
		}

		// Same location checks as validateLocations; stops are reported by their one-based number.
		if (pickupStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_pickup_location), null);
			return false;
		} else if (dropoffStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_dropoff_location), null);
			return false;

		} else {
			for (int i = 0; i < stops.size(); i++) {

				if (stops.get(i).getAddressType() == -1) {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_stop_location)+" for Stop #"+(i+1), null);
					return false;

				}

			}
		}
		
		// The minutes field is read even when its row is hidden; apiCallback fills it in edit
		// mode.
		if(authorizedWaitMinutesEdit.getText().toString().equals("")){
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "Enter an Authorized Wait time", null);
			return false;
			
		}

		// For each required field, an empty extras list fails at once. Otherwise an extra with the
		// same tag and an empty or null value fails, and a required field with no matching extra
		// passes.
		for (RequiredField rf : addressList) {
			if (rf.isRequired()) {
				if (extras.isEmpty()) {
					AppUtils.showMessageDialog(
							getActivity(),
							getActivity().getTitle().toString(),
							"Please fill in the required field: " + rf.getCaption(),
							null);
					return false;
				} else {

					for (RideField rideField : extras) {
						if (rf.getTagName().equals(rideField.getTagName())) {
							try {
								if (rideField.getFieldValue().equals("")) {
									AppUtils.showMessageDialog(
											getActivity(),
											getActivity().getTitle().toString(),
											"Please fill in the required field: "
													+ rf.getCaption(), null);
									return false;

								}
							} catch (NullPointerException e) {
								AppUtils.showMessageDialog(
										getActivity(),
										getActivity().getTitle().toString(),
										"Please fill in the required field: "
												+ rf.getCaption(), null);
								return false;

							}
						}

					}

				}

			}

		}

		// With counting on, shuttles and vehicles without a maximum are bounded by maxPassengers,
		// and others by booking.maximumPassengers. Zero, or fewer than minPassengers, always
		// fails.
		if (providerSettings.getPassengerCountMode() != 0){
			if(vehicleTypeName.equals("Shuttle/Share")|| booking.maximumPassengers == 0){
				
				if(passengerCount == 0 || passengerCount < minPassengers || passengerCount >maxPassengers ){
					AppUtils.showMessageDialog(RideDetailsFragment.this.getActivity(),
							getString(R.string.new_res), "Number of Passengers for "+booking.getName()+ " must be from 1 to "+maxPassengers+".", null);

					return false;
				}
			}else{
				if(passengerCount == 0 || passengerCount < minPassengers || passengerCount > booking.maximumPassengers){
					AppUtils.showMessageDialog(RideDetailsFragment.this.getActivity(),
							getString(R.string.new_res), "Number of Passengers for "+booking.getName()+ " must be from 1 to "+maxPassengers+".", null);

					return false;
				}
			}
		}
		
		return true;

	}

	/**
	 * Used before rate requests: only pickup, dropoff and stops need an address.
	 */
	private boolean validateLocations() {
		
		if (pickupStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_pickup_location), null);
			return false;
		}else if (dropoffStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_dropoff_location), null);
			return false;
		}else {
			for (int i = 0; i < stops.size(); i++) {
				
				if (stops.get(i).getAddressType() == -1) {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_stop_location)+" for Stop #"+(i+1), null);
					return false;
				}
				
			}
		}
		
		return true;
	}

	/**
	 * Frames pickup, dropoff, stop markers and the route label with 150 px padding and starts a
	 * route download. LatLngBounds.Builder.build() throws when nothing was included, so at least
	 * one marker must exist.
	 */
	private void fitMapBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (pickupMarker != null) {
			builder.include(pickupMarker.getPosition());
		}
		if (dropoffMarker != null) {
			builder.include(dropoffMarker.getPosition());
		}
		
		for(Marker marker : mapMarkers){
			builder.include(marker.getPosition());
		}
		
		if(finalMarker!= null){
			builder.include(finalMarker.getPosition());
		}
		LatLngBounds bounds = builder.build();
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);

		// The route download starts before the camera moves; its line and label arrive later from
		// RouteFetchTask.
		requestRoute();

		try {
			if(isAlternate){
				secondaryMap.animateCamera(cu);
			}else{
			editMap.animateCamera(cu);
			}
		} catch (Exception e) {
			// The padding-only form needs the map to be laid out; this form supplies the size (250
			// x 250 px) itself.
			CameraUpdate cu1 = CameraUpdateFactory.newLatLngBounds(bounds, 250, 250, 0);
			if(isAlternate){
				secondaryMap.animateCamera(cu1);
			}else{
			editMap.animateCamera(cu1);
			}
		}
	}

	/**
	 * Needs both pickup and dropoff markers. Stop markers and provider settings go to
	 * AppUtils.buildDirectionsUrl, and DataFetchTask downloads the URL and hands the text to
	 * RouteFetchTask.
	 */
	private void requestRoute() {
		// Builds the route request URL from the markers
		if (pickupMarker != null && dropoffMarker != null) {
			String url = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(), dropoffMarker.getPosition(), mapMarkers, providerSettings);

			DataFetchTask downloadTask = new DataFetchTask();

			downloadTask.execute(url);

		}

	}

	/**
	 * Redraws pickup and dropoff from their stored coordinates, appends one marker per stop to
	 * mapMarkers, then refits. A failing pickup or dropoff is logged on its own; a failure in the
	 * stop loop skips the remaining stops.
	 */
	private void placeMarkers() {
		try {
			if (pickupMarker != null)
				pickupMarker.remove();
			pickupMarker = isAlternate ? secondaryMap
					.addMarker(new MarkerOptions()
							.title("Pickup")
							.icon(AppUtils.getMapPinIcon(5000))
							.position(new LatLng(pickupStop.getCoordinate().getLatitude(),
									pickupStop.getCoordinate().getLongitude()))) : editMap
					.addMarker(new MarkerOptions()
							.title("Pickup")
							.icon(AppUtils.getMapPinIcon(5000))
							.position(new LatLng(pickupStop.getCoordinate().getLatitude(),
									pickupStop.getCoordinate().getLongitude())));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		try {
			if (dropoffMarker != null)
				dropoffMarker.remove();
			dropoffMarker = isAlternate ? secondaryMap
					.addMarker(new MarkerOptions().title("Dropoff")
							.icon(AppUtils.getMapPinIcon(5001))
							.position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
									dropoffStop.getCoordinate().getLongitude()))) : editMap
					.addMarker(new MarkerOptions().title("Dropoff")
							.icon(AppUtils.getMapPinIcon(5001))
							.position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
									dropoffStop.getCoordinate().getLongitude())));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		try {
			// Stop markers are numbered from 1 in snippet and title.
			int x = 1;
			if(isAlternate){

			for(Location2 location : stops){
				mapMarkers.add(secondaryMap.addMarker(new MarkerOptions().snippet(String.valueOf(x))
	                    .icon(AppUtils.getMapPinIcon(5004))
	                    .title("Stop " + x)
	                    .position(new LatLng(location.getCoordinate().getLatitude(),
								location.getCoordinate().getLongitude()))
	                    ));
	    		x++;
				
			}
			}else{
				for(Location2 location : stops){
					mapMarkers.add(editMap.addMarker(new MarkerOptions().snippet(String.valueOf(x))
		                    .icon(AppUtils.getMapPinIcon(5004))
		                    .title("Stop " + x)
		                    .position(new LatLng(location.getCoordinate().getLatitude(),
									location.getCoordinate().getLongitude()))
		                    ));
		    		x++;
					
				}

			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		fitMapBounds();

	}

	/**
	 * Removes every stop marker and rebuilds all markers through placeMarkers, then relabels each
	 * stop row; stopViews must hold one view per stop.
	 */
	private void refreshStops(){
		for (Marker marker : mapMarkers) {
			marker.remove();
		}
		mapMarkers.clear();
		placeMarkers();
		// Address type 0 is shown as a street address, any other type as an airport
		for(int i = 0; i < stops.size(); i++){
			setStopLabel(stops.get(i).getAddressType() == 0 ? Location2.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(), stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(), stops.get(i).getPostalCode()) : 
				AddressFormatter.formatAirportAddress(getActivity(), stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(), stops.get(i).getFlightNumber(), stops.get(i).getTerminal(),
						stops.get(i).getArrivalType()), i);

		}
	}

	/**
	 * Opens the location editor with these request codes: pickup row 1001 (TYPE_MAP 1100), dropoff
	 * row 1002 (1101), add icon 1003 with blank fields, and any other id 1003 for existing stop
	 * viewId - 1. The current pickupTime goes with each.
	 */
	private void openLocationEditor(int viewId) {

		if (viewId == R.id.llPickupLocationEdit) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1100);
			i.putExtra("TYPE_ADDRESS_ON_MAP", pickupStop.getAddressType());
			i.putExtra("STREET_ON_MAP", pickupStop.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", pickupStop.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", pickupStop.getCity());
			i.putExtra("STATE_ON_MAP", pickupStop.getState());
			i.putExtra("POSTAL_CODE_ON_MAP", pickupStop.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", pickupStop.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", pickupStop.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", pickupStop.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", pickupStop.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", pickupStop.getFlightNumber());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", pickupStop.getNotes());
			i.putExtra("MEET_POINT", pickupStop.getMeetPoint());
			i.putExtra("COUNTRY_CODE", pickupStop.getCountryCode());
			i.putExtra("COORDINATE", pickupStop.getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1001);
		} else if (viewId == R.id.llDropoffLocationEdit) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1101);
			i.putExtra("TYPE_ADDRESS_ON_MAP", dropoffStop.getAddressType());
			i.putExtra("STREET_ON_MAP", dropoffStop.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", dropoffStop.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", dropoffStop.getCity());
			i.putExtra("STATE_ON_MAP", dropoffStop.getState());
			i.putExtra("POSTAL_CODE_ON_MAP", dropoffStop.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", dropoffStop.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", dropoffStop.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", dropoffStop.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", dropoffStop.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffStop.getFlightNumber());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", dropoffStop.getNotes());
			i.putExtra("MEET_POINT", dropoffStop.getMeetPoint());
			i.putExtra("COUNTRY_CODE", dropoffStop.getCountryCode());
			i.putExtra("COORDINATE", dropoffStop.getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1002);
		} else if (viewId == R.id.ivAddStop) {
			// New stop: blank fields and address type -1; COORDINATE is sent as an empty string.
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			i.putExtra("STREET_ON_MAP", "");
			i.putExtra("BUILDING_NUMBER_ON_MAP", "");
			i.putExtra("CITY_ON_MAP", "");
			i.putExtra("STATE_ON_MAP", "");
			i.putExtra("POSTAL_CODE_ON_MAP", "");
			i.putExtra("AIRPORT_NAME_ON_MAP", "");
			i.putExtra("AIRPORT_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_NAME_ON_MAP", "");
			i.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", "");
			i.putExtra("MEET_POINT","");
			i.putExtra("COUNTRY_CODE", "");
			i.putExtra("COORDINATE", "");
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1003);
		} else {
			// Any other id is the one-based position of an existing stop
			final int stopPos = viewId - 1;
			// Stop row ids reach here through stopClickListener as id + 1, so row 0 arrives as 1
			// and reads stops[0].
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(stopPos).getAddressType());
			i.putExtra("STREET_ON_MAP", stops.get(stopPos).getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", stops.get(stopPos).getBuildingNumber());
			i.putExtra("CITY_ON_MAP", stops.get(stopPos).getCity());
			i.putExtra("STATE_ON_MAP", stops.get(stopPos).getState());
			i.putExtra("POSTAL_CODE_ON_MAP", stops.get(stopPos).getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", stops.get(stopPos).getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", stops.get(stopPos).getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", stops.get(stopPos).getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", stops.get(stopPos).getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", stops.get(stopPos).getFlightNumber());
			i.putExtra("NOTES", stops.get(stopPos).getNotes());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("MEET_POINT", stops.get(stopPos).getMeetPoint());
			i.putExtra("COUNTRY_CODE", stops.get(stopPos).getCountryCode());
			i.putExtra("COORDINATE", stops.get(stopPos).getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1003);

		}
	}

    /**
     * Inflates the layout, binds both layouts' views and listeners, starts both maps loading and
     * resets the static stop lists. Data arrives later through onActivityCreated and apiCallback.
     */
    @Override
    public View onCreateView(LayoutInflater inflr, ViewGroup container, Bundle bundle) {
        super.onCreate(bundle);
        Crashlytics.setString("Current Fragment", "RideDetailsFragment");
        // Payment configs used by apiCallback to name the ride's method.
        this.paymentMethods.addAll(AppState.getInstance(getActivity()).getPaymentMethodConfigs());
        this.rootView = inflr.inflate(R.layout.change_ride, (ViewGroup) null);
        AppUtils.attachHideKeyboardListener(this.rootView, getActivity());
        AppUtils.setupNavMenuVisibility(this.rootView, getActivity());
        AppUtils.selectedProfile = new Preferences();
        AppUtils.userProfile = new ProfileResponse();
        this.locationApi = com.google.android.gms.location.places.Places.getGeoDataClient(getActivity(), null);
        this.locationSettingsApi = com.google.android.gms.location.places.Places.getPlaceDetectionClient(getActivity(), null);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapEdit)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap cVar) {
                // Each map is configured and asked for the device position as soon as it is ready;
                // both maps share the permission flow.
                RideDetailsFragment.this.editMap = cVar;
                RideDetailsFragment.this.editMap.setMaxZoomPreference(100.0f);
                RideDetailsFragment.this.editMap.setMinZoomPreference(0.0f);
                RideDetailsFragment.this.editMap.getUiSettings().setRotateGesturesEnabled(false);
                RideDetailsFragment.this.checkLocationPermission();
                RideDetailsFragment.this.disableMyLocation();
                RideDetailsFragment.this.initCurrentLocation(RideDetailsFragment.this.editMap);
            }
        });
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap cVar) {
                RideDetailsFragment.this.secondaryMap = cVar;
                RideDetailsFragment.this.secondaryMap.setMaxZoomPreference(100.0f);
                RideDetailsFragment.this.secondaryMap.setMinZoomPreference(0.0f);
                RideDetailsFragment.this.secondaryMap.getUiSettings().setRotateGesturesEnabled(false);
                RideDetailsFragment.this.checkLocationPermission();
                RideDetailsFragment.this.disableMyLocation();
                RideDetailsFragment.this.initCurrentLocation(RideDetailsFragment.this.secondaryMap);
            }
        });
        // The edit layout's views are found inside stopsContainer and the view layout's inside
        // altStopListLayout.
        this.editScroll = (ScrollView) this.rootView.findViewById(R.id.svEditRideInfo);
        this.stopsContainer = (LinearLayout) this.editScroll.findViewById(R.id.llEditRideInfo);
        this.resStatusEditText = (TextView) this.stopsContainer.findViewById(R.id.tvResStatusEdit);
        this.bookRideTimeEditText = (TextView) this.stopsContainer.findViewById(R.id.tvBookRideTimeEdit);
        this.pickupDateEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llPickupDateEdit);
        this.pickupDateEditRow.setOnClickListener(pickupDateClickListener);
        this.vehicleTypeText = (TextView) this.stopsContainer.findViewById(R.id.tvVehicleTypeDataEdit);
        this.vehicleOptionsEditText = (TextView) this.stopsContainer.findViewById(R.id.tvShuttleShareDataEdit);
        this.extraLayout = (LinearLayout) this.stopsContainer.findViewById(R.id.llVehicleTypeEdit);
        this.paymentEditText = (TextView) this.stopsContainer.findViewById(R.id.tvPaymentMethodEdit);
        this.paymentEditTap = (LinearLayout) this.stopsContainer.findViewById(R.id.llPaymentMethodEdit);
        this.paymentEditTap.setOnClickListener(paymentClickListener);
        this.cardNumberText = (TextView) this.stopsContainer.findViewById(R.id.tvPickupLocationEdit);
        this.notesRowEdit = (LinearLayout) this.stopsContainer.findViewById(R.id.llPickupLocationEdit);
        this.notesRowEdit.setOnClickListener(locationClickListener);
        this.distanceView = (TextView) this.stopsContainer.findViewById(R.id.tvDropoffLocationEdit);
        this.dropoffLocationEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llDropoffLocationEdit);
        this.dropoffLocationEditRow.setOnClickListener(locationClickListener);
        this.dropoffLocationViewRow = (LinearLayout) this.rootView.findViewById(R.id.llDropoffLocationView);
        this.addStopRow = (LinearLayout) this.rootView.findViewById(R.id.llRatesEdit);
        // bottomSection and additionalInfoEditRow are looked up by the same id, so both fields name
        // the same view.
        this.bottomSection = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoEdit);
        this.pickupLayout = (LinearLayout) this.rootView.findViewById(R.id.llRateView);
        this.chargesInfoViewContainer = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoView);
        this.additionalInfoEditRow = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoEdit);
        this.passengerNameEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPassengerNameEdit);
        this.passengerNameViewRow = (LinearLayout) this.rootView.findViewById(R.id.llPassengerNameView);
        this.hourlySectionView = (LinearLayout) this.rootView.findViewById(R.id.llTripTypeEdit);
        // The edit trip-type row opens the hourly popup.
        this.hourlySectionView.setOnClickListener(stopsAddClick);
        this.flatSection = (LinearLayout) this.rootView.findViewById(R.id.llTripTypeView);
        this.otherFieldsEditRow = (LinearLayout) this.rootView.findViewById(R.id.llOtherFieldsEdit);
        this.otherFieldsEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showOtherFieldsPopup(v);
            }
        });
        this.dropoffLayout = (LinearLayout) this.rootView.findViewById(R.id.llOtherFieldsView);
        this.dropoffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showOtherFieldsPopup(v);
            }
        });
        this.pointToPointEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPointToPointEdit);
        // Choosing point-to-point from this row switches off hourly, resets the label and asks for
        // a new estimate; tapping it while already point-to-point does nothing.
        this.pointToPointEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RideDetailsFragment.this.isHourly) {
                    RideDetailsFragment.this.isHourly = false;
                    RideDetailsFragment.this.updateRouteSummary();
                    RideDetailsFragment.this.fixedRateRadioEdit.setChecked(true);
                    RideDetailsFragment.this.hourlyEditRadio.setChecked(false);
                    RideDetailsFragment.this.hourlyEditLabel.setText("Hourly");
                    RideDetailsFragment.this.submitRide(true, false);
                }
            }
        });
        this.fixedRateRadioEdit = (RadioButton) this.rootView.findViewById(R.id.rbPointToPointEdit);
        this.hourlyEditRow = (LinearLayout) this.rootView.findViewById(R.id.llHourlyEdit);
        this.hourlyEditRow.setOnClickListener(hourlyClickListener);
        this.hourlyEditLabel = (TextView) this.rootView.findViewById(R.id.tvHourlyEdit);
        this.hourlyEditRadio = (RadioButton) this.rootView.findViewById(R.id.rbHourlyEdit);
        this.pointToPointViewRow = (LinearLayout) this.rootView.findViewById(R.id.llPointToPointView);
        this.fixedRateRadioView = (RadioButton) this.rootView.findViewById(R.id.rbPointToPointView);
        this.hourlyViewRow = (LinearLayout) this.rootView.findViewById(R.id.llHourlyView);
        this.hourlyLabelView = (TextView) this.rootView.findViewById(R.id.tvHourlyView);
        this.hourlyRadioView = (RadioButton) this.rootView.findViewById(R.id.rbHourlyView);
        this.dropoffSection = (LinearLayout) this.rootView.findViewById(R.id.llPickupDateEdit);
        this.paymentMethodEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPaymentMethodEdit);
        this.addStopIcon = (ImageView) this.rootView.findViewById(R.id.ivAddStop);
        this.addStopIcon.setOnClickListener(addStopClick);
        this.estimateEditView = (TextView) this.stopsContainer.findViewById(R.id.tvRateEdit);
        this.additionalInfo2EditText = (TextView) this.stopsContainer.findViewById(R.id.tvAdditionalInformation2Edit);
        this.estimateLabelView = (TextView) this.stopsContainer.findViewById(R.id.tvRateTitleEdit);
        this.viewScroll = (ScrollView) this.rootView.findViewById(R.id.svViewRideInfo);
        this.altStopListLayout = (LinearLayout) this.viewScroll.findViewById(R.id.llViewRideInfo);
        this.hourlyRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llPickupLocationView);
        this.resStatusViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvResStatusView);
        this.bookerNameText = (TextView) this.stopsContainer.findViewById(R.id.tvPassengerNameEdit);
        this.passengerCountEditText = (TextView) this.stopsContainer.findViewById(R.id.tvNumberOfPassengersHintEdit);
        this.otherHintEditView = (TextView) this.stopsContainer.findViewById(R.id.tvOtherHintEdit);
        this.bookerNameViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvPassengerNameView);
        this.passengerCountViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvNumberOfPassengersHintView);
        this.otherHintView = (TextView) this.altStopListLayout.findViewById(R.id.tvOtherHintView);
        this.bookRideTimeViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvBookRideTimeView);
        this.vehicleTypeViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvVehicleTypesView);
        this.vehicleOptionsViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvShuttleShareDataView);
        this.paymentMethodView = (TextView) this.altStopListLayout.findViewById(R.id.tvPaymentMethodView);
        this.notesSection = (LinearLayout) this.altStopListLayout.findViewById(R.id.llVehicleNoView);
        this.notesView = (TextView) this.altStopListLayout.findViewById(R.id.tvVehicleNoView);
        this.dropOffTimeText = (TextView) this.altStopListLayout.findViewById(R.id.tvPickupLocationView);
        this.dropoffLocationViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvDropoffLocationView);
        this.estimateView = (TextView) this.altStopListLayout.findViewById(R.id.tvRateView);
        this.additionalInfo2ViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvAdditionalInformation2View);
        this.rateTitleViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvRateTitleView);
        this.pickupDateViewRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llPickupDateView);
        this.additionalInfoViewRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llChargesInfoView);
        this.actionBarLayout = (RelativeLayout) this.rootView.findViewById(R.id.rlControlButton);
        this.receiptButton = (Button) this.actionBarLayout.findViewById(R.id.btnReceipt);
        this.receiptButton.setOnClickListener(receiptClick);
        this.locateButton = (Button) this.actionBarLayout.findViewById(R.id.btnLocateMyDriver);
        this.locateButton.setOnClickListener(locateClickListener);
        this.cancelRideButton = (Button) this.actionBarLayout.findViewById(R.id.btnCancelRide);
        this.cancelRideButton.setOnClickListener(cancelClickListener);
        this.bookButton = (Button) this.actionBarLayout.findViewById(R.id.btnGetRate);
        this.bookButton.setOnClickListener(rateClickListener);
        // The static stop lists are replaced on each view creation, dropping rows that belonged to
        // an earlier instance.
        stops = new ArrayList<>();
        stopViews = new ArrayList<>();
        doneButton = (Button) this.actionBarLayout.findViewById(R.id.btn);
        doneButton.setOnClickListener(this.primaryClickListener);
        this.addressList = new ArrayList<>();
        this.authorizedWaitEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llAuthorizedWaitTime);
        this.etaPickupEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llEtaToPickupEdit);
        this.etaPickupEditText = (TextView) this.stopsContainer.findViewById(R.id.tvETAToPickup);
        this.etaPickupViewRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llEtaToPickupViewView);
        this.etaPickupViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvETAToPickupView);
        this.authorizedWaitTitleEdit = (TextView) this.stopsContainer.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        this.authorizedWaitMinutesEdit = (EditText) this.stopsContainer.findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        this.arrowIcon = (ImageView) this.stopsContainer.findViewById(R.id.ivXIcon);
        this.arrowIcon.setOnClickListener(clearPassengersClick);
        this.infoIcon = (ImageView) this.stopsContainer.findViewById(R.id.ivInfoIcon);
        this.infoIcon.setOnClickListener(infoClickListener);
        this.authorizedWaitSwitchEdit = (Switch) this.stopsContainer.findViewById(R.id.switchAuthorizedWaitTimeData);
        this.authorizedWaitDividerEdit = this.stopsContainer.findViewById(R.id.vAuthorizedWaitDivider);
        this.altRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llAuthorizedWaitTimeView);
        this.altLabel = (TextView) this.altStopListLayout.findViewById(R.id.tvAuthorizedWaitTimeTitleView);
        this.altCountText = (TextView) this.altStopListLayout.findViewById(R.id.tvAuthorizedWaitTimeDataIntegerView);
        this.altNoteIcon = (ImageView) this.altStopListLayout.findViewById(R.id.ivInfoIconView);
        this.altNoteIcon.setOnClickListener(infoClickListener);
        this.altToggle = (Switch) this.altStopListLayout.findViewById(R.id.switchAuthorizedWaitTimeDataView);
        this.altDivider = this.altStopListLayout.findViewById(R.id.vAuthorizedWaitDividerView);
        // Taken right after binding, before any stop rows are inserted.
        this.pickupIndex = this.stopsContainer.indexOfChild(this.notesRowEdit);
        this.extras = new ArrayList<>();
        this.flatRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llVehicleTypeView);
        this.availableVehicles = new ArrayList<>();
        this.passengerNameEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llPassengerNameEdit);
        this.passengerNameEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showPassengerPopup(v);
            }
        });
        this.hourlyTotalView = (TextView) this.rootView.findViewById(R.id.tvRateRideDescriptionEdit);
        this.durationRow = (RelativeLayout) this.rootView.findViewById(R.id.rlMinimumTimeEdit);
        this.durationText2 = (TextView) this.rootView.findViewById(R.id.tvMinimumTimeEdit);
        this.extraChargeText2 = (TextView) this.rootView.findViewById(R.id.tvRatePerHourPriceEdit);
        this.hourlyRateRow = (RelativeLayout) this.rootView.findViewById(R.id.rlRatePerHourEdit);
        this.finalActionsButton = (Button) this.rootView.findViewById(R.id.btnFinalActions);
        this.noteButton = (Button) this.rootView.findViewById(R.id.btnReviewRide);
        this.noteButton.setOnClickListener(reviewClickListener);
        return this.rootView;
    }

    /**
     * Builds a calendar from picker values: month one-based, hour in 12-hour form with amPm 1 for
     * PM. 7 PM gives 19, 12 PM stays 12 and 12 AM gives 0; clear() first leaves seconds and
     * milliseconds at zero.
     */
    public GregorianCalendar buildCalendar(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int amPm) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear - 1);
        calendar.set(Calendar.DATE, dayOfMonth);
        // remember to change 12 hour format to 24hr format
        if (amPm == 1) {
            if (hourOfDay != 12) {
                hourOfDay += 12;
            }
        } else {
            // Deal with 12am
            if (hourOfDay == 12) {
                hourOfDay = 0;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * A grant only counts for request 1001; anything else leaves hasLocationPermission false.
     * disableMyLocation then adjusts the map of the current mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        hasLocationPermission = false;
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
        }
        disableMyLocation();
    }

    /**
     * Adds the save item; apiCallback enables the menu only for editable rides.
     */
    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows filterLayout if some required field allows the current payment type or has no allowed
     * list; payment type 0 never shows it. Matching is by substring, so allowed values "12" match
     * types 1 and 2.
     */
    public void updateFilterVisibility(LinearLayout filterLayout) {
        filterLayout.setVisibility(View.GONE);
        if (addressList.size() > 0) {
            for (RequiredField req : addressList) {
                String allowedValues = req.getAllowedValues();
                if (paymentInfo.getPaymentMethodType() == 0) {
                    continue;
                }
                if (allowedValues == null || allowedValues.contains(String.valueOf(paymentInfo.getPaymentMethodType())))
                    filterLayout.setVisibility(View.VISIBLE);
            }
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the popup from a linked profile: the first field gets the first name and the second
     * the last name. The profile's required fields and sorted payment configs replace the current
     * ones. On first load the first config becomes the payment method, so the list must not be
     * empty.
     */
    protected void populateFields(ProfileResponse result, EditText nameEditText, EditText phoneEditText) {
        String fullName = null;

        fullName = result.getPreferences().getFirstName() + ";" + result.getPreferences().getLastName();


        passengerName = fullName;

        String name[] = passengerName.split(";");
        nameEditText.setText(name[0]);
        phoneEditText.setText(name[1]);

        addressList.clear();
        addressList.addAll(result.getRequiredFields());

        availableVehicles.clear();
        availableVehicles.addAll(result.getPaymentMethodConfigs());
        // Sorted ascending by sort order with Float.compare.
        Collections.sort(availableVehicles, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                PaymentMethodConfig paymentMethodConfig1 = (PaymentMethodConfig) object1;
                PaymentMethodConfig paymentMethodConfig2 = (PaymentMethodConfig) object2;
                return Float.compare(paymentMethodConfig1.getSortOrder(), paymentMethodConfig2.getSortOrder());
            }
        });
        AppUtils.userProfile.setPaymentMethodConfigs(availableVehicles);
        if (isFirstLoad) {
            paymentEditText.setText(availableVehicles.get(0).getName());

            paymentInfo = AppUtils.createEmptyPaymentMethod();
            paymentInfo.setPaymentMethodType(availableVehicles.get(0).getId());

            AppUtils.currentPaymentMethod = paymentInfo;
        }

    }

    /**
     * Writes label into the address view of stop index mode (zero-based).
     */
    public void setStopLabel(String label, int mode) {
        TextView stopLabel = new TextView(getActivity());
        stopViews.get(mode).setText(label);
    }

    /**
     * Shows the cancel result, including the confirmation number when there is one; OK closes the
     * screen with RESULT_OK.
     */
    public void showCancelConfirmation(String message, String cancelConfirmation2) {

        SpannableString styledText;
        String text = getString(R.string.dialog_ok);
        styledText = SpannableString.valueOf("" + text);
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialog = new AlertDialog.Builder(getActivity()).create();
        if (cancelConfirmation2 == null || cancelConfirmation2.isEmpty())
            dialog.setMessage("Your cancellation request has been submitted.");
        else
            dialog.setMessage("Ride successfully canceled.\n" + "Cancel Confirmation#: " + cancelConfirmation2);

        dialog.setButton(styledText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the screen with a successful result
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
        );


        dialog.show();

        // The button and message views exist only after show(), so the styling follows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));

        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
    }

    /**
     * Asks for a new estimate when pickup and dropoff have addresses. The confirmation flag also
     * clears the vehicle form fields and requests vehicle rates.
     */
    protected void submitRide(boolean showSubmissionConfirmation, boolean resubmit) {


        RateRequest request = buildEstimateRequest();

        if (pickupStop.getAddressType() != -1 && dropoffStop.getAddressType() != -1) {
            apiClient.getRate(getActivity(), estimateCallback, request);
        }
        if (showSubmissionConfirmation)
        {
            AppUtils.clearFormFields(vehicleTypes);
            apiClient.getVehicleRates(getActivity(), request);
        }

    }

    /**
     * Save validates the form and sends the change with submitCallback; the item counts as handled
     * even when validation fails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            {
                if (validateReservation()) {
                    ChangeRideRequest request = buildRideRequest();
                    apiClient.changeRide(getActivity(), submitCallback, request);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns [cost text, display text]. Final rides with a rate show the total as final cost;
     * open rides show the base fare (type 0) or the total (types 1 and 3); without a rate a
     * not-available string is used. Also relabels the rate titles of both layouts.
     */
    public String[] formatFare(RideDetails rideDetails) {
        String costEstimate = "";
        int requestMode = sessionManager.getRateType();
        String currentTaxi[] = new String[2];
        currentTaxi[1] = "";
        currentTaxi[1] = rideDetails.getDisplayText();
        // The mask is "<symbol> <pattern>0.00": "$" with pattern "#,##" gives "$ #,##0.00", which
        // formats 1234.5 as "$ 1,234.50".
        String mask = rideDetails.getCurrencySymbol() + " " + rideDetails.getNumberPattern() + "0.00";

        DecimalFormat format = new DecimalFormat(mask);

        if (rideDetails.isRateAvailable() && rideDetails.isFinal()) {
            estimateLabelView.setText(getString(R.string.final_cost));
            rateTitleViewText.setText(getString(R.string.final_cost));
            costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

        }
        if (rideDetails.isRateAvailable() && !rideDetails.isFinal()) {
            switch (requestMode) {
                case 0: // Local Cost Estimate
                    costEstimate = String.valueOf((format.format(rideDetails.getBaseFare())));

                    break;
                case 1: // Total
                    estimateLabelView.setText(getString(R.string.estimated_total));
                    rateTitleViewText.setText(getString(R.string.estimated_total));
                    costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

                    break;
                case 3:
                    estimateLabelView.setText(getString(R.string.estimated_total));
                    rateTitleViewText.setText(getString(R.string.estimated_total));
                    costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

                    break;
                default:
                    break;
            }
        }
        if (!rideDetails.isRateAvailable() && rideDetails.isFinal()) {
            costEstimate = (getString(R.string.final_cost_not_available));
        }
        if (!rideDetails.isRateAvailable() && !rideDetails.isFinal()) {
            costEstimate = (getString(R.string.estimated_rate_not_available));
        }


        currentTaxi[0] = costEstimate;
        return currentTaxi;
    }

    /**
     * Builds the full change request from the current form: passenger, vehicle, pickup time,
     * locations, payment, stops, extras, notes, authorized wait, passenger mode and hourly
     * duration.
     */
    public ChangeRideRequest buildRideRequest() {
        ChangeRideRequest request;
        request = new ChangeRideRequest();

        request.setApiKey("YOUR_API_KEY");
        request.setRideId(sessionToken);
        request.setReference(resNo);

        Trip trip = new Trip();

        // The first part of passengerName becomes the passenger name and the second part the
        // passenger phone field.
        String passengerNameArray[] = passengerName.split(";");
        trip.setPassengerName(passengerNameArray[0]);
        trip.setPassengerPhone(passengerName.split(";")[1]);

        if (this.useVehicleSelector == true)
            trip.setVehicleTypeId("1");
        else
            trip.setVehicleTypeId(vehicleTypeName);

        // Unlike buildEstimateRequest, this sends the chosen pickup time.
        trip.setPickupDate(this.pickupTime.getTime());
        trip.setPickupLocation(pickupStop);
        trip.setDropoffLocation(dropoffStop);
        trip.setPaymentTypeId(paymentInfo.getPaymentMethodType());
        trip.setExpiryMonth(paymentInfo.getCreditCardExpMonth());
        trip.setExpiryYear(paymentInfo.getCreditCardExpYear());
        trip.setCardHolder(paymentInfo.getCreditCardHolderName());
        trip.setCardNumber(paymentInfo.getCreditCardNumber());
        trip.setCreditCardType(String.valueOf(paymentInfo.getCreditCardType()));
        trip.setPaymentStatus("0");
        trip.setSecurityCode(paymentInfo.getSecurityCode());
        trip.setStops(stops);
        trip.setExtras(extras);
        trip.setPassengerCount(passengerCount);
        trip.setNotes(notes);

        trip.setBillingZip(paymentInfo.getCreditCardPostalCode());

        trip.setAdults(vehicleCategory);
        trip.setChildren(vehicleSubCategory);
        trip.setBags(vehicleOption);

        trip.setUseVehicleSelector(useVehicleSelector);


        // Extra time from the last route parse, used only when it has exactly three entries.
        if (extraValues != null && extraValues.size() == 3) {
            trip.setExtraHours(((Integer) extraValues.get(1)).intValue());
            trip.setExtraMinutes(((Integer) extraValues.get(2)).intValue());
        }


        // Authorized wait comes from whichever controls are shown in the current mode; hidden
        // controls send nothing. The minutes text must be numeric for Integer.valueOf.
        if (isAlternate == false) {
            if (authorizedWaitMinutesEdit.isShown())
                if (!authorizedWaitMinutesEdit.getText().toString().equals(""))
                    trip.setAuthorizedWaitMinutes(Integer.valueOf(authorizedWaitMinutesEdit.getText().toString()));

            if (authorizedWaitSwitchEdit.isShown())
                trip.setAuthorizedWait(authorizedWaitSwitchEdit.isChecked());
        } else {
            if (altCountText.isShown())
                if (!altCountText.getText().toString().equals(""))
                    trip.setAuthorizedWaitMinutes(Integer.valueOf(altCountText.getText().toString()));

            if (altToggle.isShown())
                trip.setAuthorizedWait(altToggle.isChecked());
        }


        // AppUtils.selectedProfile, when non-null, overrides the fragment's passenger mode.
        trip.setPassengerMode(this.passengerMode);
        if (AppUtils.selectedProfile != null)
            trip.setPassengerMode(AppUtils.selectedProfile.getPassengerMode());

        try {
            // Hourly rides send flag 1, ride type 1 and the minutes of durationText: "2:15" is 2 *
            // 60 + 15 = 135.
            if (isHourly) {
                trip.setHourlyFlag(1);
                trip.setRideType(1);
                int hoursInt = 0;
                if (!durationText.isEmpty()) {
                    hoursInt = Integer.parseInt(durationText.split(":")[0]) * 60;
                    hoursInt = hoursInt + Integer.parseInt(durationText.split(":")[1]);
                }
                trip.setDurationMinutes(hoursInt);
            } else {
                trip.setDurationMinutes(0);
                trip.setHourlyFlag(0);
                trip.setRideType(0);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        request.setTrip(trip);
        return request;
    }

    /**
     * Asks for confirmation. Yes sends a cancel request for resNo with cancelCallback, and No just
     * closes the dialog.
     */
    public void showCancelDialog() {
        SpannableString styledText, styledText2;
        String yesString = getString(R.string.yes_cancel_ride);
        String noString = getString(R.string.no_cancel_ride);

        styledText = SpannableString.valueOf("" + yesString);
        styledText2 = SpannableString.valueOf("" + noString);
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, yesString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, noString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        dialog = new AlertDialog.Builder(getActivity()).create();


        dialog.setMessage(getActivity().getString(R.string.ask_cancel_the_ride));

        // setButton sets the positive button and setButton2 the negative one, which the styling
        // below reaches by those constants.
        dialog.setButton(styledText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send the cancel request for this ride

                CancelRideRequest request;
                request = new CancelRideRequest();

                request.setApiKey("YOUR_API_KEY");
                request.setRideId(sessionToken);
                request.setReference(resNo);
                apiClient.cancelRide(getActivity(), cancelCallback, request);
            }
        }
        );
        dialog.setButton2(styledText2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
        );

        dialog.show();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.weight = 1;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(params);

        LinearLayout.LayoutParams negButtonLL = (LinearLayout.LayoutParams) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams();
        negButtonLL.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        negButtonLL.weight = 1;

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(negButtonLL);
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
    }

    /**
     * Builds a rate request from the current time as pickup date, the locations, the vehicle and
     * the hourly duration; as a side effect it refreshes the summary line.
     */
    public RateRequest buildEstimateRequest() {
        RateRequest request;
        request = new RateRequest();

        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);

        Trip trip = new Trip();
        trip.setVehicleTypeId(vehicleTypeName);
        // The current time, not pickupTime, is sent here.
        trip.setPickupDate(new Date());
        trip.setPickupLocation(pickupStop);
        trip.setDropoffLocation(dropoffStop);
        trip.setStops(stops);

        trip.setAdults(vehicleCategory);
        trip.setChildren(vehicleSubCategory);
        trip.setBags(vehicleOption);

        trip.setUseVehicleSelector(useVehicleSelector);

        // Same minutes rule as buildRideRequest: "1:30" gives 90.
        if (this.isHourly) {

            trip.setRideType(1);
            int hoursInt = 0;
            if (!durationText.isEmpty()) {

                hoursInt = Integer.parseInt(durationText.split(":")[0]) * 60;
                hoursInt = hoursInt + Integer.parseInt(durationText.split(":")[1]);
            }

            trip.setDurationMinutes(hoursInt);
        } else {
            trip.setDurationMinutes(0);
            trip.setRideType(0);
        }

        if (extraValues != null && extraValues.size() == 3) {
            trip.setExtraHours(((Integer) extraValues.get(1)).intValue());
            trip.setExtraMinutes(((Integer) extraValues.get(2)).intValue());
        }

        updateRouteSummary();
        request.setTrip(trip);


        return request;
    }

    /**
     * Builds one edit-mode row per stop after the pickup row, with ids equal to the stop index,
     * and appends each address view to stopViews. PREFS_MODE ends as the number of the last stop,
     * or 1 when there are no stops.
     */
    public void populateStops() {
        int i;
        int lastIndex = 0;
        for(i=0;i<stops.size();i++) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 1, 0, 0);

            LinearLayout stopsLinearLayout = new LinearLayout(getActivity());
            stopsLinearLayout.setLayoutParams(params);
            stopsLinearLayout.setBackgroundResource(R.drawable.white_button_press);
            stopsLinearLayout.setMinimumHeight(48);
            stopsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            stopsLinearLayout.setBaselineAligned(true);
            stopsLinearLayout.setId(i);
            stopsLinearLayout.setPadding(5, 6, 0, 6);
            stopsLinearLayout.setOnClickListener(stopClickListener);


            LinearLayout.LayoutParams paramsData = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            paramsData.weight = 1.0f;

            LinearLayout stopsLinearLayout2 = new LinearLayout(getActivity());
            stopsLinearLayout2.setLayoutParams(paramsData);
            stopsLinearLayout2.setOrientation(LinearLayout.VERTICAL);
            ;


            LinearLayout.LayoutParams paramsHeader = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsHeader.setMargins(5, 4, 16, 0); // l t r btm
            ;
            TextView headerTextView = new TextView(getActivity());
            headerTextView.setLayoutParams(paramsHeader);
            headerTextView.setGravity(Gravity.CENTER_VERTICAL);
            int m = (i) + 1;
            headerTextView.setText("Stop #" + m);
            headerTextView.setTextAppearance(getActivity(), R.style.StopStyle);
            headerTextView.setTextColor(Color.parseColor("#333333"));


            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            stopsLinearLayout2.addView(headerTextView);
            TextView valuesTextView = new TextView(getActivity());
            valuesTextView.setLayoutParams(paramsHeader);
            valuesTextView.setGravity(Gravity.CENTER_VERTICAL);
            valuesTextView.setTextColor(getResources().getColor(R.color.purple));

            valuesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            valuesTextView.setId(i);
            stopsLinearLayout2.addView(valuesTextView);

            LinearLayout.LayoutParams paramsImgWt = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsImgWt.gravity = Gravity.CENTER_VERTICAL;
            paramsImgWt.weight = 0;

            final int padding;
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            switch (screenSize) {

                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    padding = 45;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    padding = 23;
                    break;
                default:
                    padding = 68;
            }

            ImageView statusImageView = new ImageView(getActivity());
            statusImageView.setLayoutParams(paramsImgWt);
            statusImageView.setPadding(0, 7, padding, 7);
            statusImageView.setImageResource(R.drawable.arrow);
            statusImageView.setBaselineAlignBottom(true);


            stopsLinearLayout.addView(stopsLinearLayout2);
            stopsLinearLayout.addView(statusImageView);

            stopViews.add(valuesTextView);
            // Stop i goes to child pickupIndex + 1 + i.
            stopsContainer.addView(stopsLinearLayout, (1 + pickupIndex) + i);
            lastIndex = i;
        }
        AppConstants.PREFS_MODE = lastIndex + 1;

    }

    /**
     * Restores the user's own data when row 0 is picked: default vehicle, required fields, vehicle
     * name and sorted payment configs from AppState, and the payment name.
     */
    protected void refreshFromData() {
        vehicleTypeName = sessionManager.getDefaultVehicleId();
        addressList.clear();
        addressList.addAll(sessionManager.getRequiredFields());

        vehicleTypes = new ArrayList<>();
        vehicleTypes = sessionManager.getVehicleTypes();
        String vehicleTypeNameNew = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
        vehicleTypeText.setText(vehicleTypeNameNew.equals("") ? getString(R.string.vehicle_types) : vehicleTypeNameNew);

        availableVehicles.clear();
        availableVehicles.addAll(sessionManager.getPaymentMethodConfigs());

        Collections.sort(availableVehicles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Float.compare(((PaymentMethodConfig) o1).getSortOrder(), ((PaymentMethodConfig) o2).getSortOrder());
            }
        });

        try {
            paymentEditText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentInfo.getPaymentMethodType()));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Writes the payment text, with card types followed by the masked number. In edit mode a card
     * goes to paymentEditText using the stored card type, and any other method goes to
     * paymentMethodView.
     */
    protected void updateDurationText(int paymentType) {
        if (isAlternate) {
            if (paymentType == PaymentLookup.getCreditCardId(getActivity())) {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType) + maskAccount(paymentInfo.getCreditCardNumber()));
            } else {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType));
            }
        } else {
            if (paymentType == PaymentLookup.getCreditCardId(getActivity())) {
                paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCreditCardType()) + maskAccount(paymentInfo.getCreditCardNumber()));
            } else {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType));
            }
        }

    }

    /**
     * Totals durationText into minutes and caps durationMinutes at 1440: "1:30" gives 90, and
     * "25:00" would give 1440.
     */
    protected void updateHourlyDuration() {
        int hours = durationText.isEmpty() ? 0 : Integer.parseInt(durationText.split(":")[0]);
        int mins = durationText.isEmpty() ? 0 : Integer.parseInt(durationText.split(":")[1]);

        String hourlyText = "";
        String minText = "";
        int ttlMinutes = (hours * 60) + mins;

        if (durationMinutes != ttlMinutes) {
            //track total minutes, capped at 24 hours
            durationMinutes = ttlMinutes <= 1440 ? ttlMinutes : 1440;

            //reset duration
            hourlyText = String.valueOf(durationMinutes / 60);
            minText = String.valueOf(durationMinutes % 60);
        }
    }

    /**
     * Popup for the passenger name, linked-profile choice and passenger count, placed just below
     * the tapped row. Done requires both names, then stores passengerName and the count.
     */
    public void showPassengerPopup(View view) {
        int priority = 0;
        final int[] navBarColor = new int[1];
        navBarColor[priority] = priority;

        // Inflate the popup layout
        View popupView = getLayoutInflater().inflate(R.layout.passenger_name_popup, null);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btnDismiss = (Button) popupView.findViewById(R.id.btnPopupDone);
        final EditText etFirstName = (EditText) popupView.findViewById(R.id.etPassengerFirstName);
        final EditText etLastName = (EditText) popupView.findViewById(R.id.etPassengerLastName);
        final MySpinner spinnerSavedProfile = (MySpinner) popupView.findViewById(R.id.spinnerBookerProfile);
        final LinearLayout bookerProfileLayout = (LinearLayout) popupView.findViewById(R.id.llBookerProfile);
        final LinearLayout numOfPassLayout = (LinearLayout) popupView.findViewById(R.id.llNumberOfPassengers);
        final TextView passengerText = (TextView) popupView.findViewById(R.id.tvNumberOfPassengers);
        final EditText etNumOfPassengers = (EditText) popupView.findViewById(R.id.etNumberOfPassengers);
        final TextView tvNOPHint = (TextView) popupView.findViewById(R.id.tvNOPHint);

        etNumOfPassengers.setText(String.valueOf(passengerCount));
        // Colours the hint while typing: light grey for a count from minPassengers to the vehicle
        // maximum, orange when empty or outside that range. Text that fails to parse falls back to
        // light grey.
        etNumOfPassengers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    if (charSequence.length() > 0) {
                        int passengerCount = Integer.parseInt(charSequence.toString());
                        if (passengerCount >= minPassengers && passengerCount <= booking.maximumPassengers) {
                            tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                        } else {
                            tvNOPHint.setTextColor(getResources().getColor(R.color.orange));
                        }
                    } else {
                        tvNOPHint.setTextColor(getResources().getColor(R.color.orange));
                    }
                } catch (Exception ex) {
                    tvNOPHint.setTextColor(getResources().getColor(R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showHoursField(numOfPassLayout, passengerText, etNumOfPassengers);

        // The range text always starts at 1 and ends at the vehicle's maximum.
        tvNOPHint.setText("Number of Passengers for " + booking.getName() + " must be from " + 1 + " to " + booking.maximumPassengers);

        spinnerSavedProfile.setSelected(false);
        // bookerAdapter is null unless bookingStep was 1, and the profile row is shown only in
        // that case.
        spinnerSavedProfile.setAdapter(bookerAdapter);
        spinnerSavedProfile.setSelection(bookerIndex, false);
        spinnerSavedProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyProfileMode(i, etFirstName, etLastName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            // Only on first load. The spinner position is two past the matching index in
            // linkedProfiles, and since the loop never breaks, the last match wins.
            if (isFirstLoad) {
                for (int i = 0; i < AppUtils.linkedProfiles.size(); i++) {
                    if (AppUtils.linkedProfiles.get(i).getProfileId().equals(profile.getPassengerId())) {
                        spinnerSavedProfile.setSelection(i + 2);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        if (AppUtils.bookingStep == 1) {
            bookerProfileLayout.setVisibility(View.VISIBLE);
        }

        // Prefills the names from passengerName, guarding against a value without ';'.
        String[] name = passengerName.split(";");
        if (name.length > priority) {
            etFirstName.setText(name[priority]);
        }
        if (name.length > 1) {
            etLastName.setText(name[1]);
        }

        // Setting a click listener for the Done-button
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (etFirstName.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
                } else if (etLastName.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
                } else {
                    //reset roster name and save
                    bookerNameText.setText(etFirstName.getText().toString() + " " + etLastName.getText().toString());
                    passengerName = etFirstName.getText().toString() + ";" + etLastName.getText().toString();

                    //save number of passengers
                    if (!etNumOfPassengers.getText().toString().isEmpty()) {
                        // An empty count field keeps the previous count.
                        passengerCount = Integer.parseInt(etNumOfPassengers.getText().toString());
                    }

                    //re-set Number-of-passenger text
                    String passengerText = getString(R.string.number_of_passengers);
                    if (isAlternate) {
                        passengerCountViewText.setText(passengerText + " (" + passengerCount + ")");
                    } else {
                        passengerCountEditText.setText(passengerText + " (" + passengerCount + ")");
                    }

                    popup.dismiss();
                }
            }

        });

        // Make the popup focusable so its fields can take input
        popup.setFocusable(true);

        //location
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        //display
        popup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + view.getHeight());
    }

    /**
     * Popup for choosing point-to-point or hourly, with hour and minute pickers. Choosing either
     * option updates isHourly, both radios and the summary at once; Done stores the duration and
     * requests a new estimate.
     */
    public void showHourlyPopup(View view) {

        // Inflate the popup layout
        View popupView = getLayoutInflater().inflate(R.layout.hourly_time_popup, null);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btnDismiss = (Button) popupView.findViewById(R.id.btnPopupDone);
        final LinearLayout llPointToPoint = (LinearLayout) popupView.findViewById(R.id.llPointToPoint);
        LinearLayout llHourly = (LinearLayout) popupView.findViewById(R.id.llHourly);
        final LinearLayout llHourlyPickers = (LinearLayout) popupView.findViewById(R.id.llHourlyPickers);
        final NumberPicker hourPicker = (NumberPicker) popupView.findViewById(R.id.npHours);
        final NumberPicker minPicker = (NumberPicker) popupView.findViewById(R.id.npMins);
        final ImageView ivPtP = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
        final ImageView ivHourly = (ImageView) popupView.findViewById(R.id.ivHourly);

        // Point-to-point acts only when switching from hourly.
        llPointToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHourly) {
                    isHourly = false;
                    updateRouteSummary();
                    fixedRateRadioEdit.setChecked(true);
                    hourlyEditRadio.setChecked(false);
                    ivHourly.setImageResource(R.drawable.white_radio_not_active);
                    ivPtP.setImageResource(R.drawable.white_radio_active);
                    llHourlyPickers.setVisibility(View.INVISIBLE);
                }
            }
        });

        llHourly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isHourly = true;
                updateRouteSummary();
                fixedRateRadioEdit.setChecked(false);
                hourlyEditRadio.setChecked(true);
                ivHourly.setImageResource(R.drawable.white_radio_active);
                ivPtP.setImageResource(R.drawable.white_radio_not_active);
                llHourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        setupTimePickers(hourPicker, minPicker);

        // Clicking the current option syncs the icons and picker visibility with isHourly.
        if (isHourly) {
            llHourly.performClick();
        } else {
            llPointToPoint.performClick();
        }

        // Setting a click listener for the Done-button
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isHourly) {
                    //set duration
                    String hours = String.valueOf(hourPicker.getValue());
                    String mins = minPicker.getDisplayedValues()[minPicker.getValue()];
                    // Minutes "0" are stored as "00": hour 2 with "15" gives "2:15" and "Hourly
                    // (2h 15m)", and hour 0 with "0" gives "0:00" and "Hourly (0m)".
                    durationText = hours + ":" + (mins.equals("0") ? "00" : mins);

                    String hourText = hourPicker.getValue() > 0 ? hourPicker.getValue() + "h" : "";
                    String minText = mins.equals("0") ? "" : " " + mins + "m";

                    //update fare text
                    if (hourText.isEmpty()) {
                        minText = minText.trim();
                    }

                    if (!(hourText + minText).isEmpty()) {
                        hourlyEditLabel.setText("Hourly (" + hourText + minText + ")");
                    } else {
                        hourlyEditLabel.setText("Hourly (0m)");
                    }
                }

                popup.dismiss();
                // Runs for point-to-point too, so closing the popup always asks for an estimate.
                submitRide(true, false);
            }
        });

        // Make the popup focusable so its pickers can take input
        popup.setFocusable(true);

        //location
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        //display
        popup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + view.getHeight());
    }

    /**
     * Writes the pickup text to the current layout. In edit mode, once autoRefresh is on and a
     * dropoff text other than the blank placeholder is shown, it requests a new estimate.
     */
    protected void setTimeText(String setDatetime) {
        if (isAlternate) {
            dropOffTimeText.setText(setDatetime);
        } else {
            cardNumberText.setText(setDatetime);

            //resubmit when a distance is already shown
            if (!distanceView.getText().toString().replace(getString(R.string.blank), "").isEmpty() && autoRefresh) {
                submitRide(true, false);
            }
        }
    }

    /**
     * Writes the pickup time text to the current layout.
     */
    protected void setStartLocationText(String startDatetime) {
        if (isAlternate) {
            bookRideTimeViewText.setText(startDatetime);
        } else {
            bookRideTimeEditText.setText(startDatetime);
        }
    }

    /**
     * Builds the read-only stop rows right after the view-mode pickup row, with ids equal to the
     * stop index, and appends each address view to stopViews. These rows have no click listener.
     */
    public void addStopViews() {
        int idx = altStopListLayout.indexOfChild(hourlyRow);
        int lastIndex = 0;
        for (int i = 0; i < stops.size(); i++) {

            LinearLayout.LayoutParams stopRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            stopRowParams.setMargins(0, 1, 0, 0);
            LinearLayout stopRow = new LinearLayout(getActivity());
            stopRow.setLayoutParams(stopRowParams);
            stopRow.setBackgroundResource(R.drawable.white_background);
            stopRow.setMinimumHeight(48);
            stopRow.setOrientation(LinearLayout.HORIZONTAL);
            stopRow.setBaselineAligned(true);
            stopRow.setId(i);
            stopRow.setPadding(0, 6, 0, 6);

            LinearLayout.LayoutParams stopTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stopTextParams.weight = 1f;

            LinearLayout stopLayout = new LinearLayout(getActivity());
            stopLayout.setLayoutParams(stopTextParams);
            stopLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(5, 4, 16, 0);

            TextView stopLabelText = new TextView(getActivity());
            stopLabelText.setLayoutParams(labelParams);
            stopLabelText.setGravity(Gravity.CENTER_VERTICAL);
            stopLabelText.setText("Stop #" + (i + 1));
            stopLabelText.setTextAppearance(getActivity(), R.style.StopStyle);
            stopLabelText.setTextColor(Color.parseColor("#333333"));
            stopLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

            stopLayout.addView(stopLabelText);

            TextView stopPlace = new TextView(getActivity());
            stopPlace.setLayoutParams(labelParams);
            stopPlace.setGravity(Gravity.CENTER_VERTICAL);
            stopPlace.setTextColor(getResources().getColor(R.color.purple));
            stopPlace.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            stopPlace.setId(i);

            stopLayout.addView(stopPlace);
            stopRow.addView(stopLayout);
            stopViews.add(stopPlace);

            // stop rows go right after the hourly row
            altStopListLayout.addView(stopRow, idx + i + 1);
            lastIndex = i;
        }
        // number of stop rows, never less than one
        AppConstants.PREFS_MODE = lastIndex + 1;
    }

	/**
	 * Runs after onCreateView. Registers this fragment's listeners with RideDetailsActivity, loads
	 * session data, sets defaults for time, vehicle, payment and locations, reads RES_NO and
	 * USER_EMAIL from the intent and requests the ride. The host must be a RideDetailsActivity
	 * started with those extras.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.change_ride);
		((RideDetailsActivity) getActivity()).setAddressListener(mapCallback);
		((RideDetailsActivity) getActivity()).setPassengerListener(dialogListener);
		((RideDetailsActivity) getActivity()).setPaymentListener(sessionCallback);
		((RideDetailsActivity) getActivity()).setFieldsListener(fieldListener);
		apiClient = ApiManager.getInstance();
		sessionManager = AppState.getInstance(getActivity());
		SharedPreferences sessionDetails = getActivity().getSharedPreferences("PREFS_FILE" 
				+ getString(R.string.app_name), Context.MODE_PRIVATE);
		sessionToken = sessionDetails.getString("SESSION_TOKEN", "");
		pickupTime = new GregorianCalendar();
		setStartLocationText(new SimpleDateFormat("MMM dd, yyyy hh:mm a")
				.format(pickupTime.getTime()));
		vehicleTypes = sessionManager.getVehicleTypes();
		// With no default id, the first vehicle type's name is used; with no types at all, the
		// name stays as it was.
		vehicleTypeName = sessionManager.getDefaultVehicleId();
		
		try{			
			if(vehicleTypeName == null || vehicleTypeName.isEmpty())
			{
				vehicleTypeName = vehicleTypes.get(0).getName();
			}
		}catch(Exception e){
			// no vehicle types available, keep the stored name
		}
		
		// An unknown id still gets an empty VehicleType, so later maximumPassengers reads have an
		// object.
		booking =  AppUtils.findVehicleType(vehicleTypes, vehicleTypeName);
		if(booking == null)
		{
			booking = new VehicleType();
		}
		if(booking.maximumPassengers != 0)
		{
			maxPassengers = booking.maximumPassengers;	
		}
		String v = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
		if(v == "")
		{
			v = vehicleTypeName;
		}
		vehicleTypeText.setText( v == null || v.equals("")?
			getString(R.string.vehicle_types) :  v);
		extraLayout.setOnClickListener(vehicleTypeClickListener);
		vehicleAdapter = new PaymentAdapter(getActivity(),android.R.layout.simple_spinner_item);
		vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The default payment is an empty card; apiCallback replaces it with the ride's method.
		paymentInfo = new PaymentMethod();
		paymentInfo.setPaymentMethodType(PaymentLookup.getCreditCardId(getActivity()));
		paymentInfo.setPaymentMethodId(0);
		paymentInfo.setDefault(false);
		paymentInfo.setCreditCardType(CardTypeCode.getCardTypeCode("AmericanExpress"));
		paymentInfo.setCreditCardNumber("");
		paymentInfo.setExpiry("");
		paymentInfo.setCreditCardType(0);
		paymentInfo.setPaymentMethodId(0);
		paymentInfo.setCreditCardHolderName("");
		pickupStop = AppUtils.createEmptyLocation();
		dropoffStop = AppUtils.createEmptyLocation();
		resNo = getActivity().getIntent().getExtras().getString("RES_NO");
		userEmail = getActivity().getIntent().getExtras().getString("USER_EMAIL");
		// The ride request travels in an Address2: street holds the API key, city the session
		// token and postal code the reservation number.
		Address2 address = new Address2();
		address.setStreet("YOUR_API_KEY");
		address.setCity(sessionToken);
		address.setPostalCode(resNo);
		availableVehicles = sessionManager.getPaymentMethodConfigs();
		providerSettings = sessionManager.getProviderSettings();
		apiClient.getRideDetails(getActivity(), apiCallback, address);
		// Account type 2 hides the estimate button and the rate rows.
		if (sessionManager.getAccountType() == 2) {
			bookButton.setVisibility(View.GONE);
			pickupLayout.setVisibility(View.GONE);
			chargesInfoViewContainer.setVisibility(View.GONE);
			addStopRow.setVisibility(View.GONE);
			bottomSection.setVisibility(View.GONE);
		}
		// Builds the hint: field name "Fields", captions A and B and notes mode 1 give "Fields (A,
		// B, ), Notes". With no required fields, only "Notes" can appear.
		addressList.addAll(sessionManager.getRequiredFields());
		if(addressList != null && !addressList.isEmpty())
		{
			label = (providerSettings.getProviderFieldName()!=null && providerSettings.getProviderFieldName()!="")?
					providerSettings.getProviderFieldName()+" (":getString(R.string.provider_field)+" (";
		}
		for(RequiredField reqField : addressList)
		{
			label +=  reqField.getCaption() + ", ";
		}
		if(!label.isEmpty())
		{
		   label += "), ";	
		}
		if(sessionManager.getProviderSettings().getNotesMode() == 1)
		{
		  label += "Notes";	
		}
		// isAlternate is still true here, so the hint goes to the view layout; apiCallback repeats
		// it for editable rides.
		if(isAlternate)
		{
		  otherHintView.setText(label);	
		}else
		{
		  otherHintEditView.setText(label);		
		}
		
	}

	/**
	 * Focusable popup with the provider-field row and the general notes box, centred on the root
	 * view. Done saves the notes text, and the provider row opens the field screen.
	 */
	public void showOtherFieldsPopup(View v) {
		 // Inflate the custom layout/view
		 View customView = getLayoutInflater().inflate(R.layout.other_fields_popup,null);
		 
		 final PopupWindow mPopupWindow = new PopupWindow(
		                customView, 
		                ViewGroup.LayoutParams.WRAP_CONTENT,  
		                ViewGroup.LayoutParams.WRAP_CONTENT,
		                true
		        );
		 Button btnDismiss = (Button)customView.findViewById(R.id.btnPopupDone);
		 LinearLayout providerFieldContainer = (LinearLayout)customView.findViewById(R.id.llProviderField);
		 providerFieldContainer.setOnClickListener(providerFieldClickListener);
		 LinearLayout generalNotesLayout = (LinearLayout)customView.findViewById(R.id.llGeneralNotesField);
		 TextView providerField = (TextView)customView.findViewById(R.id.tvProviderFieldTitle);
		 final EditText generalNotesField = (EditText)customView.findViewById(R.id.etGeneralNotes);
		 generalNotesField.setText(notes);
		  try{
			   if(sessionManager.getProviderSettings().getNotesMode() == 1 ){
			     generalNotesLayout.setVisibility(View.VISIBLE);
			     }
			   }
			    catch(Exception e){
			    	AppUtils.logException(e);
			    }
		  if(providerSettings.getProviderFieldName()!=null && providerSettings.getProviderFieldName()!=""){
		    providerField.setText(providerSettings.getProviderFieldName());
		    }
		  // The provider-field row shows only if a required field allows the current payment type.
		  updateFilterVisibility(providerFieldContainer);
		 btnDismiss.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	notes = generalNotesField.getText().toString();
		                mPopupWindow.dismiss();
		           }});
		 mPopupWindow.setFocusable(true);
		 int[] location = new int[2];
	     v.getLocationOnScreen(location);
	     // The offset is a sixth of the window's height attribute.
	     int verticalOffset = getActivity().getWindow().getAttributes().height/6;
		 mPopupWindow.showAtLocation(rootView, Gravity.CENTER,0,verticalOffset);
		 
		}

	/**
	 * Writes the dropoff text. In edit mode it requests a new estimate when a pickup text other
	 * than the blank placeholder is shown and autoRefresh is on, then turns autoRefresh on. The
	 * first call during loading therefore only turns it on.
	 */
	protected void setNotesText(String string) {
		if (isAlternate) {
			dropoffLocationViewText.setText(string);
		} else {
			distanceView.setText(string);
		        if(!cardNumberText.getText().toString().replace(getString(R.string.blank),"").isEmpty() && autoRefresh){
		        	submitRide(true, true);
		        	}
		        autoRefresh = true;

		}

	}

	@Override
	public String toString() {
		return "RideDetailsFragment";
	}

	/**
	 * Spinner adapter over the coloured passenger labels.
	 */
	public class PassengerAdapter extends ArrayAdapter {
		private Context context;
		private ArrayList<SpannableString> items;

		public PassengerAdapter(Context context, int layout,
				ArrayList<SpannableString> objects) {
			super(context, layout, objects);
			this.context = context;
			items = objects;
		}

		public SpannableString getSpannable(int index) {
			return items.get(index);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows show the spannable text, so its colours appear.
			TextView view = (TextView) super.getDropDownView(position,
					convertView, parent);
			view.setText(items.get(position));
			return view;
		}

		@Override
		public Object getItem(int position) {
			return getSpannable(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The closed spinner shows black text, and row 0 shows the ride's passenger until
		 * applyProfileMode sets isDefaultPayment.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super
					.getView(position, convertView, parent);
			view.setTextColor(Color.BLACK);
			if (!isDefaultPayment && position == 0) {
				view.setText(profile.getFirstName() + " " + profile.getLastName());
			} else {
				view.setText(items.get(position));
				if (isDefaultPayment) {
					notifyDataSetChanged();
				}
			}
			return view;
		}
	}

	/**
	 * Keeps the last four characters: "4111111111111111" becomes " ***1111". Input that is shorter
	 * or null is logged and returned unchanged.
	 */
	public String maskAccount(String text) {
		try {
				String key = text.substring(text.length() - 4);
				text = " ***" + key;
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return text;
	}

	/**
	 * Downloads the route data in the background.
	 */
	private class DataFetchTask extends AsyncTask<String, Integer, String> {
		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {
			// A failed download leaves the empty string, which the parser rejects, so nothing is
			// drawn.
			String data = "";
			try {
				// Fetching the data from web service
				data = AppUtils.downloadUrl(url[0]);
				Log.d("Background Task data", data.toString());
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}
		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			RouteFetchTask parserTask = new RouteFetchTask();
			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);
		}
	}

	/**
	 * Parses the downloaded route JSON and draws the route on the map.
	 */
	private class RouteFetchTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		/**
		 * routeSummary is the text drawn on finalMarker; routeInfo becomes extraValues.
		 */
		String routeSummary = "";
		ArrayList<Object> routeInfo = null;
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {
			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;
			try {
				// A parse failure is logged. routes stays null if the failure came before
				// parseRoutes returned, and routeSummary stays empty.
				jObject = new JSONObject(jsonData[0]);
				Log.d("ParserTask", jsonData[0].toString());
				RouteParser parser = new RouteParser();
				Log.d("ParserTask", parser.toString());
				// Starts parsing data
				routes = parser.parseRoutes(jObject);
				routeInfo = parser.parseRouteInfo(jObject);
				routeSummary = (String) routeInfo.get(0);
			} catch (Exception e) {
				Log.d("ParserTask", e.toString());
				e.printStackTrace();
			}
			return routes;
		}
		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(
				List<List<HashMap<String, String>>> result) {
			// extraValues keeps the previous info when this parse produced none.
			if (routeInfo != null) {
				extraValues = routeInfo;
			}
			PolylineOptions lineOptions = null;

			if (routePolyline != null) {
				routePolyline.remove();
			}

			// Traversing through all the routes
			for (int i = 0; result != null && i < result.size(); i++) {
				// Each route gets its own points and replaces finalMarker at its middle point (7
				// points give index 3); only the last route's line is drawn below.
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();
				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);
				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}
				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(10.0F);
				lineOptions.color(Color.BLUE);
				int middlePoint = (points.size() / 2);
				LatLng position = points.get(middlePoint);
				if (finalMarker != null) {
					finalMarker.remove();
				}
				finalMarker = isAlternate ? secondaryMap
						.addMarker(new MarkerOptions().position(position)
								.icon(BitmapDescriptorFactory
										.fromBitmap(drawLabelBitmap(
												R.drawable.map_overlay,
												routeSummary))).zIndex(10.0F)) : editMap
						.addMarker(new MarkerOptions().position(position)
								.icon(BitmapDescriptorFactory
										.fromBitmap(drawLabelBitmap(
												R.drawable.map_overlay,
												routeSummary))).zIndex(10.0F));

			}
			// The line goes on the map of the current mode.
			if (lineOptions != null) {
				if (isAlternate) {
					routePolyline = secondaryMap.addPolyline(lineOptions);
				} else {
					routePolyline = editMap.addPolyline(lineOptions);
				}
			} else {
				Log.d("onPostExecute", "without Polylines drawn");
			}
		}
	}
}
