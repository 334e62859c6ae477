/*
 * Runs a fare-quote screen: a map plus a form where the user picks a pickup, a dropoff, optional
 * stops, a vehicle and a point-to-point or hourly trip, and the screen shows the price returned by
 * the server. onCreateView binds the views and starts the map load, and onActivityCreated then
 * creates the empty locations, loads settings and registers the callbacks the host activity uses
 * to return picker and vehicle results. Each pickup, dropoff, stop or vehicle change goes through
 * refreshRate, which builds a RateRequest in buildRateRequest and sends it through ApiManager;
 * rateCallback then fills the price labels. Map markers drive routing: zoomToFitMarkers calls
 * requestRoute, whose DownloadTask and ParserTask draw the polyline and store the route distance
 * and duration that the next request carries. The stop rows, stops, stopLabels, stopMarkers,
 * stopCount and the static AppConstants.PREFS_MODE are shared state that the stop handlers must
 * keep index-aligned.
 */
package com.tornelix.gw.fragments;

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
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.Trip;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RouteParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map arrives in onMapReady after getMapAsync in
 * onCreateView. The host must be a MyRateActivity, because onActivityCreated casts getActivity()
 * to it to register the listeners.
 */
public class RateLookupFragment extends Fragment implements OnMapReadyCallback{
    /**
     * Opens BookRideActivity with the chosen locations and passenger counts, then finishes the
     * host.
     */
    private Button bookRideButton;
    /**
     * Static, so it holds the button of the most recently created instance; refreshRate also
     * passes it as the source view when it opens the vehicle screen.
     */
    public static Button rateButton;
    /**
     * ApiManager singleton that sends rate and vehicle-rate requests; it stays null until
     * onActivityCreated, so refreshRate must not run earlier.
     */
    private ApiManager rateManager = null;
    /**
     * Null until onMapReady; every marker and polyline call goes through it.
     */
    private GoogleMap map;
    /**
     * Read from shared preferences in onActivityCreated and copied into every RateRequest; empty
     * when nothing is saved.
     */
    private String sessionToken = "";
    private ArrayList<VehicleType> vehicleList = null;
    private View rootView = null;
    /**
     * AppState singleton from onActivityCreated; its rate type (0, 1 or 3) picks the price label,
     * and only type 3 turns on the hourly option and the duration fields of a request.
     */
    private AppState tripSettings = null;
    private ArrayList<VehicleType> vehicleOptions = null;
    /**
     * Default vehicle id from AppState, replaced by vehicleListener; buildRateRequest sends it
     * unless shuttle is set.
     */
    private String vehicleTypeId = null;
    public LinearLayout mainLayout, tripTypeLayout;
    private LinearLayout ratesLayout;
    LinearLayout hourlyLayout,pointToPointLayout,menuLogoLayout;
    RadioButton pointToPointRadio, hourlyRadio;
    TextView hourlyText;
    private TextView rateTitleText, rateText,disclaimerText;
    private DrawerLayout drawerLayout;
    private RelativeLayout ratePerHourLayout,minimumTimeLayout;
    private LinearLayout pickupLayout, dropoffLayout,vehicleTypeLayout;
    private TextView pickupText, dropoffText,vehicleTypeText,rateDescriptionText,ratePerHourText,minimumTimeText;
    private TextView shuttleShareText;
    private ImageView addStopButton;
    ImageView headerImage;
    /**
     * True while an hourly trip is chosen; it changes the request and summary only when the rate
     * type is 3.
     */
    private boolean hourlyMode;
    ProviderSettings userProfile = null;
    /**
     * Both start as empty locations in onActivityCreated; an address type of -1 means nothing is
     * picked yet, and refreshRate and validateInputs test for that.
     */
    private Location2 pickupLocation = null, dropoffLocation = null;
    /**
     * Name TextViews of the stop rows, index-aligned with stops, so setStopText can write stop i
     * into stopLabels.get(i).
     */
    private ArrayList<TextView> stopLabels;
    /**
     * One Location2 per stop in display order; addStopClick appends an empty entry before the
     * picker opens, and the picker callback fills it by index.
     */
    private List<Location2> stops = null;
    /**
     * stopCount is the number of stop rows added and gives each new row its 1-based id;
     * selectedStopId is the id of the last clicked row or layout, which openLocationPicker
     * compares with the layout ids.
     */
    private int stopCount = 0, selectedStopId = 0;
    /**
     * Each marker is removed and re-added when its location changes; zoomToFitMarkers includes
     * every marker here except currentLocationMarker.
     */
    Marker pickupMarker,dropoffMarker,currentLocationMarker,routeLabelMarker;
    Polyline routePolyline;
    /** Request code  Location*/
    private final int locationPermissionRequest = 1001;
    private final String logTag = "MyRateLookupFragment";
    /**
     * A stop's old marker is removed at index stopNumber − 1, while new stop markers are appended
     * at the end of the list.
     */
    ArrayList<Marker> stopMarkers = new ArrayList<>();
    /**
     * "H:MM" text written by the popup's Done button, for example "2:30"; it stays empty until
     * Done is pressed in hourly mode, and every parser here treats empty as zero.
     */
    String hourlyDuration;
    Location currentLocation;
    /**
     * Set to true by requestLocationPermission when permission is already held, or by a granted
     * result; fetchLastLocation does nothing while it is false.
     */
    boolean locationPermitted;
    com.google.android.gms.location.places.GeoDataClient locationClient;
    com.google.android.gms.location.places.PlaceDetectionClient settingsClient;
    /**
     * Source of the last known device location used by fetchLastLocation.
     */
    FusedLocationProviderClient locationProvider;
    /**
     * Dimming overlay shown while the time popup is open and hidden by its Done button.
     */
    View popupMask;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; views
     * and settings are bound later, in onCreateView and onActivityCreated.
     */
    public RateLookupFragment(){
        rateManager = null;
        sessionToken = "";
        hourlyDuration="";
        vehicleList = null;
        rootView = null;
        tripSettings = null;
        vehicleOptions = null;
        vehicleTypeId = null;
        pickupLayout = null;
        pickupText = null;
        dropoffLayout = null;
        dropoffText = null;
        userProfile = null;
        headerImage = null;
        hourlyMode = false;
        rateDescriptionText = null;
        ratePerHourLayout = null;
        ratePerHourText = null;
        minimumTimeLayout = null;
        minimumTimeText = null;
        rateText = null;
        rateTitleText = null;
        rateDescriptionText = null;
        addStopButton = null;
        stops = null;
        stopLabels = null;
        selectedStopId = 0;
        ratesLayout = null;
        stopCount = 0;
        disclaimerText = null;
        mainLayout = null;
        tripTypeLayout = null;
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
     * so the result rounds: 11 dp at density 1.5 gives 16.5 + 0.5 = 17 px, and at density 2.0
     * gives 22 + 0.5 = 22 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5F);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Current Fragment", logTag);
        // Inflate the layout for this fragment
        AppUtils.selectedMenuIndex = 3;
        rootView = inflater.inflate(R.layout.rate_lookup,null);
        AppUtils.setupNavMenuVisibility(rootView,getActivity());
        setHasOptionsMenu(true);
        locationClient = com.google.android.gms.location.places.Places.getGeoDataClient(getActivity(), null);
        settingsClient = com.google.android.gms.location.places.Places.getPlaceDetectionClient(getActivity(), null);
        // construct the Location provider
        locationProvider = LocationServices.getFusedLocationProviderClient(getActivity());
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread; until then map is null.
        mapFragment.getMapAsync(this);

        bookRideButton = (Button) rootView.findViewById(R.id.btnBookRide);
        // Every view that opens the location picker is found here and bound to a handler; the
        // view's id tells openLocationPicker which location to edit.
        bookRideButton.setOnClickListener(bookRideClick);
        vehicleTypeLayout = ((LinearLayout)rootView.findViewById(R.id.llVehicleType));
        vehicleTypeLayout.setOnClickListener(vehicleClick);
        // vehicle type text
        vehicleTypeText = (TextView)vehicleTypeLayout.findViewById(R.id.tvVehicleTypeData);
        shuttleShareText = (TextView)vehicleTypeLayout.findViewById(R.id.tvShuttleShareData);
        // pickup
        tripTypeLayout = (LinearLayout)rootView.findViewById(R.id.llTripType);
        popupMask = (View)rootView.findViewById(R.id.vPopupMask);
        // Tapping the trip-type row opens the point-to-point/hourly popup.
        tripTypeLayout.setOnClickListener(pointToPointClick);
        pickupLayout = (LinearLayout)rootView.findViewById(R.id.llPickupLocation);
        // Pickup and dropoff share locationClick; only the clicked layout's id tells them apart.
        pickupLayout.setOnClickListener(locationClick);
        pickupText = (TextView)pickupLayout.findViewById(R.id.tvPickupLocationData);
        // end pickup
        userProfile = new ProviderSettings();

