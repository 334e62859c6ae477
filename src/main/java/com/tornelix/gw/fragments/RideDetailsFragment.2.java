package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.GetRideFinalActionsActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideReviewActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.formatting.AddressFormatter;
import com.tornelix.gw.model.AlternateTimeResponse;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.ImageResult;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Passenger;
import com.tornelix.gw.model.PayloadHolder;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.ReceiptRequest;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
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

/*
 * Shows the details of a ride and lets the user view or edit it: stops, pickup time,
 * payment, vehicle type and fare estimate.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment {

    /**
     * defaultText carries the reservation number. It goes out as the RES_NO extra, into the
     * receipt request and into the activity title. Being static, it and defaultRegion are shared
     * by every instance of this fragment.
     */
    static String defaultText = "";
    static String defaultRegion = "";
    /**
     * These are static, so the stop list and its label views outlive one fragment instance and are
     * shared between instances. stops is indexed from zero. Each stop row's view ids use that same
     * index, and stopViews gains one entry for each stop added by the add-stop row.
     */
    private static List<Location2> stops;
    private static ArrayList<TextView> stopViews;
    public static Button doneButton;
    Marker pickupMarker;
    Marker dropoffMarker;
    RadioButton fixedRateRadioEdit;
    TextView hourlyEditLabel;
    RadioButton hourlyEditRadio;
    RadioButton fixedRateRadioView;
    TextView hourlyLabelView;
    RadioButton hourlyRadioView;
    Location lastLocation;
    private GoogleMap editMap;
    private GoogleMap secondaryMap;
    private VehicleType selectedVehicleType;
    private RideDetails profile;
    public int pickupIndex;
    private final String tag = "RideDetailsFragment";
    private View rootView = null;
    private DateTimePickerDialog dateTimePicker = null;
    private AppState sessionManager = null;
    private ApiManager apiClient = null;
    private String accountId = null;
    private ScrollView editScroll = null;
    private ScrollView viewScroll = null;
    private LinearLayout stopsContainer = null;
    private LinearLayout altStopListLayout = null;
    private LinearLayout dropoffSection = null;
    private LinearLayout pickupDateEditRow = null;
    private LinearLayout pickupDateViewRow = null;
    private LinearLayout additionalInfoViewRow = null;
    private LinearLayout additionalInfoEditRow = null;
    private RelativeLayout actionBarLayout = null;
    private Spinner vehicleSpinner = null;
    private String vehicleTypeName = null;
    private PaymentAdapter vehicleAdapter = null;
    private int clickedStopId = 0;
    private Location2 pickupStop = null;
    private Location2 dropoffStop = null;
    private GregorianCalendar pickupTime = null;
    private Button bookButton = null;
    private Button receiptButton = null;
    private Button locateButton = null;
    private Button cancelRideButton = null;
    /**
     * True means view-only mode: viewScroll is shown, markers go on secondaryMap and view-mode
     * texts are filled. False means edit mode with editScroll and editMap. It starts true and is
     * set from the loaded ride's isEditable flag, so anything that runs before the ride loads acts
     * as view mode.
     */
    private boolean isAlternate = true;
    private AlertDialog dialog = null;
    private PaymentMethod paymentInfo = null;
    private TextView resStatusEditText = null;
    private TextView resStatusViewText = null;
    private TextView bookerNameText = null;
    private TextView passengerCountEditText = null;
    private TextView bookerNameViewText = null;
    private TextView passengerCountViewText = null;
    private TextView dateView = null;
    private TextView driverNameView = null;
    private TextView bookRideTimeEditText = null;
    private TextView bookRideTimeViewText = null;
    private TextView vehicleTypeEditText = null;
    private TextView vehicleOptionsEditText = null;
    private TextView vehicleTypeViewText = null;
    private TextView vehicleOptionsViewText = null;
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
    private LinearLayout pickupLayout = null;
    private LinearLayout chargesInfoViewContainer = null;
    private LinearLayout addStopRow = null;
    private LinearLayout bottomSection = null;
    private ImageView addStopIcon = null;
    ArrayList<PaymentMethodConfig> paymentMethods = new ArrayList<>();
    public ProviderSettings options = null;
    public ArrayList<RequiredField> addressList = null;
    public ArrayList<RideField> extras = null;
    private int authorizedWaitMinutes = 0;
    public EditText authorizedWaitMinutesEdit = null;
    public Switch authorizedWaitSwitchEdit = null;
    public LinearLayout authorizedWaitEditRow = null;
    public LinearLayout etaPickupEditRow = null;
    public TextView etaPickupEditText = null;
    public LinearLayout etaPickupViewRow = null;
    public TextView etaPickupViewText = null;
    public TextView authorizedWaitTitleEdit = null;
    public ImageView arrowIcon = null;
    public ImageView infoIcon = null;
    public Switch authorizedWaitSwitchView = null;
    public TextView authorizedWaitViewText = null;
    public LinearLayout authorizedWaitViewRow = null;
    public TextView authorizedWaitTitleView = null;
    public ImageView authorizedWaitInfoIcon = null;
    public View authorizedWaitDividerEdit = null;
    private LinearLayout hourlyRow = null;
    private LinearLayout flatRow = null;
    public View authorizedWaitDividerView = null;
    ArrayList<PaymentMethodConfig> availablePaymentMethods = null;
    boolean editingStops = false;
    /**
     * maxPassengers is replaced by the chosen vehicle's limit whenever that limit is non-zero.
     */
    int minPassengers = 1;
    int maxPassengers = 99;
    ArrayList<SpannableString> passengerLabels = null;
    private PassengerAdapter passengerAdapter = null;
    public int passengerMode = 0;
    boolean isFirstLoad = true;
    public LinearLayout passengerNameEditRow = null;
    public LinearLayout passengerNameViewRow = null;
    public LinearLayout rateTypeEditSection = null;
    public LinearLayout rateTypeViewSection = null;
    private boolean isHourly = false;
    private TextView etaTimeView = null;
    private RelativeLayout durationRow = null;
    private TextView hourlyDurationText = null;
    private TextView hourlyRateText = null;
    private RelativeLayout hourlyRateRow = null;
    private Button finalActionsButton = null;
    private final int reservationRequestCode = 1001;
    ArrayList<Marker> mapMarkers = new ArrayList<>();
    private ArrayList<VehicleType> vehicleTypes = null;
    String label = "";
    boolean hasLocationPermission = false;
    String passengerName = "";
    int bookerIndex = 0;
    boolean isDefaultPayment = false;
    private String notes = "";
    private View.OnClickListener finalActionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent i = new Intent(getActivity(), GetRideFinalActionsActivity.class);
            // The reservation number goes along as RES_NO.
            i.putExtra("RES_NO", defaultText);
            startActivity(i);
        }
    };
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RideReviewActivity.class);
            startActivity(intent);
        }
    };
    private AdapterView.OnItemSelectedListener vehicleSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v,
                                   int position, long id) {
            // Any spinner selection refreshes the route summary. Clearing the selection does
            // nothing.
            updateRouteSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    String durationText = "";
    private boolean initializing = true;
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
    int passengerCount = 1;
    boolean vehicleOptionsChanged = false;
    int vehicleCategory = 1;
    int vehicleSubCategory = 0;
    int vehicleOption = 0;
    boolean isSharedRide = false;
    private View.OnClickListener pickupDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dateTimePicker = createDatePicker(pickupTime);
            dateTimePicker.show();
        }
    };
    private View.OnClickListener providerFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(getActivity(), ProviderRideFieldActivity.class);
            // options and extras have to be loaded first. An empty extras list is not sent, so the
            // field screen then gets no prfList at all. isOnlyViewRide follows the current mode,
            // and the result reaches the activity with request code 2106.
            intent.putExtra("title", options.getRideFieldsTitle());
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
    private View.OnClickListener clearPassengersClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The minutes field is emptied, and its hint shows the range 0 to 999.
            authorizedWaitMinutesEdit.setText("");
            authorizedWaitMinutesEdit.setHint("0 to 999");
        }
    };
    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), options.getInfoText(), null);
        }
    };
    private View.OnClickListener stopsAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showHourlyPopup(arg0);
        }
    };
    private View.OnClickListener addStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The new stop's zero-based index equals the current list size. With two stops already
            // present it becomes index 2 and is labelled "Stop #3".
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
            // Sizes and paddings set in code in this row are raw pixels, not density-independent
            // units.
            wrapper.setMinimumHeight(48);
            wrapper.setBackgroundResource(R.drawable.white_button_press);
            wrapper.setOrientation(LinearLayout.HORIZONTAL);
            // Every view in the row carries the zero-based stop index as its id, so a tap anywhere
            // in the row gives stopClickListener the same index.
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

            // Large screens get 45 px and extra-large screens get 23 px. Every other size class,
            // including normal, small and undefined, gets 68 px.
            arrow.setPadding(0, 7, paddingHorizontal, 7);
            arrow.setImageResource(R.drawable.arrow);
            arrow.setId(nextStopNumber - 1);
            arrow.setBaselineAlignBottom(true);
            wrapper.addView(layout);
            wrapper.addView(arrow);

            // AppConstants.PREFS_MODE is a shared static holding the one-based number of the stop
            // being edited, the same convention stopClickListener uses.
            AppConstants.PREFS_MODE = nextStopNumber;
            stopViews.add(stopNameView2);

            // Add to container at calculated index
            stopsContainer.addView(wrapper, pickupIndex + nextStopNumber);

            // With location services off, the user gets a choice. The first button opens the
            // system location settings and does not open the editor. The second button opens the
            // editor anyway.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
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
            // Only the positive button applies the picked time. Any other button leaves pickupTime
            // unchanged.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                pickupTime = buildCalendar(
                        dateTimePicker.getYear(), dateTimePicker.getMonth(), dateTimePicker.getDay(),
                        dateTimePicker.getHour(), dateTimePicker.getMinute(), dateTimePicker.getAmPm().intValue()
                );
                // The text uses a 12-hour clock with an AM/PM marker, the same pattern used
                // wherever pickupTime is shown in this class.
                setPickupTimeText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                if (dateTimePicker != null) {
                    dateTimePicker.dismiss();
                }
            }
        }
    };
    private MyMapActivity.BookingCallback mapCallback = new MyMapActivity.BookingCallback() {
        @Override
        public void onBookingConfirmed(int locationType, String name,
                                       String street, String city, String state,
                                       String zip, String country, String airportCode, String airline, String flightNumber,
                                       String terminal, String arrivalType, int stopNumber, String placeId, int airportId,
                                       GeoPoint point, String stopNotes) {
            // Selected location of an intermediate stop
            int i = stopNumber - 1;
            // Marker failures are caught and logged so that the stop's data below is still
            // updated.
            try {
                // The old marker is removed only when the list is long enough to hold index i. The
                // new marker is appended at the end of mapMarkers.
                if (mapMarkers.size() > i && mapMarkers.get(i) != null) {
                    mapMarkers.get(i).remove();
                    mapMarkers.remove(i);
                }

                // The marker goes on the map of the current mode: secondaryMap in view mode,
                // editMap in edit mode.
                if (isAlternate)
                    mapMarkers.add(secondaryMap.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(i)).icon(AppUtils.getMapPinIcon(5004)).title("Stop " + i).position(new LatLng(point.getLatitude(), point.getLongitude()))));
                else
                    mapMarkers.add(editMap.addMarker(new MarkerOptions()
                            .snippet(String.valueOf(i)).icon(AppUtils.getMapPinIcon(5004)).title("Stop " + i).position(new LatLng(point.getLatitude(), point.getLongitude()))));

                fitMapToMarkers();

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                // Notes are set in their own guarded step, so a failure there does not stop the
                // address update below.
                stops.get(i).setStopNotes(stopNotes);

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Type 0 is a street address. All airport fields are blanked, so a stop that was an
            // airport loses its flight details. Any other type is stored as 1, an airport, with
            // street and city blanked.
            if (locationType == 0) {
                stops.get(i).setLocationType(0);
                stops.get(i).setName(name);
                stops.get(i).setStreet(street);
                stops.get(i).setCity(city);
                stops.get(i).setState(state);
                stops.get(i).setZip(zip);
                stops.get(i).setCountry(country);
                stops.get(i).setPlaceId(placeId);
                stops.get(i).setPoint(point);
                stops.get(i).setAirportCode("");
                stops.get(i).setAirline("");
                stops.get(i).setFlightNumber("");
                stops.get(i).setTerminal("");
                stops.get(i).setArrivalType("");
                setStopLabel(Location2.formatAddress(stops.get(i).getName(), stops.get(i).getCity(),
                        stops.get(i).getStreet(), stops.get(i).getState(), stops.get(i).getZip(),
                        stops.get(i).getCountry()), i);
            } else {
                // Airport
                stops.get(i).setLocationType(1);
                stops.get(i).setAirportCode(airportCode);
                stops.get(i).setAirline(airline);
                stops.get(i).setFlightNumber(flightNumber);
                stops.get(i).setTerminal(terminal);
                stops.get(i).setArrivalType(arrivalType);
                stops.get(i).setPlaceId(placeId);
                stops.get(i).setAirportId(airportId);
                stops.get(i).setPoint(point);
                stops.get(i).setStreet("");
                stops.get(i).setCity("");
                String label2 = AddressFormatter.formatAirport(
                        getActivity(),
                        stops.get(i).getAirportCode(),
                        stops.get(i).getAirline(),
                        stops.get(i).getFlightNumber(),
                        stops.get(i).getTerminal(),
                        stops.get(i).getArrivalType()
                );
                setStopLabel(label2, i);
            }
        }

        @Override
        public void onBookingScheduled(int locationType, String name,
                                       String street, String city, String state,
                                       String zip, String country, String airportCode, String airline, String flightNumber,
                                       String terminal, String arrivalType, String placeId, int airportId, GeoPoint point,
                                       String stopNotes, Date flightDate) {
            // Selected pickup location
            try {
                // There is at most one pickup marker: the previous one is removed before the new
                // one is added.
                if (pickupMarker != null)
                    pickupMarker.remove();
                if (isAlternate)
                    pickupMarker = secondaryMap.addMarker(new MarkerOptions().title("Pickup").icon(AppUtils.getMapPinIcon(5000)).position(new LatLng(point.getLatitude(), point.getLongitude())));
                else
                    pickupMarker = editMap.addMarker(new MarkerOptions().title("Pickup").icon(AppUtils.getMapPinIcon(5000)).position(new LatLng(point.getLatitude(), point.getLongitude())));

                fitMapToMarkers();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                pickupStop.setStopNotes(stopNotes);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // This uses the same two-way split as for stops. An airport pickup also stores the
            // flight date.
            if (locationType == 0) {
                pickupStop.setLocationType(0);
                pickupStop.setName(name);
                pickupStop.setStreet(street);
                pickupStop.setCity(city);
                pickupStop.setState(state);
                pickupStop.setZip(zip);
                pickupStop.setCountry(country);
                pickupStop.setPlaceId(placeId);
                pickupStop.setAirportCode("");
                pickupStop.setAirline("");
                pickupStop.setFlightNumber("");
                pickupStop.setTerminal("");
                pickupStop.setArrivalType("");
                pickupStop.setPoint(point);
                setPickupLocationText(Location2.formatAddress(pickupStop.getName(), pickupStop.getCity(),
                        pickupStop.getStreet(), pickupStop.getState(), pickupStop.getZip(),
                        pickupStop.getCountry()));
            } else {
                // Airport
                pickupStop.setLocationType(1);
                pickupStop.setAirportCode(airportCode);
                pickupStop.setAirline(airline);
                pickupStop.setFlightNumber(flightNumber);
                pickupStop.setArrivalType(arrivalType);
                pickupStop.setStreet("");
                pickupStop.setCity("");
                pickupStop.setPlaceId(placeId);
                pickupStop.setAirportId(airportId);
                pickupStop.setPoint(point);
                pickupStop.setFlightDate(flightDate);
                String airportText = AddressFormatter.formatAirport(
                        getActivity(),
                        pickupStop.getAirportCode(),
                        pickupStop.getAirline(),
                        pickupStop.getFlightNumber(),
                        pickupStop.getTerminal(),
                        pickupStop.getArrivalType()
                );
                setPickupLocationText(airportText);
            }
        }

        @Override
        public void onBookingUpdated(int locationType, String name,
                                     String street, String city, String state,
                                     String zip, String country, String airportCode, String airline, String flightNumber,
                                     String terminal, String arrivalType, String placeId, int airportId, GeoPoint point,
                                     String stopNotes, Date flightDate) {
            // Selected dropoff location
            try {
                // There is at most one dropoff marker: the previous one is removed before the new
                // one is added.
                if (dropoffMarker != null)
                    dropoffMarker.remove();

                if (isAlternate)
                    dropoffMarker = secondaryMap.addMarker(new MarkerOptions().title("Dropoff").icon(AppUtils.getMapPinIcon(5001)).position(new LatLng(point.getLatitude(), point.getLongitude())));
                else
                    dropoffMarker = editMap.addMarker(new MarkerOptions().title("Dropoff").icon(AppUtils.getMapPinIcon(5001)).position(new LatLng(point.getLatitude(), point.getLongitude())));

                fitMapToMarkers();

            } catch (Exception e) {
                AppUtils.logException(e);
            }
            try {
                dropoffStop.setStopNotes(stopNotes);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            // A street address blanks the airport fields. An airport blanks street and city and
            // also stores the flight date.
            if (locationType == 0) {
                dropoffStop.setLocationType(0);
                dropoffStop.setName(name);
                dropoffStop.setStreet(street);
                dropoffStop.setCity(city);
                dropoffStop.setState(state);
                dropoffStop.setZip(zip);
                dropoffStop.setCountry(country);
                dropoffStop.setPlaceId(placeId);
                dropoffStop.setAirportCode("");
                dropoffStop.setAirline("");
                dropoffStop.setFlightNumber("");
                dropoffStop.setTerminal("");
                dropoffStop.setArrivalType("");
                dropoffStop.setPoint(point);
                setDropoffLocationText(Location2.formatAddress(dropoffStop.getName(), dropoffStop.getCity(),
                        dropoffStop.getStreet(), dropoffStop.getState(), dropoffStop.getZip(),
                        dropoffStop.getCountry()));
            } else {
                // Airport
                dropoffStop.setLocationType(1);
                dropoffStop.setAirportCode(airportCode);
                dropoffStop.setAirline(airline);
                dropoffStop.setFlightNumber(flightNumber);
                dropoffStop.setTerminal(terminal);
                dropoffStop.setArrivalType(arrivalType);
                dropoffStop.setPlaceId(placeId);
                dropoffStop.setStreet("");
                dropoffStop.setCity("");
                dropoffStop.setAirportId(airportId);
                dropoffStop.setPoint(point);
                dropoffStop.setFlightDate(flightDate);
                String airportText = AddressFormatter.formatAirport(
                        getActivity(),
                        dropoffStop.getAirportCode(),
                        dropoffStop.getAirline(),
                        dropoffStop.getFlightNumber(),
                        dropoffStop.getTerminal(),
                        dropoffStop.getArrivalType()
                );
                setDropoffLocationText(airportText);
            }
        }
    };
    private ApiManager.ResultCallback apiCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Only code 999 carrying a PayloadHolder fills the screen. A 999 of any other type is
            // dropped without a message.
            if (response.getCode() == 999) {
                if (response instanceof PayloadHolder) {
                    PayloadHolder rr = (PayloadHolder) response;
                    profile = rr.getRideDetails();
                    // prepareViews is called before isAlternate and the vehicle values are updated
                    // from this ride.
                    prepareViews();
                    // A ride the server marks as not editable is shown in view mode.
                    isAlternate = !profile.isEditable();
                    isSharedRide = profile.isSharedRide();
                    vehicleCategory = profile.getVehicleCategory();
                    vehicleSubCategory = profile.getVehicleSubCategory();
                    vehicleOption = profile.getVehicleOption();

                    if (profile.hasFinalActions()) {
                        finalActionsButton.setVisibility(View.VISIBLE);
                        finalActionsButton.setOnClickListener(finalActionsClick);
                    }

                    updateFieldVisibility();
                    showNoteButton();

                    if (profile.hasReceipt()) {
                        receiptButton.setVisibility(View.VISIBLE);
                    }

                    if (isAlternate) {
                        getActivity().setTitle("View Ride# " + defaultText);
                        viewScroll.setVisibility(View.VISIBLE);
                        editScroll.setVisibility(View.GONE);
                        // Passenger names are filled in here only when AppUtils.appMode is 1.
                        if (AppUtils.appMode == 1) {
                            switch (profile.getPassengerType()) {
                                case 1: {
                                    String fullName = profile.getFirstName() + " " + profile.getLastName();
                                    bookerNameViewText.setText(profile.getFirstName() + " " + profile.getLastName());

                                    // passengerName holds first and last name joined by a
                                    // semicolon, while the label joins them with a space:
                                    // "First;Last" against "First Last".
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

                        if (profile.isLocatable()) {
                            actionBarLayout.setVisibility(View.VISIBLE);
                            locateButton.setVisibility(View.VISIBLE);
                        } else locateButton.setVisibility(View.GONE);

                        if (profile.getEta() != null && !profile.getEta().trim().isEmpty()) {
                            if (isAlternate) {
                                etaPickupViewRow.setVisibility(View.VISIBLE);
                                etaPickupViewText.setText(profile.getEta());
                            } else {
                                etaPickupEditRow.setVisibility(View.VISIBLE);
                                etaPickupEditText.setText(profile.getEta());
                            }
                        }
                        // In view mode the book button is always hidden. The cancel button appears
                        // only for a cancellable ride. Showing cancel, receipt or locate also
                        // reveals the action bar.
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
                        getActivity().setTitle("Edit Ride #" + defaultText);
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
                                    // passenger id matches none of AppUtils.savedPassengers. A
                                    // null list counts as no match.
                                    String passengerId = profile.getPassengerId();
                                    int found = 0;
                                    if (AppUtils.savedPassengers != null) {
                                        for (int i = 0; i < AppUtils.savedPassengers.size(); i++) {
                                            if (AppUtils.savedPassengers.get(i).getId().equals(passengerId))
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

                    // The authorized wait minutes go to the edit field or to the view text,
                    // according to mode.
                    authorizedWaitMinutes = profile.getAuthorizedWait();

                    if (!isAlternate) {
                        authorizedWaitMinutesEdit.setText(Integer.toString(authorizedWaitMinutes));
                    } else {
                        authorizedWaitViewText.setText(Integer.toString(authorizedWaitMinutes));
                    }

                    vehicleTypeName = profile.getVehicleId();

                    if (isAlternate) {

                        if (isSharedRide) {
                            // A shared ride shows the provider's shared vehicle name plus a
                            // formatted options line. Other rides show the name looked up from the
                            // vehicle id, falling back to the raw id.
                            String value = AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption);
                            vehicleTypeViewText.setText(sessionManager.getProvider().getSharedVehicle().getName());
                            vehicleOptionsViewText.setText(value);
                            vehicleOptionsViewText.setVisibility(View.VISIBLE);
                        } else {
                            String newName = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                            String displayName = newName == "" ? vehicleTypeName : newName;
                            vehicleOptionsViewText.setVisibility(View.GONE);
                            vehicleTypeViewText.setText(displayName);

                        }
                        if (profile.getComments() != null && !profile.getComments().isEmpty()) {
                            notesSection.setVisibility(View.VISIBLE);
                            notesView.setText(profile.getComments());
                        } else notesSection.setVisibility(View.GONE);
                    } else if (isSharedRide) {
                        String value = AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption);
                        vehicleTypeEditText.setText(sessionManager.getProvider().getSharedVehicle().getName());
                        vehicleOptionsEditText.setText(value);
                        vehicleOptionsEditText.setVisibility(View.VISIBLE);
                    } else {
                        String newName = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                        String displayName = newName == "" ? vehicleTypeName : newName;
                        vehicleOptionsEditText.setVisibility(View.GONE);
                        vehicleTypeEditText.setText(displayName);
                    }

                    paymentInfo = new PaymentMethod();
                    // Card details are copied only when the ride's payment type equals the
                    // credit-card type id. Otherwise the card fields are reset and the display
                    // name comes from paymentMethods.
                    if (profile.getPaymentMethodType() == PaymentLookup.getCreditCardTypeId(getActivity())) {
                        paymentInfo.setExpMonth(profile.getCardExpMonth());
                        paymentInfo.setExpYear(profile.getCardExpYear());
                        paymentInfo.setHolderName(profile.getCardHolderName());
                        paymentInfo.setCardNumber(profile.getCardNumber());
                        paymentInfo.setCardType(profile.getCardType());
                        paymentInfo.setCreditCard(true);
                        paymentInfo.setPaymentMethodId(PaymentLookup.getCreditCardTypeId(getActivity()));
                        paymentInfo.setPaymentMethodType(profile.getPaymentMethodType());
                        paymentInfo.setPostalCode(profile.getCardPostalCode());
                        String cardText = AppUtils.getCardTypeName(paymentInfo.getCardType())
                                + maskAccount(paymentInfo.getCardNumber());
                        if (isAlternate) {
                            paymentMethodView.setText(cardText);
                        } else {
                            paymentEditText.setText(cardText);
                        }
                    } else {
                        paymentInfo.setCardType(AppUtils.getCardTypeId("AmericanExpress"));
                        paymentInfo.setCardNumber("");
                        paymentInfo.setHolderName("");
                        paymentInfo.setExpYear(0);
                        paymentInfo.setExpMonth(0);
                        paymentInfo.setPaymentMethodType(profile.getPaymentMethodType());
                        paymentInfo.setPostalCode("");
                        // If several configs match, the last one wins. If none matches, both texts
                        // keep their earlier content.
                        for (int i = 0; i < paymentMethods.size(); i++) {
                            if (paymentInfo.getPaymentMethodType() == paymentMethods.get(i).getId()) {
                                paymentEditText.setText(paymentMethods.get(i).getName());
                                paymentMethodView.setText(paymentMethods.get(i).getName());
                            }
                        }
                    }

                    // An unreadable pickup date is logged and the time text shows "required",
                    // instead of failing the whole load.
                    try {
                        pickupTime.setTime(profile.getPickupDate());
                        setPickupTimeText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        setPickupTimeText("required");
                    }

                    pickupStop = profile.getPickupLocation();
                    dropoffStop = profile.getDropoffLocation();
                    // The ride's stop list replaces the shared static list here, before any stop
                    // labels are set.
                    stops = profile.getStops();
                    extras = profile.getRideFields();
                    notes = profile.getNotes();
                    populateStops();

                    String pickupText;
                    if (pickupStop.getLocationType() == 0) {
                        pickupText = Location2.formatAddress(pickupStop.getName(), pickupStop.getCity(),
                                pickupStop.getStreet(), pickupStop.getState(), pickupStop.getZip(),
                                pickupStop.getCountry());
                    } else {
                        pickupText = AddressFormatter.formatAirport(getActivity(), pickupStop.getAirportCode(),
                                pickupStop.getAirline(), pickupStop.getFlightNumber(), pickupStop.getTerminal(),
                                pickupStop.getArrivalType());
                    }
                    setPickupLocationText(pickupText);

                    String dropoffText;
                    if (dropoffStop.getLocationType() == 0) {
                        dropoffText = Location2.formatAddress(dropoffStop.getName(), dropoffStop.getCity(),
                                dropoffStop.getStreet(), dropoffStop.getState(), dropoffStop.getZip(),
                                dropoffStop.getCountry());
                    } else {
                        dropoffText = AddressFormatter.formatAirport(getActivity(), dropoffStop.getAirportCode(),
                                dropoffStop.getAirline(), dropoffStop.getFlightNumber(), dropoffStop.getTerminal(),
                                dropoffStop.getArrivalType());
                    }
                    setDropoffLocationText(dropoffText);

                    // Stop rows are built for the current mode first, then each label is set by
                    // index. A null or empty list builds no rows.
                    if (stops != null && stops.size() > 0) {
                        if (isAlternate) {
                            addViewStopViews();
                        } else {
                            addEditStopViews();
                        }
                        for (int i = 0; i < stops.size(); i++) {
                            String stopText;
                            if (stops.get(i).getLocationType() == 0) {
                                stopText = Location2.formatAddress(stops.get(i).getName(), stops.get(i).getCity(),
                                        stops.get(i).getStreet(), stops.get(i).getState(),
                                        stops.get(i).getZip(), stops.get(i).getCountry());
                            } else {
                                stopText = AddressFormatter.formatAirport(getActivity(), stops.get(i).getAirportCode(),
                                        stops.get(i).getAirline(), stops.get(i).getFlightNumber(),
                                        stops.get(i).getTerminal(), stops.get(i).getArrivalType());
                            }
                            setStopLabel(stopText, i);
                        }
                    }

                    int totalMinutes = rr.getRideDetails().getHourlyMinutes();
                    int totalHours = totalMinutes / 60;
                    int remainingMinutes = totalMinutes % 60;
                    // initializing is cleared after stops and payment are loaded, before the rate
                    // type is applied and updateRouteSummary runs.
                    initializing = false;
                    if (isAlternate) {
                        rateTypeViewSection.setVisibility(View.VISIBLE);
                        // Any non-zero rate type counts as hourly. With 90 minutes, durationText
                        // is "1:30" and the label is "Hourly (1h 30m)". With 45 minutes they are
                        // "0:45" and "Hourly (45m)". With 120 minutes they are "2:00" and "Hourly
                        // (2h)". With 0 minutes neither durationText nor the label is touched.
                        if (rr.getRideDetails().getRateType() != 0) {
                            hourlyRadioView.setChecked(true);
                            fixedRateRadioView.setChecked(false);
                            int minutesTotal = rr.getRideDetails().getHourlyMinutes();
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
                        rateTypeEditSection.setVisibility(View.VISIBLE);
                        // This applies the same hourly rule as in view mode, written to the
                        // edit-mode controls.
                        if (rr.getRideDetails().getRateType() != 0) {
                            fixedRateRadioEdit.setChecked(false);
                            hourlyEditRadio.setChecked(true);
                            int minutesTotal = rr.getRideDetails().getHourlyMinutes();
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
                    rateTypeEditSection.setVisibility(View.VISIBLE);
                    updateRouteSummary();

                    // Status colour: red for cancelled, orange for pending, blue for 220, green otherwise
                    int statusColor;
                    // Only the listed codes get red, orange or blue. Any other status code,
                    // including one not listed anywhere, shows green.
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

                    Passenger passenger = new Passenger();
                    if (profile.getPassengerId() != null && !profile.getPassengerId().isEmpty()) {
                        // passenger starts as an empty Passenger, so it is never null. When
                        // several saved passengers share the id, the last one wins.
                        for (Passenger saved : AppUtils.savedPassengers) {
                            if (saved.getId().equals(profile.getPassengerId())) {
                                passenger = saved;
                            }
                        }
                    }
                    if (isAlternate) {
                        bookerNameViewText.setText(profile.getFirstName() + " " + profile.getLastName());
                        passengerName = profile.getFirstName() + ";" + profile.getLastName();
                        // In view mode, each parenthesised part of the status text is removed
                        // along with one following space, so "Confirmed (paid) now" becomes
                        // "Confirmed now". The edit-mode text keeps them.
                        resStatusViewText.setText(profile.getStatusText().replaceAll("\\(.*?\\) ?", ""));
                    } else {
                        if (passenger != null && !(passenger.getLastName() + passenger.getLastName()).isEmpty()) {
                            bookerNameText.setText(passenger.getFirstName() + " " + passenger.getLastName());
                            passengerName = passenger.getFirstName() + ";" + passenger.getLastName();
                        } else {
                            bookerNameText.setText(profile.getFirstName() + " " + profile.getLastName());
                            passengerName = profile.getFirstName() + ";" + profile.getLastName();
                        }
                        resStatusEditText.setText(profile.getStatusText());
                    }

                    // formatFare returns the estimate text at index 0 and the additional info at
                    // index 1. An estimate equal to the "not available" string leaves the existing
                    // estimate text in place.
                    String[] fare = formatFare(profile);
                    if (isAlternate) {
                        try {
                            if (!fare[0].equals(getString(R.string.estimated_rate_not_available))) {
                                estimateView.setText(fare[0]);
                            }
                        } catch (NullPointerException e) {
                            AppUtils.logException(e);
                        }
                        try {
                            // Missing or empty additional info hides the row, and the text is set
                            // to "Not Available".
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
                    // Passenger count mode 0 hides the count in the current mode. Otherwise the
                    // count shows after the label in parentheses, for example "(3)".
                    if (options.getPassengerCountMode() != 0) {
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
                String message;
                if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    message = response.getMessage();
                } else {
                    message = "An error occured";
                }
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), message, null);
                // Code -1000 closes the activity after the message is shown. Other failure codes
                // keep the screen open.
                if (response.getCode() == -1000) {
                    getActivity().finish();
                }
            }
        }
    };
    private ProviderRideFieldActivity.FieldsSelectedListener fieldListener = new ProviderRideFieldActivity.FieldsSelectedListener() {
        @Override
        public void onFieldsSelected(ArrayList<RideField> list) {
            // The list is changed in place rather than replaced, so any other holder of this same
            // list object sees the new fields.
            extras.clear();
            extras.addAll(list);
        }
    };
    private View.OnClickListener receiptClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ReceiptRequest request = new ReceiptRequest();
            // The request carries a fixed code, plus the reservation number and region from the
            // shared static fields.
            request.setCode("2VEi7s0h8n7u0SFe-r7v4eEr2C-l4iDe6n3t-A8p6iDOCr-iCsCsFa4507B970E");
            request.setUserId(accountId);
            request.setReservationNumber(defaultText);
            request.setRegion(defaultRegion);
            apiClient.sendReceipt(getActivity(), receiptCallback, request);
        }
    };
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            clickedStopId = arg0.getId();
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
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
            // The tapped view's id is the stop's zero-based index, set when its row was built.
            clickedStopId = arg0.getId();
            // Stop numbers are one-based, view ids zero-based
            AppConstants.PREFS_MODE = clickedStopId + 1;
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The editor receives the one-based stop number held in the shared static,
                        // not the zero-based view id.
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
    public View.OnClickListener editStopsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Existing stop rows are cleared before the edit rows are added, and refreshStops runs
            // against the new rows.
            clearStopViews();
            addEditStopViews();
            refreshStops();
        }
    };
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The request is built before validation, but nothing is sent unless validateLocations
            // passes. The estimate call and the saved input then share the same request object.
            RateRequest rateRequest = buildEstimateRequest();
            if (validateLocations()) {
                apiClient.getRateEstimate(getActivity(), estimateCallback, rateRequest);
                apiClient.saveRateInput(getActivity(), rateRequest);
            }
        }
    };
    private ApiManager.ResultCallback submitCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Both 999 and 998 count as saved: the user is told, RESULT_OK is set and the activity
            // finishes.
            if (response.getCode() != 999 && response.getCode() != 998) {
                if (response.getCode() == -300) {
                    // The requested time is taken; offer the suggested one instead
                    final AlternateTimeResponse alternate = (AlternateTimeResponse) response;
                    String message = "Error booking ride.";
                    // If either time cannot be formatted, the plain "Error booking ride." text is
                    // kept.
                    try {
                        message = "The requested pickup time of\n" + pickupTime.getTime().toLocaleString()
                                + "\n is not available.  Do you want to book for \n" + alternate.getSuggestedTime().toLocaleString()
                                + "\n instead?";
                    } catch (Exception e) {
                    }
                    AppUtils.showConfirmDialog(getActivity(), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting moves pickupTime to the suggested time and resubmits with
                            // this same callback, so a further -300 prompts again.
                            pickupTime.setTime(alternate.getSuggestedTime());
                            setPickupTimeText(new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(pickupTime.getTime()));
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
                    // The Java literal "\\#" matches a backslash followed by '#'. A message
                    // containing it shows the upgrade dialog instead of the message itself.
                    if (response.getMessage().contains("\\#")) {
                        AppUtils.showInfoDialog(getActivity(), sessionManager.getUpgradeTitle(), sessionManager.getUpgradeMessage());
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
    private ApiManager.ResultCallback saveCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            String message;
            // Both 999 and 998 count as success here. A non-empty server message is shown as is;
            // otherwise a fixed fallback text is used.
            if (response.getCode() != 999 && response.getCode() != 998) {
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
    public View.OnClickListener locateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the second button of the location dialog opens the driver map. The first one
            // goes to the system location settings instead.
            if (AppUtils.isLocationDisabled(getActivity())) {
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                        intent.putExtra("RES_NO", defaultText);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                intent.putExtra("RES_NO", defaultText);
                getActivity().startActivity(intent);
            }
        }
    };
    private ApiManager.ResultCallback imageCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // A 999 response has to be an ImageResult; its image id and data go to createImage.
            if (response.getCode() == 999) {
                ImageResult result = (ImageResult) response;
                createImage(result.getImageInfo().getId(), result.getData());
            } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), response.getMessage(), null);
            } else {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "An error occured", null);
            }
        }
    };
    private ApiManager.ResultCallback receiptCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            String message;
            // Only 999 counts as success. A non-empty server message is shown as is; otherwise a
            // fixed fallback text is used.
            if (response.getCode() == 999) {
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
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentInfoActivity.class);
            // The current payment details travel as extras. The activity starts the screen, not
            // the fragment, so the result arrives at the activity's onActivityResult with request
            // code 2104.
            intent.putExtra("CREDIT_CARD_EXP_MONTH", paymentInfo.getExpMonth());
            intent.putExtra("CREDIT_CARD_EXP_YEAR", paymentInfo.getExpYear());
            intent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentInfo.getHolderName());
            intent.putExtra("CREDIT_CARD_NUMBER", paymentInfo.getCardNumber());
            intent.putExtra("CREDIT_CARD_TYPE", paymentInfo.getCardType());
            intent.putExtra("PAYMENT_METHOD_ID", paymentInfo.getPaymentMethodId());
            intent.putExtra("PAYMENT_METHOD_TYPE", paymentInfo.getPaymentMethodType());
            intent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentInfo.getPostalCode());
            getActivity().startActivityForResult(intent, 2104);
        }
    };

    /**
     * A fragment needs a public no-argument constructor so the system can recreate it. The
     * listeners set up here touch views only when they are called, after the views exist.
     */
    public RideDetailsFragment() {
        estimateCallback = new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                String text;
                TextView target;
                // Failure handling applies to edit mode only. In view mode a failed estimate
                // changes nothing.
                if (response.getCode() != 999) {
                    if (isAlternate) {
                        return;
                    }
                    // Code -999 shows a fixed "Not Available". Code -100 is a RateResult whose
                    // reason, if any, is appended after the not-available text. Any other code
                    // shows the server message after the estimated rate label.
                    if (response.getCode() == -999) {
                        estimateEditView.setText(getString(R.string.estimated_rate) + ": Not Available");
                        return;
                    }
                    if (response.getCode() == -100) {
                        RateResult rateResult = (RateResult) response;
                        if (rateResult.getUnavailableReason() == null || rateResult.getUnavailableReason() == "") {
                            estimateEditView.setText(getString(R.string.estimated_rate_not_available));
                            return;
                        }
                        target = estimateEditView;
                        text = getString(R.string.estimated_rate_not_available) + " " + rateResult.getUnavailableReason();
                    } else {
                        target = estimateEditView;
                        text = getString(R.string.estimated_rate) + ": " + response.getMessage();
                    }
                } else {
                    // A 999 response that is not a RateResult is ignored.
                    if (!(response instanceof RateResult)) {
                        return;
                    }
                    RateResult rateResult = (RateResult) response;
                    int displayMode = sessionManager.getRateDisplayMode();
                    // The currency symbol becomes the pattern prefix, so symbol "$" and rate 12.5
                    // give "$ 12.50".
                    DecimalFormat format = new DecimalFormat(rateResult.getCurrencySymbol() + " 0.00");
                    editScroll.smoothScrollTo(0, editScroll.getBottom());
                    if (isAlternate) {
                        return;
                    }
                    editScroll.smoothScrollTo(0, editScroll.getBottom());
                    // Display mode 0 shows the rate and mode 1 the total. Mode 3 shows the total
                    // under its own label plus the hourly rows. Any other mode leaves the estimate
                    // text unchanged.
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
                            hourlyRateText.setText(format.format(rateResult.getHourlyRate()));
                            durationRow.setVisibility(View.VISIBLE);
                            int minutesTotal = rateResult.getHourlyMinutes();
                            int hours = minutesTotal / 60;
                            int minutes = minutesTotal % 60;
                            // For example, 150 minutes shows "2 hours 30 mins" and 120 minutes
                            // shows "2 hours".
                            String duration = (hours > 0 ? hours + " hours" : "")
                                    + (minutes > 0 ? " " + minutes + " mins" : "");
                            hourlyDurationText.setText(duration);
                        } else {
                            hourlyRateRow.setVisibility(View.GONE);
                            durationRow.setVisibility(View.GONE);
                        }
                    }
                    text = rateResult.getAdditionalInfo();
                    // A null additional info hides the row and ends here. Otherwise the row is
                    // shown and the text is set at the end.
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
        paymentSelectedListener = new PaymentInfoFragment.OnPaymentChangedListener() {
            @Override
            public void onPaymentChanged(int paymentMethodType, int paymentMethodId, int cardType, boolean isCreditCard,
                                         String cardNumber, String holderName, int expYear, int expMonth, String postalCode) {
                // Every payment field is overwritten, including the card fields when the method is
                // not a card.
                paymentInfo.setPaymentMethodType(paymentMethodType);
                paymentInfo.setPaymentMethodId(paymentMethodId);
                paymentInfo.setCreditCard(isCreditCard);
                paymentInfo.setCardType(cardType);
                paymentInfo.setCardNumber(cardNumber);
                paymentInfo.setHolderName(holderName);
                paymentInfo.setExpYear(expYear);
                paymentInfo.setExpMonth(expMonth);
                paymentInfo.setPostalCode(postalCode);
                // availablePaymentMethods has to be set before this listener fires, because a null
                // list throws here.
                for (PaymentMethodConfig method : availablePaymentMethods) {
                    if (method.getId() == paymentInfo.getPaymentMethodType()) {
                        String methodText;
                        if (method.isPredefined()) {
                            if (!method.getName().equalsIgnoreCase("Credit Card")) {
                                paymentEditText.setText(method.getName());
                                paymentMethodView.setText(method.getName());
                                continue;
                            }
                            paymentEditText.setText(AppUtils.getCardTypeName(paymentInfo.getCardType())
                                    + maskAccount(paymentInfo.getCardNumber()));
                            methodText = AppUtils.getCardTypeName(paymentInfo.getCardType()) + maskAccount(paymentInfo.getCardNumber());
                        } else {
                            paymentEditText.setText(PaymentLookup.getPaymentMethodName(getActivity(), paymentInfo.getPaymentMethodType()));
                            methodText = PaymentLookup.getPaymentMethodName(getActivity(), paymentInfo.getPaymentMethodType());
                        }
                        paymentMethodView.setText(methodText);
                    }
                }
                // Credit-card payments are selected by payment method id, all others by payment
                // method type. Both the edit and view texts are set either way.
                if (paymentInfo.getPaymentMethodType() == PaymentLookup.getCreditCardTypeId(getActivity())) {
                    selectPaymentMethod(paymentInfo.getPaymentMethodId());
                    paymentEditText.setText(AppUtils.getCardTypeName(paymentInfo.getCardType()) + maskAccount(paymentInfo.getCardNumber()));
                    paymentMethodView.setText(AppUtils.getCardTypeName(paymentInfo.getCardType()) + maskAccount(paymentInfo.getCardNumber()));
                } else {
                    selectPaymentMethod(paymentInfo.getPaymentMethodType());
                    paymentEditText.setText(PaymentLookup.getPaymentMethodName(getActivity(), paymentInfo.getPaymentMethodType()));
                    paymentMethodView.setText(PaymentLookup.getPaymentMethodName(getActivity(), paymentInfo.getPaymentMethodType()));
                }
            }
        };
        vehicleTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
                // The current vehicle id and an estimate request built from the current inputs go
                // to the picker. Its result comes back through the activity with request code
                // 2105.
                intent.putExtra("VEHICLE_ID", vehicleTypeName);
                intent.putExtra("GetRateInput", buildEstimateRequest());
                getActivity().startActivityForResult(intent, 2105);
            }
        };
        vehicleSelectedCallback = new VehicleTypeFragment.OnVehicleSelectedListener() {
            @Override
            public void onVehicleSelected(String vehicleId, int category, int subCategory, int option) {
                // vehicleOptionsChanged is set when any of the three option values differs.
                // Nothing here resets it, so once it is set, every later selection refreshes the
                // estimate.
                if (category != vehicleCategory || subCategory != vehicleSubCategory || option != vehicleOption) {
                    vehicleCategory = category;
                    vehicleSubCategory = subCategory;
                    vehicleOption = option;
                    vehicleOptionsChanged = true;
                }
                try {
                    // A null vehicleTypeName throws here. The catch still records the new id but
                    // skips the estimate refresh.
                    if (!vehicleTypeName.equals(vehicleId) || vehicleOptionsChanged) {
                        vehicleTypeName = vehicleId;
                        refreshEstimate(false, false);
                    }
                } catch (Exception e) {
                    vehicleTypeName = vehicleId;
                }
                try {
                    selectedVehicleType = AppUtils.findVehicleType(vehicleTypes, vehicleTypeName);
                    // A vehicle type with maxPassengers 0 keeps the previous limit (default 99). A
                    // failed lookup is ignored the same way.
                    if (selectedVehicleType.maxPassengers != 0) {
                        maxPassengers = selectedVehicleType.maxPassengers;
                    }
                } catch (Exception e) {
                }
                // The id "Shuttle/Share" switches to the shared-ride display. Any other id clears
                // isSharedRide and reloads vehicleTypes from the session before looking up the
                // name.
                if (!vehicleId.equals("Shuttle/Share")) {
                    isSharedRide = false;
                    vehicleTypes = sessionManager.getVehicleTypes();
                    String name = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
                    vehicleOptionsEditText.setVisibility(View.GONE);
                    vehicleTypeEditText.setText(name);
                } else {
                    isSharedRide = true;
                    vehicleTypeEditText.setText(sessionManager.getProvider().getSharedVehicle().getName());
                    vehicleOptionsEditText.setVisibility(View.VISIBLE);
                    vehicleOptionsEditText.setText(AppUtils.formatVehicleOptions(vehicleCategory, vehicleSubCategory, vehicleOption));
                }
            }
        };
        pendingCount = 0;
        pendingItems = new ArrayList<>();
    }
}