        // dropoff
        dropoffLayout = (LinearLayout)rootView.findViewById(R.id.llDropoffLocation);
        dropoffLayout.setOnClickListener(locationClick);
        dropoffText = (TextView)dropoffLayout.findViewById(R.id.tvDropoffLocationData);
        // end dropoff
        ratesLayout = (LinearLayout)rootView.findViewById(R.id.llRatesMain);
        addStopButton = (ImageView)rootView.findViewById(R.id.ivAddStop);
        addStopButton.setOnClickListener(addStopClick);
        stops = new ArrayList<Location2>();
        stopLabels = new ArrayList<TextView>();
        rateButton = (Button) rootView.findViewById(R.id.btnnn);
        // This button runs getRateClick, which rebuilds the stop rows rather than sending a
        // request.
        rateButton.setOnClickListener(getRateClick);
        // page header
        headerImage = (ImageView) rootView.findViewById(R.id.ImageView01);
        // end page header
        // rates
        hourlyLayout = (LinearLayout)rootView.findViewById(R.id.llHourly);
        rateDescriptionText = (TextView) rootView.findViewById(R.id.tvRateRideDescription);
        ratePerHourLayout = (RelativeLayout) rootView.findViewById(R.id.rlRatePerHour);
        ratePerHourText = (TextView) rootView.findViewById(R.id.tvRatePerHourPrice);
        minimumTimeLayout = (RelativeLayout) rootView.findViewById(R.id.rlMinimumTime);
        minimumTimeText = (TextView) rootView.findViewById(R.id.tvMinimumTime);
        rateText = (TextView) rootView.findViewById(R.id.tvRate);
        rateTitleText = (TextView) rootView.findViewById(R.id.tvRateTitle);
        rateDescriptionText = (TextView) rootView.findViewById(R.id.tvRateRideDescription);
        disclaimerText = (TextView) rootView.findViewById(R.id.tvRateDisclaimer);
        // end rates

        // point-to-point
        pointToPointLayout = (LinearLayout) rootView.findViewById(R.id.llPointToPoint);
        pointToPointRadio = (RadioButton) rootView.findViewById(R.id.rbPointToPoint);
        // hourlyMode is false on a fresh instance, so point-to-point starts checked.
        if (!hourlyMode){
            pointToPointRadio.setChecked(true);
        }
        // end point-to-point
        // hourly
        hourlyLayout = (LinearLayout)rootView.findViewById(R.id.llHourly);
        hourlyLayout.setOnClickListener(hourlyClick);

        hourlyRadio = (RadioButton) rootView.findViewById(R.id.rbHourly);
        hourlyText = (TextView) rootView.findViewById(R.id.tvHourly);
        // end hourly

        pointToPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if current mode is hourly
                if (hourlyMode){
                    // switch to point-to-point
                    hourlyMode = false;
                    updateSummary();
                    pointToPointRadio.setChecked(true);
                    hourlyRadio.setChecked(false);
                    hourlyText.setText("Hourly");
                    refreshRate(true,false);
                }
            }
        });

        menuLogoLayout = (LinearLayout)rootView.findViewById(R.id.llMenuLogo);
        // Opens the company info screen and closes the navigation drawer.
        menuLogoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
            }
        });

        // nav menu
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        ListView lvLeftMenu = (ListView)rootView.findViewById(R.id.lst_menu_items);
        lvLeftMenu.setAdapter(new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems));
        // Hands the tapped position to AppUtils, which navigates and can close the drawer.
        lvLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.navigateToMenuItem(getActivity(), position, drawerLayout);
            }
        });
        // end nav menu

        return rootView;
    }

    /**
     * When fine location is already granted it sets the flag at once. Otherwise it asks through
     * the activity, so the answer goes to the activity's onRequestPermissionsResult, and the flag
     * is left unchanged here.
     */
    private void requestLocationPermission(){
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationPermitted = true;
        } else {
            // Request permission to access the device's fine location.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                    locationPermissionRequest);
        }
    }
    /**
     * Returns early until onMapReady has stored the map. With permission it only hides the
     * my-location button. Without it, it turns off the location layer, forgets currentLocation and
     * asks again. setMyLocationEnabled can throw SecurityException without permission, so that is
     * caught and logged.
     */
    private void updateLocationLayer(){
        // Updates the map's location controls and requests the location permission when it is missing.
        if (map == null) {
            return;
        }
        try{
            if (locationPermitted) {
                map.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                currentLocation=null;
                requestLocationPermission();
            }
        }catch (SecurityException ex){
            Log.e("Exception: %s", ex.getMessage());
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        locationPermitted=false;
        if (requestCode == locationPermissionRequest) {
            // Request for location permission.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermitted=true;
            }
        }
        updateLocationLayer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.get_rate_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //set default map style
        this.map = googleMap;
        this.map.setMaxZoomPreference(100.0f);
        this.map.setMinZoomPreference(0.0f);
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        // enable location if allow
        requestLocationPermission();
        updateLocationLayer();
        // get current location and zoom to current location
        fetchLastLocation();
        try{
            if (pickupMarker!=null)
                pickupMarker.remove();
            pickupMarker = this.map.addMarker(new MarkerOptions()
                    .title("Pickup")
                    .icon(AppUtils.getMapPinIcon(5000))
                    .position(new LatLng(pickupLocation.getCoordinate().getLatitude(),pickupLocation.getCoordinate().getLongitude())));
            zoomToFitMarkers();
        }
        catch(Exception ex){AppUtils.logException(ex);}
        try{
            if (dropoffMarker!=null)
                dropoffMarker.remove();
            dropoffMarker = this.map.addMarker(new MarkerOptions()
                    .title("Dropoff")
                    .icon(AppUtils.getMapPinIcon(5001))
                    .position(new LatLng(dropoffLocation.getCoordinate().getLatitude(),dropoffLocation.getCoordinate().getLongitude())));
            zoomToFitMarkers();
        }
        catch(Exception ex){AppUtils.logException(ex);}
    }

    /**
     * Fits the camera to every pickup, dropoff, stop and route-label marker with 150 px of
     * padding. LatLngBounds.Builder.build throws when no point was included, so callers either
     * catch the exception or check first that a marker exists. It also asks for a new route, so
     * each marker change redraws the route.
     */
    private void zoomToFitMarkers(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder() ;
        if (pickupMarker!=null) builder.include(pickupMarker.getPosition()) ;
        if (dropoffMarker!=null) builder.include(dropoffMarker.getPosition()) ;
        for (Marker m: stopMarkers){
            builder.include(m.getPosition());
        }
        if (routeLabelMarker!=null) builder.include(routeLabelMarker.getPosition()) ;

        int padding = 150 ; // offset from edges of the map in pixels
        CameraUpdate cu;
        cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        requestRoute();
        map.animateCamera(cu);
    }
    /*request directions*/
    private void requestRoute(){
        // A route needs both ends; stop markers are passed as waypoints together with userProfile,
        // and AppUtils builds the URL. The download and parse run as two chained AsyncTasks.
        if(pickupMarker!=null&&dropoffMarker!=null) {
            String url = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(), dropoffMarker.getPosition(), stopMarkers, userProfile);
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.execute(url);
        }
    }

    // Moves the camera to the device's last known location and marks it.
    private void fetchLastLocation(){
        try {
            if (locationPermitted) {
                Task<Location> locationResult = locationProvider.getLastLocation();
                locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            currentLocation = task.getResult();
                            if (currentLocation != null) {
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 15.0F));
                                currentLocationMarker = map.addMarker(new MarkerOptions()
                                        .title("Current Location")
                                        .icon(AppUtils.getMapPinIcon(5002))
                                        .position(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude())));

                            }
                        } else {
                            Log.d(logTag, "Current location is null. Using defaults.");
                            Log.e(logTag, "Exception: %s", task.getException());
                            map.getUiSettings().setMyLocationButtonEnabled(false);
                        }

                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }


    /**
     * Writes the text into stopLabels at the 0-based stopId. The rate is refreshed only when
     * pickup and dropoff both show text that is more than the R.string.blank placeholder;
     * replacing the placeholder with "" is what turns a placeholder-only field into an empty one.
     */
    protected void setStopText(String location, int stopId){
        TextView stopText = new TextView(getActivity());
        stopText = stopLabels.get(stopId);
        stopText.setText(location);

        if (!pickupText.getText().toString().replace(getString(R.string.blank),"").isEmpty() &&
                !dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()){
            refreshRate(true, false);
        }
    }

    /**
     * Builds one request, which also updates the summary line, and uses it for up to three
     * actions. The price is asked for only when pickup and dropoff both have an address type other
     * than -1. checkAddress clears the vehicle list fields and asks for vehicle rates whatever the
     * addresses. showVehicles opens the vehicle screen.
     */
    protected void refreshRate(boolean checkAddress, boolean showVehicles){
        RateRequest request = buildRateRequest();
        if (pickupLocation.getAddressType() != -1 && dropoffLocation.getAddressType() != -1) {
            rateManager.getRate(getActivity(),rateCallback, request);
        }
        if (checkAddress){
            AppUtils.clearFormFields(vehicleList);
            rateManager.getVehicleRates(getActivity(), request);
        }
        if (showVehicles){
            vehicleClick.onClick(rateButton);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        RateRequest request = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                // toggle the navigation drawer
                if(!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                }
                else{
                    drawerLayout.closeDrawers();
                }
                return true;
            case R.id.menu_getRate:
                request = buildRateRequest();
                if (validateInputs()) {
                    rateManager.getRate(getActivity(), rateCallback, request);
                    rateManager.getVehicleRates(getActivity(), request);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens the popup for choosing between point to point and hourly*/
    private View.OnClickListener pointToPointClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTimePopup(v);
        }
    };
    /**
     * Sets hourly mode and the radios before opening the popup, so the popup opens with the hourly
     * row selected. The rate is not refreshed until Done is pressed.
     */
    private View.OnClickListener hourlyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // switch to hourly mode
            pointToPointRadio.setChecked(false);
            hourlyRadio.setChecked(true);
            hourlyMode = true;
            showTimePopup(v);
        }
    };
    /**
     * Updates the summary when a non-empty field loses focus*/
    private View.OnFocusChangeListener timeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus){
                if (!((TextView)v).getText().toString().isEmpty())
                    updateSummary();
            }
        }
    };


    /**
     * Adds one row per entry in stops, just after the pickup layout at offset i + 1, so row order
     * matches list order. Each row gets id i + 1, the 1-based stop number that stopClick and
     * openLocationPicker turn back into index id − 1. stopLabels must be cleared first so the new
     * name labels line up with stops. Names start empty until redrawStops fills them.
     */
    public void addStopViews(){
        if (stops.size() > 0) {
            for (int i = 0; i < stops.size(); i++) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 1, 0, 0);
                LinearLayout stopLayout = new LinearLayout(getActivity());
                stopLayout.setLayoutParams(llp);
                stopLayout.setBackgroundResource(R.drawable.white_button_press);
                stopLayout.setOrientation(LinearLayout.HORIZONTAL);
                stopLayout.setId(i + 1);
                stopLayout.setPadding(0, 6, 0, 6);
                stopLayout.setBaselineAligned(true);
                stopLayout.setOnClickListener(stopClick);
                // stop text
                LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llpText.weight = 1;
                LinearLayout stopTextLayout = new LinearLayout(getActivity());
                stopTextLayout.setLayoutParams(llpText);
                stopTextLayout.setOrientation(LinearLayout.VERTICAL);
                stopTextLayout.setId(stopCount);
                LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsTextView.setMargins(5, 4, 16, 0);
                TextView stopLabel = new TextView(getActivity());
                stopLabel.setLayoutParams(layoutParamsTextView);
                stopLabel.setGravity(Gravity.CENTER_VERTICAL);
                stopLabel.setText("Stop #" + (i + 1));
                stopLabel.setTextAppearance(getActivity(), R.style.StopStyle);
                stopLabel.setTextColor(Color.parseColor("#333333"));
                stopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.default_text_size));
                stopLabel.setId(stopCount);
                stopTextLayout.addView(stopLabel);
                TextView stopLabelName = new TextView(getActivity());
                stopLabelName.setLayoutParams(layoutParamsTextView);
                stopLabelName.setGravity(Gravity.CENTER_VERTICAL);
                stopLabelName.setTextColor(getResources().getColor(R.color.purple));
                stopLabelName.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_location_data));
                stopLabelName.setId(i);
                stopTextLayout.addView(stopLabelName);
                // end stop text
                LinearLayout.LayoutParams llpImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llpImage.gravity = Gravity.CENTER_VERTICAL;
                llpImage.weight = 0;
                ImageView arrowIcon = new ImageView(getActivity());
                arrowIcon.setLayoutParams(llpImage);
                // adding diff padding as per the screen size
                int presentDensity = getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;
                int pixPadding=45;
                if(presentDensity==Configuration.SCREENLAYOUT_SIZE_XLARGE){
                    pixPadding=23;
                }else if(presentDensity==Configuration.SCREENLAYOUT_SIZE_LARGE){
                    pixPadding=45;
                }else{
                    pixPadding=68;
                }
                arrowIcon.setPadding(0, 7, pixPadding, 7);
                arrowIcon.setImageResource(R.drawable.arrow);
                arrowIcon.setBaselineAlignBottom(true);
                // end stop icon
                stopLayout.addView(stopTextLayout);
                stopLayout.addView(arrowIcon);
                // PREFS_MODE doubles as the current stop number that removeLastStop and
                // openLocationPicker read. After this loop it holds the last 1-based stop number,
                // stops.size().
                AppConstants.PREFS_MODE = i + 1;
                stopLabels.add(stopLabelName);
                // With pickup at child index 0, stops 1, 2 and 3 go to indexes 1, 2 and 3, above
                // whatever followed pickup.
                ratesLayout.addView(stopLayout,ratesLayout.indexOfChild(pickupLayout)+i+1);
            }
        }
    }

    /**
     * Removes all stop rows at once: the stops.size() children that follow pickup. It then drops
     * the marker and the stops entry at PREFS_MODE − 1, clears stopLabels and decrements
     * stopCount. PREFS_MODE must hold the 1-based number of the stop to drop; for example, after
     * addStopViews built three rows it is 3, so index 2 goes.
     */
    private void removeLastStop(){
        int stopsCount = stops.size();
        ratesLayout.removeViews(ratesLayout.indexOfChild(pickupLayout)+1, stopsCount);
        // remove marker
        if (stopMarkers.size() > AppConstants.PREFS_MODE-1 && stopMarkers.get(AppConstants.PREFS_MODE-1)!=null) {
            stopMarkers.get(AppConstants.PREFS_MODE-1).remove();
            stopMarkers.remove(AppConstants.PREFS_MODE - 1);
        }
        // The camera is refitted only when some marker is left, because building bounds from no
        // points throws.
        if (pickupMarker != null || dropoffMarker != null || !stopMarkers.isEmpty() || routeLabelMarker != null)
            zoomToFitMarkers();
        stopLabels.clear();
        stops.remove(AppConstants.PREFS_MODE - 1);
        stopCount--;
    }

    /**
     * Formats each stop: address type 0 uses the street formatter and any other type uses the
     * airport formatter. Each setStopText call can send a rate refresh when pickup and dropoff are
     * shown, so n stops can trigger up to n refreshes.
     */
    private void redrawStops(){
        // redraw stops
        String displayAddress;
        for (int i=0;i<stops.size();i++)
        {
            if (stops.get(i).getAddressType() == 0)
                displayAddress = Location2.formatAddress(stops.get(i).getLandmarkName(), stops.get(i).getBuildingNumber(), stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(), stops.get(i).getPostalCode());
            else
                displayAddress = AddressFormatter.formatAirportAddress(getActivity(), stops.get(i).getAirportName(), stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(), stops.get(i).getAirlineName(), stops.get(i).getFlightNumber());

            setStopText(displayAddress, i);
        }
    }

    /**
     * The clicked view is ivAddStop, so selectedStopId makes openLocationPicker take the new-stop
     * branch. An empty location is appended first so that the picker result has an entry in stops
     * to fill.
     */
    private View.OnClickListener addStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the add-stop icon, so openLocationPicker later takes its new-stop branch.
            selectedStopId = v.getId();
            // The incremented count is the new stop's 1-based number; it is used as the row id, in
            // the label text, in PREFS_MODE and in the insertion offset.
            stopCount++;
            stops.add(AppUtils.createEmptyLocation());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0,1,0,0);
            LinearLayout stopLayout = new LinearLayout(getActivity());
            stopLayout.setLayoutParams(llp);
            stopLayout.setBackgroundResource(R.drawable.white_button_press);
            stopLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A later tap on this row passes this id to stopClick, which treats it as the stop
            // number.
            stopLayout.setId(stopCount);
            stopLayout.setPadding(0,6,0,6);
            stopLayout.setBaselineAligned(true);
            stopLayout.setOnClickListener(stopClick);
            // stop text
            LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llpText.weight = 1;
            LinearLayout stopTextLayout = new LinearLayout(getActivity());
            stopTextLayout.setLayoutParams(llpText);
            stopTextLayout.setOrientation(LinearLayout.VERTICAL);
            stopTextLayout.setId(stopCount);
            LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsTextView.setMargins(5, 4, 16, 0);
            TextView stopLabel = new TextView(getActivity());
            stopLabel.setLayoutParams(layoutParamsTextView);
            stopLabel.setGravity(Gravity.CENTER_VERTICAL);
            stopLabel.setText("Stop #" + stopCount);
            stopLabel.setTextAppearance(getActivity(), R.style.StopStyle);
            stopLabel.setTextColor(Color.parseColor("#333333"));
            stopLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.default_text_size));
            stopLabel.setId(stopCount);
            stopTextLayout.addView(stopLabel);
            TextView stopNameLabel = new TextView(getActivity());
            stopNameLabel.setLayoutParams(layoutParamsTextView);
            stopNameLabel.setGravity(Gravity.CENTER_VERTICAL);
            stopNameLabel.setTextColor(getResources().getColor(R.color.purple));
            stopNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_location_data));
            stopNameLabel.setId(stopCount);
            stopTextLayout.addView(stopNameLabel);
            // end stop text
            LinearLayout.LayoutParams llpImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llpImage.gravity = Gravity.CENTER_VERTICAL;
            llpImage.weight = 0;
            ImageView arrowIcon = new ImageView(getActivity());
            arrowIcon.setLayoutParams(llpImage);
            // adding diff padding as per the screen size
            int presentDensity = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            int pixPadding=45;
            if(presentDensity==Configuration.SCREENLAYOUT_SIZE_XLARGE){
                pixPadding=23;
            }else if(presentDensity==Configuration.SCREENLAYOUT_SIZE_LARGE){
                pixPadding=45;
            }else{
                pixPadding=68;
            }
            arrowIcon.setPadding(0,7,pixPadding,7);
            arrowIcon.setImageResource(R.drawable.arrow);
            arrowIcon.setId(stopCount);
            arrowIcon.setBaselineAlignBottom(true);
            // end stop icon
            stopLayout.addView(stopTextLayout);
            stopLayout.addView(arrowIcon);
            AppConstants.PREFS_MODE=stopCount;
            stopLabels.add(stopNameLabel);
            // Pickup index + stopCount places the row after the existing stop rows; with two
            // earlier stops and pickup at 0, stop 3 goes to index 3.
            ratesLayout.addView(stopLayout,ratesLayout.indexOfChild(pickupLayout)+stopCount);
            // When device location is off, a confirmation dialog offers two paths: one listener
            // opens the system location settings and the other continues to the picker. Otherwise
            // the picker opens directly.
            if (AppUtils.isLocationDisabled(getActivity()))
            {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationPicker(selectedStopId);
                    }
                });
            }
            else {
                // open location page
                openLocationPicker(selectedStopId);
            }
        }
    };

    /**
     * The row id is the 1-based stop number and is copied into PREFS_MODE, which removeLastStop
     * and the picker's STOP_ID read. Because a row id is a small number and not one of the layout
     * resource ids, openLocationPicker takes its final, existing-stop branch.
     */
    private View.OnClickListener stopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedStopId = v.getId();
            AppConstants.PREFS_MODE=selectedStopId;
            if (AppUtils.isLocationDisabled(getActivity()))
            {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationPicker(selectedStopId);
                    }
                });
            }
            else {
                // open location page
                openLocationPicker(selectedStopId);
            }
        }
    };
    /**
     * Despite its name, this rebuilds the stop rows. removeLastStop drops the stop PREFS_MODE
     * points to and every row, addStopViews re-adds rows for the remaining stops, and redrawStops
     * refills their names. The order matters: stopLabels is cleared before the rows are re-added
     * and must be full before the names are written.
     */
    public View.OnClickListener getRateClick  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeLastStop();
            addStopViews();
            redrawStops();
        }
    };

    /**
     * The clicked view is the pickup or dropoff layout, and openLocationPicker branches on its id;
     * the location-settings dialog works as in addStopClick.
     */
    private View.OnClickListener locationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedStopId = v.getId();
            if (AppUtils.isLocationDisabled(getActivity()))
            {
                AppUtils.showAirportNearbyDialog(getActivity(), getString(R.string.confirm_about_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationPicker(selectedStopId);
                    }
                });
            }
            else {
                // open location page
                openLocationPicker(selectedStopId);
            }
        }
    };

    /**
     * Passes both locations as serializable extras, the displayed address and vehicle texts, the
     * shuttle flag and the passenger and bag counts. The host is then finished, so Back does not
     * return to this screen.
     */
    private View.OnClickListener bookRideClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), BookRideActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("pickupLocation", pickupLocation);
            b.putSerializable("dropoffLocation",dropoffLocation);
            intent.putExtras(b);
            intent.putExtra("addressString",pickupText.getText().toString());
            intent.putExtra("addressDropoffString",dropoffText.getText().toString());
            intent.putExtra("vehicleType",vehicleTypeText.getText().toString());
            intent.putExtra("Shuttle/Share",shuttle);
            intent.putExtra("ADULTS",adults);
            intent.putExtra("CHILDREN",children);
            intent.putExtra("BAGS",bags);
            startActivity(intent);
            getActivity().finish();
        }
    };
    // callback returned by select address activity
    private MyMapActivity.BookingCallback stopListener  = new MyMapActivity.BookingCallback(){
        @Override
        public void onBookingConfirmed(int addressType, String securityCode,
                                       String streetName, String buildingNumber, String city,String state, String postalCode,
                                       String airportName,String airportCode,String airlineCode,String airlineName,String flightNumber,int stopId,
                                       String hotspotInfo,int hotspotId,GeoPoint selectedGeopoint, String notes) {
            // stopId arrives 1-based, as openLocationPicker sends PREFS_MODE as STOP_ID; stop 2
            // maps to index 1 in stops and stopLabels.
            int selectedStopId = stopId - 1;
            // set marker of stop
            try {
                // The old marker at that index is removed and the new one is appended, and the
                // camera refit also requests a new route.
                if (stopMarkers.size() > selectedStopId && stopMarkers.get(selectedStopId) != null){
                    stopMarkers.get(selectedStopId).remove();
                    stopMarkers.remove(selectedStopId);
                }
                stopMarkers.add(map.addMarker(new MarkerOptions()
                        .snippet(String.valueOf(selectedStopId))
                        .icon(AppUtils.getMapPinIcon(5004))
                        .title("Stop " + selectedStopId)
                        .position(new LatLng(selectedGeopoint.getLatitude(), selectedGeopoint.getLongitude()))));
                zoomToFitMarkers();
            }
            catch(Exception ex){AppUtils.logException(ex);}
            try{
                stops.get(selectedStopId).setNotes(notes);
            } catch(Exception ex){AppUtils.logException(ex);}
            String displayAddress;
            // Address type 0 stores street fields; any other value stores airport fields and the
            // meeting point code, and the stored type becomes 1. Both branches store the
            // coordinate that buildRateRequest later sends.
            if (addressType == 0) {
                stops.get(selectedStopId).setAddressType(0);
                stops.get(selectedStopId).setLandmarkName(securityCode);
                stops.get(selectedStopId).setBuildingNumber(buildingNumber);
                stops.get(selectedStopId).setStreet(streetName);
                stops.get(selectedStopId).setCity(city);
                stops.get(selectedStopId).setState(state);
                stops.get(selectedStopId).setPostalCode(postalCode);
                stops.get(selectedStopId).setNotes(hotspotInfo);
                stops.get(selectedStopId).setCoordinate(selectedGeopoint);
                displayAddress = Location2.formatAddress(stops.get(selectedStopId).getLandmarkName(), stops.get(selectedStopId).getBuildingNumber(), stops.get(selectedStopId).getStreet(), stops.get(selectedStopId).getCity(), stops.get(selectedStopId).getState(), stops.get(selectedStopId).getPostalCode());
            } else {
                stops.get(selectedStopId).setAddressType(1);
                stops.get(selectedStopId).setAirportName(airportName);
                stops.get(selectedStopId).setAirportCode(airportCode);
                stops.get(selectedStopId).setAirlineCode(airlineCode);
                stops.get(selectedStopId).setAirlineName(airlineName);
                stops.get(selectedStopId).setFlightNumber(flightNumber);
                stops.get(selectedStopId).setNotes(hotspotInfo);
                stops.get(selectedStopId).setMeetPointCode(hotspotId);
                stops.get(selectedStopId).setCoordinate(selectedGeopoint);
                displayAddress = AddressFormatter.formatAirportAddress(getActivity(), stops.get(selectedStopId).getAirportName(), stops.get(selectedStopId).getAirportCode(), stops.get(selectedStopId).getAirlineCode(), stops.get(selectedStopId).getAirlineName(), stops.get(selectedStopId).getFlightNumber());
            }

            // Updates the stop's label and refreshes the rate when pickup and dropoff are shown.
            setStopText(displayAddress, selectedStopId);
        }

        @Override
        public void onBookingScheduled(int addressType, String securityCode,
                                       String streetName, String buildingNumber, String city, String state,
                                       String postalCode, String airportName, String airportCode,
                                       String airlineCode, String airlineName, String flightNumber, String hotspotInfo,
                                       int hotspotId, GeoPoint selectedGeopoint,String notes, Date scheduleTime) {
            // set marker of pickup
            try{
                if (pickupMarker!=null)
                    pickupMarker.remove();
                pickupMarker = map.addMarker(new MarkerOptions()
                        .title("Pickup")
                        .icon(AppUtils.getMapPinIcon(5000))
                        .position(new LatLng(selectedGeopoint.getLatitude(), selectedGeopoint.getLongitude())));
                zoomToFitMarkers();
            }
            catch(Exception ex){AppUtils.logException(ex);}
            try{
                pickupLocation.setNotes(notes);
            } catch(Exception ex){AppUtils.logException(ex);}
            if (addressType == 0) {
                pickupLocation.setAddressType(0);
                pickupLocation.setLandmarkName(securityCode);
                pickupLocation.setBuildingNumber(buildingNumber);
                pickupLocation.setStreet(streetName);
                pickupLocation.setCity(city);
                pickupLocation.setState(state);
                pickupLocation.setPostalCode(postalCode);
                pickupLocation.setNotes(hotspotInfo);
                pickupLocation.setCoordinate(selectedGeopoint);
                setPickupText(Location2.formatAddress(pickupLocation.getLandmarkName(), pickupLocation.getBuildingNumber(), pickupLocation.getStreet(), pickupLocation.getCity(), pickupLocation.getState(), pickupLocation.getPostalCode()));

            } else {
                pickupLocation.setAddressType(1);
                pickupLocation.setAirportName(airportName);
                pickupLocation.setAirportCode(airportCode);
                pickupLocation.setAirlineCode(airlineCode);
                pickupLocation.setAirlineName(airlineName);
                pickupLocation.setFlightNumber(flightNumber);
                pickupLocation.setNotes(hotspotInfo);
                pickupLocation.setMeetPointCode(hotspotId);
                pickupLocation.setCoordinate(selectedGeopoint);
                pickupLocation.setFlightTime(scheduleTime);
                setPickupText(AddressFormatter.formatAirportAddress(getActivity(), pickupLocation.getAirportName(), pickupLocation.getAirportCode(), pickupLocation.getAirlineCode(), pickupLocation.getAirlineName(), pickupLocation.getFlightNumber()));
            }
        }

        @Override
        public void onBookingUpdated(int addressType, String securityCode,
                                     String streetName, String buildingNumber, String city, String state,
                                     String postalCode, String airportName, String airportCode,
                                     String airlineCode, String airlineName, String flightNumber, String hotspotInfo,
                                     int hotspotId, GeoPoint selectedGeopoint, String notes, Date scheduleTime) {
            // set marker of dropoff
            try{
                if (dropoffMarker!=null)
                    dropoffMarker.remove();
                dropoffMarker = map.addMarker(new MarkerOptions()
                        .title("Dropoff")
                        .icon(AppUtils.getMapPinIcon(5001))
                        .position(new LatLng(selectedGeopoint.getLatitude(), selectedGeopoint.getLongitude())));
                zoomToFitMarkers();
            }
            catch(Exception ex){AppUtils.logException(ex);}
            try{
                dropoffLocation.setNotes(notes);
            } catch(Exception ex){AppUtils.logException(ex);}
            if (addressType == 0) {
                dropoffLocation.setAddressType(0);
                dropoffLocation.setLandmarkName(securityCode);
                dropoffLocation.setBuildingNumber(buildingNumber);
                dropoffLocation.setStreet(streetName);
                dropoffLocation.setCity(city);
                dropoffLocation.setState(state);
                dropoffLocation.setPostalCode(postalCode);
                dropoffLocation.setNotes(hotspotInfo);
                dropoffLocation.setCoordinate(selectedGeopoint);
                setDropoffText(Location2.formatAddress(dropoffLocation.getLandmarkName(), dropoffLocation.getBuildingNumber(), dropoffLocation.getStreet(), dropoffLocation.getCity(), dropoffLocation.getState(), dropoffLocation.getPostalCode()));
            } else {
                dropoffLocation.setAddressType(1);
                dropoffLocation.setAirportName(airportName);
                dropoffLocation.setAirportCode(airportCode);
                dropoffLocation.setAirlineCode(airlineCode);
                dropoffLocation.setAirlineName(airlineName);
                dropoffLocation.setFlightNumber(flightNumber);
                dropoffLocation.setNotes(hotspotInfo);
                dropoffLocation.setMeetPointCode(hotspotId);
                dropoffLocation.setCoordinate(selectedGeopoint);
                dropoffLocation.setFlightTime(scheduleTime);
                setDropoffText(AddressFormatter.formatAirportAddress(getActivity(), dropoffLocation.getAirportName(), dropoffLocation.getAirportCode(), dropoffLocation.getAirlineCode(), dropoffLocation.getAirlineName(), dropoffLocation.getFlightNumber()));
            }

        }
    };
    /**
     * Checks, in order, the vehicle id, pickup, dropoff, vehicle text and each stop; the first
     * failure shows a dialog and returns false. Stop messages count from 1, so an unfilled third
     * stop reports "Stop #3". Any exception, such as a null vehicle id, shows the generic get-rate
     * error and also returns false.
     */
    private boolean validateInputs(){
        try {
            if (vehicleTypeId.equals("")) {
                AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.enter_vehicle_type), null);
                return false;
            }
            if (pickupLocation.getAddressType() == -1) {
                AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.enter_pickup_location), null);
                return false;
            }
            if (dropoffLocation.getAddressType() == -1) {
                AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.enter_dropoff_location), null);
                return false;
            }
            if (vehicleTypeText.getText().toString().equals("")) {
                AppUtils.showMessageDialog(getActivity(), "Get Rate", "Select a Vehicle Type", null);
                return false;
            }
            for (int i = 0; i < stops.size(); i++){
                if (stops.get(i).getAddressType() == -1){
                    AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.enter_stop_location) + " for Stop #" + (i+1), null);
                    return false;
                }
            }
        }  catch (Exception ex) {
            AppUtils.logException(ex);
            AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.error_get_rate), null);
            return false;
        }
        return true;
    }
    /**
     * Handles the rate reply by result code: 999 shows the price, -1000 shows the not-available
     * text, -100 shows the server's reason or that text, and any other code shows the result's
     * message. Rate type 0 shows the base rate, 1 shows the total, 3 shows the total plus, in
     * hourly mode, the hourly rate and minimum time; other types change no price field.
     */
    private ApiManager.ResultCallback rateCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse result){
            DecimalFormat df;
            if (result.getResultCode() == 999){
                if (result instanceof RateResult){
                    RateResult rates = ((RateResult)result);
                    // The currency symbol becomes a literal prefix of the "0.00" pattern, so with
                    // "$" a value of 42.5 prints as "$42.50".
                    df = new DecimalFormat(rates.getCurrencySymbol() + "0.00");
                    switch (tripSettings.getRateType()){
                        case 0:
                            rateTitleText.setText(getResources().getString(R.string.estimated_rate));
                            rateText.setText(df.format((double)rates.getRate()));
                            break;
                        case 1:
                            rateTitleText.setText(getResources().getString(R.string.estimated_total));
                            rateText.setText(df.format((double)rates.getTotal()));
                            break;
                        case 3:
                            rateTitleText.setText(getResources().getString(R.string.estimated_total));
                            rateText.setText(df.format((double)rates.getTotal()));
                            if (hourlyMode){
                                ratePerHourLayout.setVisibility(View.VISIBLE);
                                ratePerHourText.setText(String.valueOf(rates.getHourlyRate()));
                                minimumTimeLayout.setVisibility(View.VISIBLE);
                                // Splits the minimum minutes into hours and minutes: 150 gives "2
                                // hours 30 mins", 60 gives "1 hours", and 45 gives " 45 mins" with
                                // a leading space.
                                int minutes = rates.getMinimumMinutes(), hours = 0;
                                hours = minutes / 60;
                                minutes = minutes % 60;
                                String duration = (hours > 0?hours+" hours":"") + (minutes>0?" "+minutes+" mins":"");
                                minimumTimeText.setText(duration);
                            }
                            else{
                                ratePerHourLayout.setVisibility(View.GONE);
                                minimumTimeLayout.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            break;
                    }
                    // A null disclaimer leaves the view unchanged, an empty one hides it and any
                    // other text is shown.
                    if (rates.getDisclaimer() != null){
                        String disclaimer = rates.getDisclaimer();
                        if (disclaimer.equals("")){
                            disclaimerText.setVisibility(View.GONE);
                        }
                        else {
                            disclaimerText.setText(disclaimer);
                        }
                    }
                }
            }
            else if (result.getResultCode() == -1000){
                AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.rate_not_available), null);
            }
            else if (result.getResultCode() == -100){
                // A -100 reply is cast to RateResult; a non-empty reason is shown in an alert
                // whose OK button only closes it.
                RateResult rateResult = (RateResult)result;
                if (rateResult.getUnavailableReason() != null && !rateResult.getUnavailableReason().isEmpty()){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Get Rate")
                            .setMessage(rateResult.getUnavailableReason())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
                else {
                    AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.rate_not_available), null);
                }
            }
            else if (!result.getMessage().equals("")){
                // A message made only of whitespace gets the generic "An error occured" text
                // instead of being shown blank.
                if (result.getMessage() == null || result.getMessage().trim().length() == 0){
                    AppUtils.showMessageDialog(getActivity(), "Get Rate", "An error occured", null);
                    return;
                }
                AppUtils.showMessageDialog(getActivity(), "Get Rate", result.getMessage(), null);
            }
            else {
                AppUtils.showMessageDialog(getActivity(), "Get Rate", getString(R.string.rate_not_available), null);
            }

        }
    };

    /**
     * Opens the vehicle type screen*/
    private View.OnClickListener vehicleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), VehicleTypeActivity.class);
            intent.putExtra("VEHICLE_ID", vehicleTypeId);
            intent.putExtra("GetRateInput", buildRateRequest());
            getActivity().startActivityForResult(intent, 2105);
        }
    };
    /**
     * Defaults of one adult, no children and no bags; they are sent in every RateRequest and
     * passed to the picker and the booking screen.
     */
    boolean shuttle=false;
    int adults=1,children=0,bags=0;
    /**
     * Shuttle/share call back function (called from the vehicle type activity)
     */
    private VehicleTypeFragment.VehicleSelectedListener vehicleListener = new VehicleTypeFragment.VehicleSelectedListener() {
        @Override
        public void onVehicleSelected(String vehicleType, int adults, int children, int bags) {
            boolean updateRate = false;
            vehicleTypeId = vehicleType;
            vehicleOptions = tripSettings.getVehicleTypes();
            String selectedVehicle = AppUtils.findValueByKey(vehicleOptions, vehicleTypeId);
            vehicleTypeText.setText(selectedVehicle);
            refreshRate(false, false);

            // check for number of passengers and bags and refresh rate if different
            if (adults != RateLookupFragment.this.adults || children != RateLookupFragment.this.children || bags != RateLookupFragment.this.bags ){
                RateLookupFragment.this.adults = adults;
                RateLookupFragment.this.children = children;
                RateLookupFragment.this.bags = bags;
                updateRate = true;
            }

            // vehicleTypeId already equals vehicleType at this point, so this second refresh runs
            // only when the counts changed.
            if (!vehicleTypeId.equals(vehicleType) || updateRate){
                vehicleTypeId = vehicleType;
                refreshRate(false, false);
            }

            if (!vehicleType.equals("Shuttle/Share")){
                shuttle=false;
                shuttleShareText.setVisibility(View.GONE);
                vehicleTypeText.setText(selectedVehicle);
            }
            else{
                shuttle=true;
                vehicleTypeText.setText(tripSettings.getProviderSettings().getShuttleShareInfo().getDescription());
                shuttleShareText.setVisibility(View.VISIBLE);
                // Builds the passenger line: 2 adults, 1 child and 0 bags give "2 Adults , 1 Child
                // "; sections with zero children or bags are left out.
                String passengersString=(adults)+(adults>1?" Adults ":" Adult ");
                if(children>0){
                    passengersString=passengersString+", "+(children)+(children>1?" Children ":" Child ");
                }
                if(bags>0){
                    passengersString=passengersString+", "+(bags)+(bags>1?" Bags ":" Bag ");
                }
                shuttleShareText.setText(passengersString);
            }
        }
    };

    /**
     * Shows the pickup text and refreshes the rate only when the dropoff shows more than the
     * placeholder.
     */
    protected void setPickupText(String location_){
        pickupText.setText(location_);
        if (!dropoffText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
            refreshRate(true, false);
        }
    }

    /**
     * The hourly duration in minutes, capped at one day, as last computed by computeDuration.
     */
    private int durationMinutes = 0;

    /**
     * Parses "H:MM" into minutes and caps the value at 1440: "2:30" gives 120 + 30 = 150. An empty
     * string gives 0. The popup allows at most 23:45, which is 1425, so only text set elsewhere
     * can reach the cap.
     */
    protected void computeDuration(){
        int hrs = hourlyDuration.isEmpty()?0:Integer.parseInt(hourlyDuration.split(":")[0]),
                mins = hourlyDuration.isEmpty()?0:Integer.parseInt(hourlyDuration.split(":")[1]);
        int totalDuration = hrs * 60 + mins;
        if (durationMinutes != totalDuration){
            durationMinutes = (totalDuration <= (60 * 24))?totalDuration:(60*24);
        }
    }

    /**
     * Hours run 0–23 and the minute picker has indexes 0–3 shown as 0, 15, 30 and 45, and neither
     * wraps. A saved duration preselects both: "1:30" gives hour 1 and minute index 30 / 15 = 2.
     * The popup only stores multiples of 15, so the division is exact.
     */
    private void setupTimePickers(NumberPicker hourlyHour, NumberPicker hourlyMinute){
        hourlyHour.setMinValue(0);
        hourlyHour.setMaxValue(23);
        hourlyHour.setWrapSelectorWheel(false);
        String[] actualMinutes = new String[] {"0", "15", "30", "45" };
        hourlyMinute.setMinValue(0);
        hourlyMinute.setMaxValue(actualMinutes.length - 1);
        hourlyMinute.setDisplayedValues(actualMinutes);
        hourlyMinute.setWrapSelectorWheel(false);
        if (!hourlyDuration.isEmpty()){
            int hr = Integer.parseInt(hourlyDuration.split(":")[0]);
            int min = Integer.parseInt(hourlyDuration.split(":")[1]);
            hourlyHour.setValue(hr);
            hourlyMinute.setValue(min/15);
        }
    }

    /**
     * Builds the summary line from vehicle, duration and route. For example, "Sedan", hourly
     * "2:30" and two cities give "Sedan  |  2 hours 30 mins  |  CityA to CityB". The duration part
     * exists only for rate type 3: "PtP  |  " for point-to-point, and " 0 hours  |  " when hourly
     * has no duration.
     */
    private void updateSummary(){
        String rideDescription = "", duration = "", time = "";
        rideDescription =  vehicleTypeText.getText().toString().trim().length() > 0 ? vehicleTypeText.getText().toString().trim() + "  |  " : "";
        if (tripSettings.getRateType() == 3){
            String hrDur = "", minDur = "";
            if (hourlyMode){
                computeDuration();
                int hrs = hourlyDuration.isEmpty()?0:Integer.parseInt(hourlyDuration.split(":")[0]),
                        mins = hourlyDuration.isEmpty()?0:Integer.parseInt(hourlyDuration.split(":")[1]);
                hrDur = hrs>0 ? hrs + " hours " : "";
                minDur = mins>0 ? mins + " mins" : "";
                duration = hrDur + minDur;
                duration = duration.trim().length() > 0 ? duration += "  |  ": " 0 hours  |  ";
            }
            else duration = "PtP" + (true ? "  |  " : "");
        }
        String summary = "";
        time = "";
        // The airport code is used when the address type is 1 and the city otherwise. A null
        // location or city, or a city and airport code that are both empty, shows "blank"; the
        // airport code is read only when the city is empty.
        if (pickupLocation != null && pickupLocation.getCity()!=null && (!pickupLocation.getCity().isEmpty() || !pickupLocation.getAirportCode().isEmpty())){
            time = (pickupLocation.getAddressType() == 1)? pickupLocation.getAirportCode() + " to " : pickupLocation.getCity() + " to ";
        }
        else{
            time = "blank to ";
        }
        time += dropoffLocation!=null && dropoffLocation.getCity()!=null && (!dropoffLocation.getCity().isEmpty()||!dropoffLocation.getAirportCode().isEmpty())?(dropoffLocation.getAddressType()==1)?dropoffLocation.getAirportCode():dropoffLocation.getCity():"blank";
        summary = rideDescription + duration + time;
        rateDescriptionText.setText(summary);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.rate_lookup);
        // set the passenger listener for the main MyRateActivity aka the activity holder
        ((MyRateActivity) getActivity()).setPassengerListener(vehicleListener);
        // set the listener for subfragments in the main MyRateActivity aka the activity holder
        ((MyRateActivity) getActivity()).setAddressListener(stopListener);
        rateManager = ApiManager.getInstance();
        tripSettings = AppState.getInstance(getActivity());
        userProfile = tripSettings.getProviderSettings();
        vehicleOptions = tripSettings.getVehicleTypes();
        vehicleTypeId = tripSettings.getDefaultVehicleId();
        String rate = AppUtils.findValueByKey(vehicleOptions,vehicleTypeId);
        vehicleTypeText.setText(rate.equals("")?"":rate);
        // get saved session token
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        this.sessionToken = prefs.getString("SESSION_TOKEN", "");

        pickupLocation = AppUtils.createEmptyLocation();
        dropoffLocation = AppUtils.createEmptyLocation();


        if (userProfile.getHideVehicleType() == 1){
            // hide vehicle type
            vehicleTypeLayout.setVisibility(LinearLayout.GONE);
        }

        // set label text according to user settings
        try{
            switch (tripSettings.getRateType())
            {
                case 0:
                    rateTitleText.setText(getResources().getString(R.string.estimated_rate));
                    break;

                case 1:
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    break;

                case 3:
                    rateTitleText.setText(getResources().getString(R.string.estimated_total));
                    hourlyLayout.setVisibility(View.VISIBLE);
                    break;

                default:
                    return;
            }
            updateSummary();
        }
        catch(Exception ex){
            AppUtils.logException(ex);
        }
    }

    /**
     * Shows the dropoff text and refreshes the rate only when the pickup shows more than the
     * placeholder.
     */
    protected void setDropoffText(String location_){
        dropoffText.setText(location_);
        if (!pickupText.getText().toString().replace(getString(R.string.blank), "").isEmpty()) {
            refreshRate(true, false);
        }
    }

    /**
     * Builds a new request on every call, dated now, from the current locations, stops, vehicle
     * and passenger counts. It also redraws the summary line. Hourly fields are set only for rate
     * type 3. Route distance and duration are added once ParserTask has filled routeInfo with
     * three entries: summary text, distance and duration.
     */
    public RateRequest buildRateRequest()
    {
        RateRequest request = new RateRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(sessionToken);
        Trip trip = new Trip();
        //Shuttle/Share changes
        trip.setVehicleTypeId(shuttle?"1":vehicleTypeId);
        trip.setDate(new Date());
        trip.setPickupLocation(pickupLocation);
        trip.setDropoffLocation(dropoffLocation);
        trip.setStops(stops);
        trip.setAdults(adults);
        trip.setChildren(children);
        trip.setBags(bags);
        trip.setShuttle(shuttle);
        if (tripSettings.getRateType() == 3){
            if (hourlyMode){
                trip.setRideType(1);
                trip.setHourlyFlag(1);
                int durationInMinutes = 0;
                // hourlyDuration must be "H:MM" here, e.g. "1:15" gives 60 + 15 = 75 minutes. If
                // hourly mode is on before Done was ever pressed, the string is empty and the
                // duration is 0.
                if (!hourlyDuration.isEmpty()) {
                    durationInMinutes += Integer.parseInt(hourlyDuration.split(":")[0]) * 60;
                    durationInMinutes += Integer.parseInt(hourlyDuration.split(":")[1]);
                }
                trip.setDurationMinutes(durationInMinutes);
            }
            else {
                trip.setDurationMinutes(0);
                trip.setRideType(0);
                trip.setHourlyFlag(0);
            }
        }

        // values parsed from the directions response
        if (routeInfo != null && routeInfo.size() == 3){
            // Index 0 of routeInfo is the label text used by ParserTask; indexes 1 and 2 are the
            // distance and duration.
            trip.setRouteDistance((int)routeInfo.get(1));
            trip.setRouteDuration((int)routeInfo.get(2));
        }

        updateSummary();

        request.setTrip(trip);
        return request;
    }

    /**
     * Starts PickupDropoffLocationActivity through the activity, so the result reaches the host,
     * which passes it back through stopListener. Pickup uses request code 1001 and dropoff 1002,
     * each prefilled with its current fields. A new stop gets code 1003 with empty fields and type
     * -1. Any other id is treated as a 1-based stop number and opens that stop prefilled with code
     * 1003 and STOP_ID.
     */
    public void openLocationPicker(int viewId){
        Intent intent;
        if (viewId == R.id.llPickupLocation) {
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1100);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", pickupLocation.getAddressType());
            intent.putExtra("STREET_ON_MAP", pickupLocation.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", pickupLocation.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", pickupLocation.getCity());
            intent.putExtra("STATE_ON_MAP", pickupLocation.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", pickupLocation.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", pickupLocation.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", pickupLocation.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", pickupLocation.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", pickupLocation.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", pickupLocation.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4001);
            intent.putExtra("Shuttle/Share", shuttle);
            intent.putExtra("ADULTS", adults);
            intent.putExtra("CHILDREN", children);
            intent.putExtra("BAGS", bags);
            intent.putExtra("COUNTRY_CODE", pickupLocation.getCountryCode());
            getActivity().startActivityForResult(intent, 1001);
        }
        else if (viewId == R.id.llDropoffLocation) {
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1101);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", dropoffLocation.getAddressType());
            intent.putExtra("STREET_ON_MAP", dropoffLocation.getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", dropoffLocation.getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", dropoffLocation.getCity());
            intent.putExtra("STATE_ON_MAP", dropoffLocation.getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", dropoffLocation.getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", dropoffLocation.getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", dropoffLocation.getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", dropoffLocation.getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", dropoffLocation.getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffLocation.getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4001);
            intent.putExtra("Shuttle/Share", shuttle);
            intent.putExtra("ADULTS", adults);
            intent.putExtra("CHILDREN", children);
            intent.putExtra("BAGS", bags);
            intent.putExtra("COUNTRY_CODE", dropoffLocation.getCountryCode());
            getActivity().startActivityForResult(intent, 1002);
        }
        else if (viewId == R.id.ivAddStop) {
            // new stop, nothing to prefill
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", -1);
            intent.putExtra("STREET_ON_MAP", "");
            intent.putExtra("BUILDING_NUMBER_ON_MAP", "");
            intent.putExtra("CITY_ON_MAP", "");
            intent.putExtra("STATE_ON_MAP", "");
            intent.putExtra("POSTAL_CODE_ON_MAP", "");
            intent.putExtra("AIRPORT_NAME_ON_MAP", "");
            intent.putExtra("AIRPORT_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_CODE_ON_MAP", "");
            intent.putExtra("AIRLINE_NAME_ON_MAP", "");
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", "");
            intent.putExtra("TYPE_SCREEN", 4001);
            intent.putExtra("Shuttle/Share", shuttle);
            intent.putExtra("ADULTS", adults);
            intent.putExtra("CHILDREN", children);
            intent.putExtra("BAGS", bags);
            intent.putExtra("COUNTRY_CODE", "");
            getActivity().startActivityForResult(intent, 1003);
        }
        else {
            // existing stop, the view id is the 1-based stop number
            AppConstants.PREFS_MODE = selectedStopId;
            // Row 2 maps to stops index 1; the id comes from the row that stopClick received.
            int stopIndex = selectedStopId - 1;
            intent = new Intent();
            intent.setClass(getActivity(), PickupDropoffLocationActivity.class);
            intent.putExtra("TYPE_MAP", 1003);
            intent.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(stopIndex).getAddressType());
            intent.putExtra("STREET_ON_MAP", stops.get(stopIndex).getStreet());
            intent.putExtra("BUILDING_NUMBER_ON_MAP", stops.get(stopIndex).getBuildingNumber());
            intent.putExtra("CITY_ON_MAP", stops.get(stopIndex).getCity());
            intent.putExtra("STATE_ON_MAP", stops.get(stopIndex).getState());
            intent.putExtra("POSTAL_CODE_ON_MAP", stops.get(stopIndex).getPostalCode());
            intent.putExtra("AIRPORT_NAME_ON_MAP", stops.get(stopIndex).getAirportName());
            intent.putExtra("AIRPORT_CODE_ON_MAP", stops.get(stopIndex).getAirportCode());
            intent.putExtra("AIRLINE_CODE_ON_MAP", stops.get(stopIndex).getAirlineCode());
            intent.putExtra("AIRLINE_NAME_ON_MAP", stops.get(stopIndex).getAirlineName());
            intent.putExtra("FLIGHT_NUMBER_ON_MAP", stops.get(stopIndex).getFlightNumber());
            intent.putExtra("TYPE_SCREEN", 4001);
            intent.putExtra("STOP_ID", AppConstants.PREFS_MODE);
            intent.putExtra("ADULTS", adults);
            intent.putExtra("CHILDREN", children);
            intent.putExtra("BAGS", bags);
            intent.putExtra("COUNTRY_CODE", stops.get(stopIndex).getCountryCode());
            getActivity().startActivityForResult(intent, 1003);
        }
    }

    /**
     * Replaced by ParserTask in the background and read by buildRateRequest on the main thread; it
     * starts empty, so requests carry no route data until a route has been parsed.
     */
    ArrayList<Object> routeInfo = new ArrayList<>();
    /**
     * Downloads the directions JSON off the main thread and returns "" when the download fails.
     * onPostExecute runs on the main thread and starts ParserTask, so parsing runs in a second
     * background task.
     */
    private class DownloadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // For storing data from web service
            String data = "";
            try {
                // Obtaining data from web service
                data = downloadUrl((String) objects[0]);
                Log.d("Background Task data", data.toString());
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // call parser
            ParserTask parserTask = new ParserTask();
            parserTask.execute((String) object);
        }
    }
    /**
     * response of route
     * */
    private class ParserTask extends AsyncTask<String, Integer, Object> {
        String summary = "";
        @Override
        protected Object doInBackground(String... strings) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(strings[0]);
                Log.d("ParserTask", strings[0].toString());
                RouteParser distanceParser = new RouteParser();
                Log.d("ParserTask", distanceParser.toString());
                // Starts parsing data
                routes = distanceParser.parseRoutes(jObject);
                routeInfo = distanceParser.parseRouteInfo(jObject);
                summary = (String) routeInfo.get(0);
            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(Object object) {
            List<List<HashMap<String, String>>> result = (List<List<HashMap<String, String>>>)object;
            // The old route is removed before the null check, so a failed lookup leaves no route
            // on the map.
            if(routePolyline!=null) routePolyline.remove();
            // nothing to draw when the response could not be parsed
            if (result == null) {
                return;
            }
            PolylineOptions polylineOptions = null;
            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                polylineOptions = new PolylineOptions();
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
                polylineOptions.addAll(points);
                polylineOptions.width(10.0F);
                polylineOptions.color(Color.BLUE);
                // set marker for distance
                LatLng labelPosition = points.get(points.size()/2);
                if (routeLabelMarker!=null)
                    routeLabelMarker.remove();
                routeLabelMarker = map.addMarker(new MarkerOptions()
                        .position(labelPosition)
                        .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.map_overlay, summary)))
                        .zIndex(10.0F));
            }
            if (polylineOptions!=null) {
                // Drawing polyline on the map
                routePolyline = map.addPolyline(polylineOptions);
            }
            else{
                Log.d("onPostExecute","without Polylines drawn");
            }
        }
    }

    /**
     * Opens the trip-type popup just below the clicked view. Its own rows switch modes and update
     * the main radios and summary right away, but the rate is refreshed only by Done. The popup's
     * pointToPointLayout and hourlyLayout are local views that hide the fields of the same names.
     */
    public void showTimePopup(View view){
        final View popupView = getLayoutInflater().inflate(R.layout.hourly_time_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btnDismiss = (Button)popupView.findViewById(R.id.btnPopupDone);
        LinearLayout pointToPointLayout = (LinearLayout)popupView.findViewById(R.id.llPointToPoint);
        LinearLayout hourlyLayout = (LinearLayout)popupView.findViewById(R.id.llHourly);
        final LinearLayout hourlyPickers = (LinearLayout)popupView.findViewById(R.id.llHourlyPickers);
        final NumberPicker hourlyHour = (NumberPicker)popupView.findViewById(R.id.npHours);
        final NumberPicker hourlyMinute = (NumberPicker)popupView.findViewById(R.id.npMins);
        final ImageView pointToPointImage = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
        final ImageView hourlyImage = (ImageView) popupView.findViewById(R.id.ivHourly);

        // Acts only when leaving hourly mode. When the popup opens in point-to-point mode, the
        // performClick below does nothing, so the radio images keep their layout defaults.
        pointToPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if current mode is hourly
                if (hourlyMode){
                    // switch to point-to-point
                    hourlyMode = false;
                    updateSummary();
                    pointToPointRadio.setChecked(true);
                    hourlyRadio.setChecked(false);
                    hourlyImage.setImageResource(R.drawable.white_radio_not_active);
                    pointToPointImage.setImageResource(R.drawable.white_radio_active);
                    hourlyPickers.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Always applies hourly mode: it checks the hourly radios, shows the pickers and redraws
        // the summary.
        hourlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hourlyMode = true;
                updateSummary();
                pointToPointRadio.setChecked(false);
                hourlyRadio.setChecked(true);
                hourlyImage.setImageResource(R.drawable.white_radio_active);
                pointToPointImage.setImageResource(R.drawable.white_radio_not_active);
                hourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        // hour and minute picker setup
        setupTimePickers(hourlyHour, hourlyMinute);
        // Replays a click on the current mode so the popup's images and pickers match hourlyMode
        // when it opens.
        if (hourlyMode){
            hourlyLayout.performClick();
        }
        else {
            pointToPointLayout.performClick();
        }

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In hourly mode Done stores "H:MM" and the label. Hour 2 and minute 30 give
                // "2:30" and "Hourly (2h 30m)". Hour 0 and 15 give "0:15" and "Hourly (15m)". 0
                // and 0 give "0:00" and "Hourly (0m)". Minute "0" is stored as "00", so the text
                // always has two minute digits. Both modes then hide the mask, close the popup and
                // refresh the rate and vehicle rates.
                if (hourlyMode){
                    String hour = "", minute = "", minutePicker = "";
                    minutePicker = hourlyMinute.getDisplayedValues()[hourlyMinute.getValue()];
                    hourlyDuration = hourlyHour.getValue() + ":" + (minutePicker.equals("0")?"00":minutePicker);
                    hour = hourlyHour.getValue() > 0 ? hourlyHour.getValue() + "h" : "";
                    minute = minutePicker.equals("0") ?"":" " + minutePicker + "m";

                    if (hour.isEmpty()) minute = minute.trim();
                    if (!(hour + minute).isEmpty())
                        hourlyText.setText("Hourly (" + hour + minute + ")");
                    else
                        hourlyText.setText("Hourly (0m)");
                }
                popupMask.setVisibility(View.GONE);
                popupWindow.dismiss();
                refreshRate(true,false);
            }
        });

        // A focusable popup takes touches and keys, so the number pickers can be used.
        popupWindow.setFocusable(true);

        // show the popup right below the clicked view
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        // Positioned from the top of the window and centered horizontally; y is the bottom edge of
        // the clicked view on screen.
        int x = 0, y = viewLocation[1] + view.getHeight();
        popupWindow.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL, x, y);
        popupMask.setVisibility(View.VISIBLE);
    }

    // Creates bitmap from input image
    private Bitmap createMarkerBitmap(int marker, String textString) {

        // Copying Bitmap and analyzing real pixels

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), marker).copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        Context context = getContext();
        paint.setTextSize(dpToPx(context,11));

        Rect textRect = new Rect();
        paint.getTextBounds(textString, 0, textString.length(), textRect);

        Canvas canvas = new Canvas(bitmap);
        if(textRect.width() >= (canvas.getWidth() - 4))
            paint.setTextSize(dpToPx(context,10));

        // The baseline is the center minus (descent + ascent) / 2, which centers the glyphs
        // vertically: height 60, ascent −16 and descent 4 give 30 + 6 = 36. x is 2 px left of
        // center.
        canvas.drawText(textString, (canvas.getWidth() / 2) - 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);

        return bitmap;
    }
    // A method to download json data from url
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            Log.d("downloadUrl", data.toString());
            br.close();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }
    @Override
    public String toString(){
        return "MyRateLookupFragment";
    }
}
