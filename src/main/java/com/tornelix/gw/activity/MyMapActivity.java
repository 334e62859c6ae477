/*
 * Hosts a map screen that tracks the device location, turns positions into addresses and draws
 * pickup, dropoff, own-location and vehicle markers. Startup runs from onCreate and onResume into
 * checkPermissionsAndStart, which builds the Play services client, requests the map asynchronously
 * and connects; onConnected then starts fused location updates that keep currentLocation current.
 * The public entry points planRoute, showVehicles, resolveLocation, lookupCurrentAddress and
 * updateCurrentAddress each run an AsyncTask on the serial executor. In those tasks, geocoding and
 * HTTP calls happen in the background and the map is changed in onPostExecute on the UI thread.
 * Markers are mirrored in mapItems, touch gestures arm timers that re-geocode the map centre or
 * re-centre the camera after the user lets go, and results leave through the PlaceListener,
 * AddressListener and PickupListener callbacks.
 */
package com.tornelix.gw.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.map.MapItem;
import com.tornelix.gw.map.MarkerItem;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Record;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection callbacks and the fused LocationListener itself.
 * apiClient therefore calls onConnected, onConnectionFailed and onLocationChanged below, and
 * getMapAsync(this) in loadMapAsync calls onMapReady.
 */
public class MyMapActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, OnMapReadyCallback {
    /**
     * Root view of the map fragment, looked up in setupMap and null until then. Its size drives
     * the screen points projected in setupMap and updateCurrentAddress, and it is invalidated
     * after markers change.
     */
    private View mapView = null;

    /**
     * Assigned only in setupMap. centerOnLocation tests it for null to decide whether to wait for
     * getMapAsync, while most other map methods use it directly and expect the map to be ready.
     */
    public GoogleMap googleMap = null;
    /**
     * Created and immediately dismissed in onCreate, so that resolveLocation can show it in
     * onPreExecute and dismiss it once its lookup finishes.
     */
    private ProgressDialog progressDialog = null;
    private Handler handler = null;
    private MyMapActivity.AddressListener addressListener = null;
    /**
     * When true, lifting a finger while online schedules AddressLookupTask; changed through
     * setAutoRecenter.
     */
    private boolean autoRecenter = true;
    private LocationManager locationManager = null;
    /**
     * Holds the delayed AddressLookupTask armed on ACTION_UP while online. recenterScheduled
     * records that a task is pending, so the next ACTION_DOWN can cancel it.
     */
    private Timer recenterTimer = null;
    /**
     * Offline counterpart of recenterTimer: it schedules MapRecenterTask instead and is tracked by
     * secondaryScheduled.
     */
    private Timer secondaryTimer = null;
    private boolean recenterScheduled = false;
    private boolean secondaryScheduled = false;
    /**
     * Position that MapRecenterTask moves the camera back to. It is set by setupMap, by each
     * resolved address and by resolveLocation.
     */
    private LatLng targetLatLng = null;
    private MyMapActivity.PlaceListener placeListener = null;
    private TagListener tagListener = null;
    /**
     * While true, focusAndShow moves the camera to each point it shows. planRoute and showVehicles
     * set it to false once they have drawn their markers.
     */
    private boolean needsInitialZoom = true;
    private boolean centerOffsetEnabled = true;
    /**
     * Activity set by the latest onCreate. The background tasks pass it to Geocoder as the
     * context, and getInstance returns it.
     */
    private static MyMapActivity instance = null;
    /**
     * Mirror of the markers placed through addMarker, used for camera bounds and for re-adding
     * markers. It is cleared whenever the map is cleared for a new set of markers.
     */
    private List<MapItem> mapItems = new ArrayList<>();
    private AppState appSession = null;
    /**
     * Pairs each Marker returned by the map in addMarkersToMap with the options it was built from.
     */
    private HashMap<Marker, MarkerOptions> markerMap;

    /**
     * Latest device position, written by the fused listener, onConnected, restoreState and
     * fetchLastLocation. The lookup tasks test it against null and against a fresh Location with
     * an empty provider before using it.
     */
    public Location currentLocation = null;
    /**
     * vehicleType and vehicleNum are taken from the tapped info window and passed to
     * BookRideActivity by pickupListener.
     */
    public String vehicleType = "";
    public String vehicleNum = "";
    public GoogleApiClient apiClient;
    final int requestCode = 1;
    /**
     * Built by createLocationRequest inside buildApiClient, so it exists before onConnected asks
     * for updates.
     */
    LocationRequest locationRequest;
    /**
     * True while a Play services resolution or error dialog is pending. It blocks further
     * resolutions and the start path after a permission grant, and it survives recreation through
     * onSaveInstanceState.
     */
    private boolean resolvingError;
    /**
     * Local time of the last fused location update, formatted with the default time format and
     * saved with the instance state.
     */
    String lastUpdatedTime;

    /**
     * LocationManager listener that acts once: the first position it receives is reverse geocoded,
     * and handleResult then unregisters the listener.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Runs on the serial executor, so this lookup queues behind any other AsyncTask of
            // this activity instead of running alongside it.
            new AsyncTask(){
                private String addressLine = "";
                private double latitude = 0;
                private double longitude = 0;

                // Runs in the background and tries the platform Geocoder for one result. It falls
                // back to AppUtils.geocodeAddress when the Geocoder throws or returns nothing. The
                // coordinates are kept in fields so handleResult can use them, and any other
                // failure leaves the result null.
                protected List<Address> reverseGeocode(Location ...location){
                    Geocoder coder = new Geocoder(instance);
                    List<Address> addresses = null;
                    try {
                        if ( location[0] != null) {
                            latitude = location[0].getLatitude();
                            longitude = location[0].getLongitude();

                            try{
                                addresses = coder.getFromLocation(latitude, longitude, 1);
                            }catch(Exception ex){
                                addresses = AppUtils.geocodeAddress(latitude, longitude, "", 0);
                            }
                            if(addresses == null || addresses.size() == 0) {
                                addresses = AppUtils.geocodeAddress(latitude, longitude, "", 0);
                            }
                        }
                    } catch (Exception ex) {

                    }
                    return addresses;
                }

                // Runs on the UI thread. The listener is removed first, whether or not an address
                // was found, so only one position is processed; a SecurityException at that point
                // shows the permission dialog.
                public void handleResult(List<Address> addresses) {
                    try {
                        locationManager.removeUpdates(locationListener);
                    }catch(SecurityException se){
                        showPermissionError();
                    }
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);

                        // Places a style-5002 marker on the raw position, which also clears
                        // earlier markers through centerMapOn, before the listener is notified.
                        centerOnCoords(latitude, longitude, 5002);
                        if (placeListener != null) {
                            addressLine = AppUtils.formatFullAddress(address);

                            GeoPoint geoPoint = new GeoPoint();
                            geoPoint.setLatitude(latitude);
                            geoPoint.setLongitude(longitude);

                            Location2 pickupLocation = AppUtils.createEmptyLocation();
                            AppUtils.fillBookingFromAddress(pickupLocation, address);

                            placeListener.onPlaceResolved(addressLine, pickupLocation);
                        }
                        // Uses the geocoded address coordinates rather than the raw position for
                        // targetLatLng and the camera. This second jump, at zoom 10, replaces the
                        // zoom 15 that centerOnCoords set just above.
                        targetLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 10.0F));
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return reverseGeocode((Location[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    handleResult((List<Address>) result);
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Location[]{location});
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Asks the distance-matrix web service about one origin and one destination and returns the
     * readable text of the first element: the distance for mode 0, the duration for any other
     * mode. The response body is read byte by byte into result. Network and parse errors are
     * swallowed, so the method returns an empty string instead of throwing. It blocks on the
     * network and is called here only from doInBackground in planRoute and showVehicles.
     */
    private String getRouteText(double lat, double lon, double lat2, double lon2, int mode)  {
        String text = "";
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        InputStream iStream = null;
        try {

            StringBuilder url = new StringBuilder();
            url.append(ApiManager.WEB_SERVICES_BASE + "/maps/api/distancematrix/json");
            url.append("?origins=").append(lat).append(",").append(lon);
            url.append("&destinations=").append(lat2).append(",").append(lon2);
            url.append("&units=imperial");
            url.append("&key=").append(AppConstants.USER_TOKEN);

            URL url2 = new URL(url.toString());
            conn = (HttpURLConnection) url2.openConnection();
            iStream = conn.getInputStream();
            int b;
            while ((b = iStream.read()) != -1) {
                result.append((char) b);
            }
        }catch(Exception e){

        }finally{
            try {
                if (iStream != null) iStream.close();
            }catch(Exception e){
            }
            if (conn != null) conn.disconnect();
        }

        JSONObject jsonObject = new JSONObject();
        try {
                // Example: a body whose rows[0].elements[0] has distance.text 3.2 mi returns 3.2
                // mi for mode 0, while mode 1 reads duration.text instead. An empty body makes the
                // JSONObject constructor throw, and text stays empty.
                if(mode == 0) {
                    JSONArray jsonArray = new JSONObject(result.toString()).getJSONArray("rows");
                    jsonObject = jsonArray.getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
                }
                else
                {
                    JSONArray jsonArray = new JSONObject(result.toString()).getJSONArray("rows");
                    jsonObject = jsonArray.getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
                }
            Object vTest = jsonObject.get("text");
            text = vTest.toString();

        }catch(JSONException je){

        }
        return text;
    }

    /**
     * Receives the address under the map centre from updateCurrentAddress. deliverResult calls it
     * without a null check, so it is set through setAddressListener before that method runs.
     */
    public interface AddressListener {
        void onAddressResolved(String address, Location2 pickupLocation);
    }

    /**
     * resolveLocation calls onPlaceChosen with the id and name it was given and the resolved
     * point. locationListener calls onPlaceResolved with the address of its first position.
     */
    public interface PlaceListener {
        void onPlaceChosen(String name, String address, GeoPoint point);
        void onPlaceResolved(String address, Location2 pickupLocation);
    }

    public interface TagListener {
    }

    /**
     * Called by lookupCurrentAddress once the device position has been turned into a pickup
     * address.
     */
    public interface PickupListener {
        void onPickupSelected(Location2 pickupLocation, String addressString, GeoPoint pickupPoint);
    }

    public interface DetailsListener {
        void onDetailsSubmitted(String name, String phone, String email, String street, String city, String zipCode);
    }

    public interface BookingCallback {
        void onBookingConfirmed(int bookingId, String firstName, String lastName, String phone, String email, String pickupStreet, String pickupCity, String pickupState,
                                String pickupZip, String dropoffStreet, String dropoffCity, String dropoffState, int bookingType, String userNote, int numPassengers, GeoPoint pickupPoint,
                                String addressString);

        void onBookingScheduled(int bookingId, String firstName, String lastName, String phone, String email, String pickupStreet, String pickupCity, String pickupState,
                String pickupZip, String dropoffStreet, String dropoffCity, String dropoffState, String dropoffZip, int numPassengers, GeoPoint pickupPoint,
                String userBirthDate, Date pickupDate);

        void onBookingUpdated(int bookingId, String firstName, String lastName, String phone, String email, String pickupStreet, String pickupCity, String pickupState,
                                String pickupZip, String dropoffStreet, String dropoffCity, String dropoffState, String dropoffZip, int numPassengers, GeoPoint pickupPoint,
                                String userBirthDate, Date pickupDate);
    }

    /**
     * Timer tasks run on the timer's own thread, so the work is posted to the UI thread. There,
     * updateCurrentAddress can read the map projection and start its AsyncTask.
     */
    class AddressLookupTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCurrentAddress();
                }
            });
        }
    }

    /**
     * Offline counterpart of AddressLookupTask: it moves the camera back to targetLatLng without
     * geocoding and keeps the current zoom.
     */
    class MapRecenterTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(targetLatLng);
                    googleMap.moveCamera(update);
                }
            });
        }
    }

    public interface RouteListener {
        void onAirlineSelected(String airlineCode, String airlineName);
        void onAirportSelected(String airportName, String airportCode, GeoPoint geoPoint);
    }

    /**
     * Adds one marker and, only while needsInitialZoom is true, first jumps the camera to it at
     * zoom 10; mapItemCode is not read. When several points are shown in a row during the first
     * draw, the camera rests on the last one until the caller fits bounds.
     */
    private void focusAndShow(LatLng point, String title, String textLine2, int mapItemCode, int mapPinIndex) {
        LatLng mapPoint = null;

        if(needsInitialZoom){
            if (getResources().getDisplayMetrics().heightPixels > 325) {
                mapPoint = new LatLng(point.latitude, point.longitude);
            } else {
                mapPoint = new LatLng(point.latitude, point.longitude);
            }
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mapPoint, 10.0F);
            googleMap.moveCamera(update);
        }

        addMarker(point, title, textLine2, mapPinIndex);
        mapView.invalidate();
    }

    /**
     * Refills mapItems from the given items by adding each one as a marker. Whether the map itself
     * is cleared first is left to the caller.
     */
    private void showMarkers(List<MarkerItem> markers) {
        mapItems.clear();
        for (MarkerItem marker : markers) {
            addMarker(marker.getPosition(), marker.getTitle(), marker.getSnippet(), marker.getMarkerStyle());
        }

        mapView.invalidate();
    }

    /**
     * Reads back the values that onSaveInstanceState writes under the same keys. A missing key
     * leaves its field unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (savedInstanceState.keySet().contains("location-key")) {
                currentLocation = savedInstanceState.getParcelable("location-key");
            }

            if (savedInstanceState.keySet().contains("last-updated-time-string-key")) {
                lastUpdatedTime = savedInstanceState.getString("last-updated-time-string-key");
            }
        }
    }

    /**
     * Stores the ready map, hides the zoom controls and map toolbar, and derives targetLatLng from
     * a screen point below the centre. Example: a 400×600 view with the offset enabled uses point
     * (200, 450), three quarters of the way down. A view 325 pixels tall or less uses 1.70 times
     * its height, which lies beyond the bottom edge but is still projected.
     */
    private void setupMap(GoogleMap map){
        googleMap = map;

        mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getView();

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        Projection mapProjection = null;
        Point center = null;

        if (this.centerOffsetEnabled) {
            if (mapView.getHeight() > 325) {
                mapProjection = googleMap.getProjection();
                center = new Point(mapView.getWidth()/ 2, (int) (mapView.getHeight() * .75));
            } else {
                mapProjection = googleMap.getProjection();
                center = new Point(mapView.getWidth()/ 2, (int) (mapView.getHeight() * 1.70));
            }
        }else{
            mapProjection = googleMap.getProjection();
            center = new Point(mapView.getWidth()/ 2, mapView.getHeight());
        }

        targetLatLng = mapProjection.fromScreenLocation(center);

        mapView.setClickable(true);
    }

    /**
     * Defers centerMapOn until getMapAsync delivers the map, and runs setupMap first so googleMap
     * and mapView are set. When a map already exists it does nothing; centerOnLocation calls it
     * only in the null case.
     */
    private void centerWhenMapReady(final LatLng point, final int zoom, final boolean rideLocation){
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getMapAsync(new OnMapReadyCallback(){
                @Override
                public void onMapReady(GoogleMap map){
                    setupMap(map);
                    centerMapOn(point, zoom, rideLocation);
                }
            });
        }
    }

    /**
     * Passes the Play services error code to ErrorDialogFragment through its arguments. The
     * fragment builds the standard error dialog with request code 1001, the code that
     * onActivityResult checks.
     */
    private void showErrorDialog(int errorCode) {
        MyMapActivity.ErrorDialogFragment dialogFragment = new MyMapActivity.ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * The int named zoom is used as the marker style of the single marker placed, not as a camera
     * zoom. With rideLocation true the camera animates to the point and keeps its zoom; otherwise
     * it jumps there at zoom 15. All markers and mapItems entries are then cleared before the one
     * new marker is added, so the map shows only this point.
     */
    private void centerMapOn(LatLng point, int zoom, boolean rideLocation){

        CameraUpdate update = null;
        LatLng mapPoint = null;

        if (getResources().getDisplayMetrics().heightPixels > 325) {
            mapPoint = new LatLng(point.latitude, point.longitude);
        } else {
            mapPoint = new LatLng(point.latitude, point.longitude);
        }

        if(rideLocation) {
            update = CameraUpdateFactory.newLatLng(mapPoint);
            googleMap.animateCamera(update);
        }else {
            update = CameraUpdateFactory.newLatLngZoom(mapPoint, 15.0F);
            googleMap.moveCamera(update);
        }
        googleMap.clear();
        mapItems.clear();
        addMarker(point, "", "", zoom);
        mapView.invalidate();
    }

    /**
     * Returns the activity set by the latest onCreate, or null before any has run.
     */
    public static MyMapActivity getInstance(){
        return instance;
    }

    /**
     * Requests the map only while none is held. The callback is this activity's onMapReady, which
     * runs setupMap.
     */
    private void loadMapAsync(){
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_google)).getMapAsync(this);
        }
    }

    /**
     * Re-adds every mapItems entry from its stored options and records each resulting Marker in
     * markerMap. It then installs an info window adapter that fills one reusable view.
     * getInfoWindow returns null, so the default frame is kept and only the contents are supplied.
     */
    private void addMarkersToMap(){

        for(int i = 0; i < mapItems.size(); i++){
            Marker marker = googleMap.addMarker(mapItems.get(i).getMarkerOptions());
            markerMap.put(marker, mapItems.get(i).getMarkerOptions());
        }

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Inflated once per adapter and reused for every marker, so a view that
            // getInfoContents does not set keeps the value from the previous marker.
            private final View markerView = getLayoutInflater().inflate(R.layout.custom_map_marker, null);

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                String markerTitle = marker.getTitle();
                String markerLabel;

                TextView textLine1 = ((TextView) markerView.findViewById(R.id.txtInfoWindowTitle));
                TextView textLine2 = ((TextView) markerView.findViewById(R.id.txtInfoWindowSnippet));
                ImageView imageAction = ((ImageView) markerView.findViewById(R.id.ivInfoWindowBookRide));

                // The book-ride icon is shown by default. It is hidden, along with the title line,
                // only for a marker titled Current location in any letter case.
                imageAction.setVisibility(View.VISIBLE);

                if (markerTitle != null) {
                     markerLabel = "Type: " + markerTitle;
                     if(markerTitle.equalsIgnoreCase("Current location")) {
                         textLine1.setVisibility(View.GONE);
                         imageAction.setVisibility(View.GONE);
                     }
                } else {
                    markerLabel = "";
                }

                textLine1.setText(markerLabel);

                if( marker.getSnippet() != null){
                    // A two-part snippet such as 12 / ETA: 5 mins, as built by showVehicles, shows
                    // only the part after the slash, " ETA: 5 mins". Any other snippet is shown
                    // whole.
                    String[] vTest = marker.getSnippet().split("/");
                    if(vTest.length == 2) {
                        textLine2.setText(vTest[1]);
                    }else{
                        textLine2.setText(marker.getSnippet());
                    }
                }

                googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
                return markerView;
            }
        });
    }

    /**
     * Tapping any info window except the Current location one takes the marker title as the
     * vehicle type. It then starts lookupCurrentAddress, whose result reaches pickupListener and
     * opens the booking screen.
     */
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener(){
        @Override
        public void onInfoWindowClick(Marker marker){
            if(marker.getTitle() != null && !marker.getTitle().equalsIgnoreCase("Current location")) {
                vehicleType = marker.getTitle();
                // Recovers the vehicle number from the snippet formats of showVehicles. Vehicle #
                // 12 has no slash and gives 12 once the prefix is removed and the rest trimmed. 12
                // / ETA: 5 mins splits into two parts and gives the first, "12 " with its trailing
                // space.
                String[] vTest = marker.getSnippet().split("/");
                if(vTest.length == 1){
                    vehicleNum = marker.getSnippet().replace("Vehicle #","").trim();
                }
                if(vTest.length == 2){
                    vehicleNum = vTest[0];
                }
                lookupCurrentAddress(pickupListener);
            }
        }
    };

    /**
     * Forward-geocodes free text through the web service's geocode endpoint and returns the
     * location of the first result. A network failure leaves the body empty, so parsing throws and
     * null is returned. A response with no results also throws, at getJSONObject(0), and gives
     * null. It blocks on the network; here it is called from planRoute's background work.
     */
    public GeoPoint geocodeAddress(String addressStr) {

        String url = ApiManager.WEB_SERVICES_BASE + "/maps/api/geocode/json?address=" + URLEncoder.encode(addressStr) + "&sensor=false";
        StringBuilder result = new StringBuilder();
        GeoPoint geoPoint = new GeoPoint();
        HttpURLConnection conn = null;
        InputStream iStream = null;

        try {
            URL url2 = new URL(url);
            conn = (HttpURLConnection)url2.openConnection();
            iStream = conn.getInputStream();

            int b;
            while ((b = iStream.read()) != -1)
            {
                result.append((char) b);
            }
        }catch(Exception e){

        }finally{
            try {
                if (iStream != null) iStream.close();
            }catch(Exception e){
            }
            if (conn != null) conn.disconnect();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(result.toString());
            geoPoint.setLongitude(((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONObject("location")
                    .getDouble("lng") );
            geoPoint.setLatitude(((JSONArray)jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONObject("location")
                    .getDouble("lat") );

        }catch(JSONException e){
            geoPoint = null;
        }

        return geoPoint;

    }

    /**
     * Shortcut for centerOnLocation with the boolean false: the camera jumps to zoom 15 and the
     * map is reduced to this one marker.
     */
    public void centerOnCoords(final double latitude, final double longitude, int markerPin){
        centerOnLocation(new LatLng(latitude, longitude), markerPin, false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Fused updates arrive here after requestLocationUpdates, at the 30 second interval or as
     * often as every 15 seconds. The field write is synchronized on the activity, as in
     * fetchLastLocation, because background tasks read and fill currentLocation too. The position
     * is also copied to the static AppUtils.currentLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            synchronized (this) {
                currentLocation = location;
            }
            AppUtils.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
        }
    }

    /**
     * Seeds currentLocation from the fused provider's last known position, then subscribes to
     * updates. A missing location permission raises SecurityException and shows the permission
     * dialog instead.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Gets the best and most recent location currently available, which may be null.
        try {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            //call location updates
            requestLocationUpdates();
        }catch(SecurityException se){
            showPermissionError();
        }
    }

    /**
     * A resolvable failure starts the Play services resolution activity with request code 1001,
     * which onActivityResult handles; an unresolvable one shows the error dialog. Both paths set
     * resolvingError, so further failures return early until onActivityResult or the dialog's
     * onDismiss clears it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (resolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                resolvingError = true;
                connectionResult.startResolutionForResult(this, 1001);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                apiClient.connect();
            }
        } else {
            // Show the error dialog.
            showErrorDialog(connectionResult.getErrorCode());
            resolvingError = true;
        }
    }

    /**
     * Called through getMapAsync(this) in loadMapAsync; setupMap stores the map and derives
     * targetLatLng.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        setupMap(map);
    }

    /**
     * Jumps to the point at zoom 15 without touching markers; markerPinNumber is not used.
     */
    public void zoomToLocation(LatLng point, int markerPinNumber){
        CameraUpdate update = null;
        update = CameraUpdateFactory.newLatLngZoom(point, 15.0F);
        googleMap.moveCamera(update);
    }

    /**
     * Re-centres whether or not the map is ready: with no map yet it waits for getMapAsync,
     * otherwise it acts at once. markerPinNumber becomes the marker style. The boolean chooses
     * between an animated move that keeps the zoom (true) and a jump to zoom 15 (false).
     */
    public void centerOnLocation(LatLng point, int markerPinNumber, boolean zoom){

        if (googleMap == null) {
            centerWhenMapReady(point, markerPinNumber, zoom);
        } else {

            centerMapOn(point, markerPinNumber, zoom);
        }
    }

    /**
     * Draws the marker and records a MapItem holding the same options, which keeps mapItems in
     * step with what is on the map. Clearing one without the other breaks that pairing. The
     * returned Marker is not kept here; markerMap is filled only by addMarkersToMap.
     */
    public void addMarker(LatLng point, String title, String textLine2, int markerStyle){

        MarkerOptions markerOptions = new MarkerOptions();
        BitmapDescriptor pinImage = AppUtils.getMapPinIcon(markerStyle);
        markerOptions.icon(pinImage);
        markerOptions.snippet(textLine2);
        markerOptions.title(title); //title
        markerOptions.position(point);
        googleMap.addMarker(markerOptions);

        MapItem mapItem = new MapItem();
        mapItem.setTitle(title);
        mapItem.setSnippet(textLine2);
        mapItem.setIcon(pinImage);
        mapItem.setMarkerStyle(markerStyle);
        mapItem.setLatitude(point.latitude);
        mapItem.setLongitude(point.longitude);
        mapItem.setMarkerOptions(markerOptions);

        mapItems.add(mapItem);
    }

    /**
     * The listener receives results from resolveLocation and from locationListener.
     */
    public void setPlaceListener(MyMapActivity.PlaceListener listener) {
        placeListener = listener;
    }

    /**
     * Needs to be set before updateCurrentAddress runs, including runs triggered by
     * AddressLookupTask after a touch.
     */
    public void setAddressListener(MyMapActivity.AddressListener listener) {
        addressListener = listener;
    }

    /**
     * Reverse geocodes the device position in the background and hands the pickup address to the
     * given listener. With no position held, it first runs fetchLastLocation. If that throws, ok
     * becomes false and the UI-thread step shows the permission dialog instead of calling the
     * listener.
     */
    public void lookupCurrentAddress(MyMapActivity.PickupListener pickupListener){

        new AsyncTask(){
            private String addressText = "";
            boolean ok =  true;

            protected List<Address> lookupAddress(Void ...voids) {

                Geocoder coder = new Geocoder(instance);

                if (currentLocation == null || currentLocation.equals(new Location(""))){
                    ok = fetchLastLocation(addressText);
                }
                if (ok) {
                    try {
                        if (currentLocation != null) {
                            List<Address> addresses = coder.getFromLocation(currentLocation.getLatitude(),currentLocation.getLongitude(),1);
                            if (addresses == null || addresses.size() == 0) {
                                addresses = AppUtils.geocodeAddress(currentLocation.getLatitude(),currentLocation.getLongitude(),"",0);
                            }

                            return addresses;
                        }
                    } catch (Exception ex) {
                        // When the Geocoder throws, the fallback result is returned directly,
                        // without the emptiness check used on the normal path.
                        return AppUtils.geocodeAddress(currentLocation.getLatitude(),currentLocation.getLongitude(),"",0);
                    }
                }

                return null;
            }

            // Runs on the UI thread. A found address becomes targetLatLng, the pickup GeoPoint and
            // AppUtils.currentLocation. The listener is called only when both it and an address
            // exist, so a failed lookup ends without a callback.
            public void showAddress(List<Address> addresses) {
                if(ok) {
                    Address address = null;

                    GeoPoint geoPoint = new GeoPoint();
                    Location2 pickupLocation = AppUtils.createEmptyLocation();
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);

                        LatLng coords = new LatLng(address.getLatitude(), address.getLongitude());
                        targetLatLng = coords;

                        geoPoint.setLatitude(coords.latitude);
                        geoPoint.setLongitude(coords.longitude);
                        AppUtils.currentLocation = coords;
                    }
                    if (pickupListener != null && address != null) {

                        addressText = AppUtils.formatFullAddress(address);
                        AppUtils.fillBookingFromAddress(pickupLocation, address);
                        try {
                            // When the formatter gives blank text, the raw address parts are
                            // joined as number street, locality, admin area postal code country
                            // code.
                            if (addressText.trim().equals("")) {
                                addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + " " + address.getCountryCode();
                            }
                        } catch (Exception ex) {

                        }
                        pickupListener.onPickupSelected(pickupLocation, addressText, geoPoint);
                    }
                }else{
                    showPermissionError();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return lookupAddress((Void[])params);
            }

            @Override
            public void onPostExecute(Object result) {
                showAddress((List<Address>)result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

    }

    /**
     * Geocodes the pickup and destination texts in the background and adds the device position.
     * When driver coordinates are not both zero, it also adds a driver marker with the distance to
     * pickup. It then redraws the map and fits the camera. Marker styles used are 5000 pickup,
     * 5001 dropoff, 5002 own location and 5003 driver.
     */
    public void planRoute(String pickupAddress, String destinationAddress, final double driverLat, final double driverLon, final int bookingType){
        new AsyncTask() {

            // Turns a code followed by a name in parentheses into a plain airport query. JFK (New
            // York) matches and becomes JFK airport; text without that shape, such as a street
            // address, is returned unchanged.
            public String normalizeAirport(String airportCode){
                String code = airportCode;

                Pattern p = Pattern.compile("([a-zA-Z]+)\\s*\\(([a-zA-Z-.\\s]+)\\)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(code.trim());

                if(m.matches())
                {
                    code = m.group(1).trim() + " airport";
                }

                return code;
            }

            // Each endpoint tries the Geocoder, then AppUtils.geocodeAddress when the Geocoder
            // throws or finds nothing, then geocodeAddress on the original un-normalised text. An
            // endpoint that all three miss gets no marker. Any exception that escapes ends the
            // method with the items collected so far.
            protected List<MarkerItem> resolvePoints(String ...locationName){
                Geocoder coder = new Geocoder(instance);
                GeoPoint pickupPoint = new GeoPoint();
                GeoPoint dropoffPoint = new GeoPoint();
                GeoPoint driverPoint = new GeoPoint();

                List<MarkerItem> markerItems = null;

                try {

                    markerItems = new ArrayList<>();
                    List<Address> addressesStart;
                    List<Address> addressesEnd;

                    String pName = locationName[0];
                    pName = normalizeAirport(pName);
                    try {
                        addressesStart = coder.getFromLocationName(pName, 1);
                    }catch(Exception ex){
                        addressesStart = AppUtils.geocodeAddress(0, 0,pName, 1);
                    }
                    try {
                        if (addressesStart == null || addressesStart.size() == 0) {
                            addressesStart = AppUtils.geocodeAddress(0, 0, pName, 1);
                        }
                    }catch(Exception ex){

                    }

                    if (addressesStart != null && addressesStart.size() > 0) {
                        double srcLatitude = addressesStart.get(0).getLatitude();
                        double srcLongitude = addressesStart.get(0).getLongitude();

                        pickupPoint.setLatitude(srcLatitude);
                        pickupPoint.setLongitude(srcLongitude);

                        markerItems.add(new MarkerItem(pickupPoint.getLatitude(), pickupPoint.getLongitude(), 5000, "Pickup", pName));
                    }else{
                        pickupPoint = geocodeAddress(locationName[0]);
                        if(pickupPoint != null){
                            markerItems.add(new MarkerItem(pickupPoint.getLatitude(), pickupPoint.getLongitude(), 5000, "Pickup", pName));
                        }
                    }

                    String dName = locationName[1];
                    dName = normalizeAirport(dName);
                    try {
                        addressesEnd = coder.getFromLocationName(dName, 1);
                    }catch(Exception ex){
                        addressesEnd = AppUtils.geocodeAddress(0, 0, dName, 1);
                    }
                    try {
                        if (addressesEnd == null || addressesEnd.size() == 0) {
                            addressesEnd = AppUtils.geocodeAddress(0, 0, dName, 1);
                        }
                    }catch(Exception ex){

                    }
                    if (addressesEnd != null && addressesEnd.size() > 0) {
                        double endLatitude = addressesEnd.get(0).getLatitude();
                        double endLongitude = addressesEnd.get(0).getLongitude();

                        dropoffPoint.setLatitude(endLatitude);
                        dropoffPoint.setLongitude(endLongitude);

                        markerItems.add(new MarkerItem(dropoffPoint.getLatitude(), dropoffPoint.getLongitude(), 5001, "Dropoff", dName));
                    }else{
                        dropoffPoint = geocodeAddress(locationName[1]);
                        if(dropoffPoint != null){
                            markerItems.add(new MarkerItem(dropoffPoint.getLatitude(), dropoffPoint.getLongitude(), 5001, "Dropoff", dName));
                        }
                    }

                    // Makes sure a position is held before the own-location marker is added, using
                    // the same fallback chain as lookupCurrentAddress.
                    if (currentLocation == null || currentLocation.equals(new Location(""))){
                        fetchLastLocation("");
                    }

                    if (currentLocation != null) {
                        markerItems.add(new MarkerItem(currentLocation.getLatitude(), currentLocation.getLongitude(), 5002, getResources().getString(R.string.your_location),""));
                    }

                    // A driver exactly at 0,0 is treated as absent. The text comes from
                    // getRouteText mode 0, so it is the distance to pickup, e.g. About 3.2 mi from
                    // Pick-Up. Without any pickup point the driver marker gets an empty snippet.
                    if(driverLat != 0 || driverLon != 0){
                        if (addressesStart != null && addressesStart.size() > 0) {
                            driverPoint.setLatitude(driverLat);
                            driverPoint.setLongitude(driverLon);
                            String eta = getRouteText(driverLat, driverLon,  addressesStart.get(0).getLatitude() , addressesStart.get(0).getLongitude(), 0);
                            markerItems.add(new MarkerItem(driverLat, driverLon, 5003, "Driver's Location", "About " + eta + " from Pick-Up"));
                        }else{
                            if(pickupPoint != null){
                                String eta = getRouteText(driverLat, driverLon,  pickupPoint.getLatitude() , pickupPoint.getLongitude(), 0);
                                markerItems.add(new MarkerItem(driverLat, driverLon, 5003, "Driver's Location", "About " + eta + " from Pick-Up"));
                            }else{
                                markerItems.add(new MarkerItem(driverLat, driverLon, 5003, "Driver's Location", ""));
                            }
                        }
                    }
                }catch(Exception ex){

                }
                return markerItems;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return resolvePoints((String[])params);
            }

            @Override
            public void onPostExecute(Object result) {
                showRoute((List<MarkerItem>)result);
            }

            // Empties mapItems on the UI thread before the lookup starts, so the bounds in
            // showRoute cover only this route's markers.
            @Override
            public void onPreExecute() {
                mapItems.clear();
            }

            // Clears the map, adds each item through focusAndShow, then fits the camera to the
            // collected positions with 60 pixels of padding. The Dropoff marker is left out of the
            // bounds unless bookingType is 30 or 35. With nothing to include, build throws and the
            // camera stays where focusAndShow left it.
            public void showRoute(List<MarkerItem> markerItems) {

                googleMap.clear();

                for (MarkerItem item : markerItems) {
                    focusAndShow(item.getPosition(), item.getTitle(), item.getSnippet(), 5, item.getMarkerStyle());
                }

                CameraUpdate update = null;

                LatLngBounds.Builder builderLatLngBounds = new LatLngBounds.Builder();


                for (int i = 0; i < mapItems.size(); i++) {
                    if(!mapItems.get(i).getTitle().equalsIgnoreCase("Dropoff") || (bookingType == 30 || bookingType == 35)) {
                        builderLatLngBounds.include(mapItems.get(i).getMarkerOptions().getPosition());
                    }
                }

                try {
                    update = CameraUpdateFactory.newLatLngBounds(builderLatLngBounds.build(), 60);
                    googleMap.moveCamera(update);
                }catch(Exception ex){

                }

                needsInitialZoom = false;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{pickupAddress, destinationAddress});
    }

    /**
     * Finds a point for a place and centres the map on it, showing progressDialog while working. A
     * supplied currentPoint other than 0,0 is used as is; otherwise placeId plus the word airport
     * is geocoded, so SFO becomes SFO airport. The outcome goes to placeListener.onPlaceChosen,
     * with an empty GeoPoint when nothing was found.
     */
    public void resolveLocation(String placeId, String name, int markerPinNumber, GeoPoint currentPoint) {
        new AsyncTask() {
            // These fields shadow the method parameters and are filled from the task arguments in
            // findLocation, so showLocation reports the same values.
            private String placeId = null;
            private String name = null;

            protected LatLng findLocation(String ...paramVars){
                placeId = paramVars[0];
                name = paramVars[1];
                LatLng zeroPoint = new LatLng(0,0);
                // This local shadows the activity's currentLocation field; it is only the supplied
                // point or 0,0.
                LatLng currentLocation = currentPoint != null ? new LatLng(currentPoint.getLatitude(),currentPoint.getLongitude()) : zeroPoint;
                Geocoder coder = new Geocoder(instance);
                LatLng point = null;

                try {
                    if (currentPoint == null || currentLocation.equals(new LatLng(0,0))){
                        String tempLocationName = placeId + " airport";
                        List<Address> addresses;
                        try {
                            addresses = coder.getFromLocationName(tempLocationName, 1);
                        }catch(Exception ex){
                            addresses = AppUtils.geocodeAddress(0, 0, tempLocationName, 1);
                        }
                        try {

                            if (addresses == null || addresses.size() == 0) {
                                addresses = AppUtils.geocodeAddress(0, 0, tempLocationName, 1);
                            }
                            if (addresses != null && addresses.size() > 0) {
                                double srcLatitude = addresses.get(0).getLatitude();
                                double srcLongitude = addresses.get(0).getLongitude();

                                point = new LatLng(srcLatitude, srcLongitude);
                            }
                        }catch(Exception ex){

                        }
                    }else{
                        point = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
                    }
                }catch(Exception ex){

                }
                return point;
            }

            // Jumps to zoom 15, replaces all markers with one of style markerPinNumber and stores
            // the point in targetLatLng for later re-centring. The dialog is dismissed first,
            // whether or not a point was found.
            public void showLocation(LatLng point) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                GeoPoint geoPoint = new GeoPoint();
                if(point != null) {
                    centerOnLocation(point, markerPinNumber, false);
                    targetLatLng = new LatLng(point.latitude, point.longitude);
                    geoPoint.setLatitude(point.latitude);
                    geoPoint.setLongitude(point.longitude);
                }
                if (placeListener != null) {
                    placeListener.onPlaceChosen(placeId, name, geoPoint);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return findLocation((String[])params);
            }

            @Override
            public void onPostExecute(Object result) {
                showLocation((LatLng)result);
            }

            @Override
            public void onPreExecute() {
                progressDialog.show();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{placeId, name});
    }

    /**
     * Draws the user's geocoded position and a marker for each vehicle record, built in the
     * background. It then sets the given status label and hides the progress bar. With
     * rideLocation true it also fits the camera to all markers.
     */
    public void showVehicles(List<Record> vehicles, TextView statusTextView, String lblText, ProgressBar progressBar, boolean rideLocation) {
        new AsyncTask(){

            protected List<MarkerItem> buildVehicleMarkers(List<Record> ...lists){

                Geocoder coder = new Geocoder(instance);
                List<MarkerItem> markerItems = null;

                try {

                    markerItems = new ArrayList<MarkerItem>();

                    List<Address> addresses = null;

                    if (currentLocation == null || currentLocation.equals(new Location(""))){
                        fetchLastLocation("");
                    }
                    try {
                        if (currentLocation != null) {
                            addresses = coder.getFromLocation(currentLocation.getLatitude(),currentLocation.getLongitude(),1);
                        }
                    }catch(Exception ex){
                        addresses = AppUtils.geocodeAddress(currentLocation.getLatitude(),currentLocation.getLongitude(),"",0);
                    }
                    if (currentLocation != null && (addresses == null || addresses.size() == 0)) {
                        addresses = AppUtils.geocodeAddress(currentLocation.getLatitude(),currentLocation.getLongitude(),"",0);
                    }
                    // The own-location marker sits on the geocoded address rather than on the raw
                    // position, and that address is also the ETA target below.
                    if (addresses != null && addresses.size() > 0) {
                        double srcLatitude = addresses.get(0).getLatitude();
                        double srcLongitude = addresses.get(0).getLongitude();

                        markerItems.add(new MarkerItem(srcLatitude, srcLongitude, 5002, getResources().getString(R.string.your_location), getResources().getString(R.string.your_location)));
                    }

                    if(vehicles != null && vehicles.size() > 0) {
                        for (Record v: vehicles) {

                            // Records with a zero latitude or a zero longitude are skipped as
                            // having no position.
                            if(v.getLocation().getLatitude() != 0 && v.getLocation().getLongitude() != 0) {
                                double endLatitude = v.getLocation().getLatitude();
                                double endLongitude = v.getLocation().getLongitude();
                                List<MarkerItem> mItems = new ArrayList<>();
                                String vType = AppUtils.formatAddressLine(appSession.getContactName(), v.getVehicleType());
                                if(vType == ""){
                                    vType = v.getVehicleType();
                                }
                                // The session's display mode picks the snippet. Mode 0 gives
                                // Vehicle # and the number, mode 1 an empty snippet, and any other
                                // mode number / ETA: duration from getRouteText mode 1, from the
                                // vehicle to the user's address. infoWindowClickListener parses
                                // these formats back.
                                if(appSession.getDisplayMode() == 0) {
                                    mItems.add(new MarkerItem(endLatitude, endLongitude, 5003, vType, "Vehicle # " + v.getVehicleNum()));
                                }else if(appSession.getDisplayMode() == 1){
                                    markerItems.add(new MarkerItem(endLatitude, endLongitude, 5003, vType, ""));
                                }else {
                                    String eta = "";
                                    if (addresses != null && addresses.size() > 0) {
                                        eta = getRouteText(endLatitude, endLongitude,  addresses.get(0).getLatitude() , addresses.get(0).getLongitude(), 1);
                                    }
                                    mItems.add(new MarkerItem(endLatitude, endLongitude, 5003, vType, v.getVehicleNum() + " / ETA: " + eta));
                                }
                                markerItems.addAll(mItems);
                            }
                        }
                    }

                }catch( Exception ex){

                }

                return markerItems;

            }

            // Rebuilds the map in two passes: showMarkers adds the items and fills mapItems, then
            // the map is cleared again. addMarkersToMap then re-adds them from mapItems, which
            // fills markerMap and installs the info window adapter. The label and progress bar
            // updates are each wrapped, so an exception from one does not stop the other.
            public void showResult(List<MarkerItem> markerItems) {

                googleMap.clear();
                showMarkers(markerItems);
                googleMap.clear();
                addMarkersToMap();
                if(rideLocation){
                    zoomToMarkers();
                }
                needsInitialZoom = false;
                try {
                    statusTextView.setText(lblText);
                }catch(Exception ex){

                }
                try {
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){

                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return buildVehicleMarkers((List[])params);
            }

            @Override
            public void onPostExecute(Object result) {
                showResult((List<MarkerItem>)result);
            }

            @Override
            public void onPreExecute() {
                mapItems.clear();
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new List[]{vehicles});
    }

    /**
     * Invalidating the map view is skipped until setupMap has set it.
     */
    public void setAutoRecenter(boolean flag) {
        this.autoRecenter = flag;
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array skips the check and gives true.
     */
    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets currentLocation, only if it is still unset, from the first source that yields a
     * position. The order is the fused provider, then the GPS last known position, then the
     * network one, then the point saved in the session, which gets loc_provider as its provider
     * name. Returns false when any step throws, such as a SecurityException without location
     * permission, and true otherwise, even if no position was found. It runs inside background
     * tasks, hence the synchronized write.
     */
    protected boolean fetchLastLocation (String loc_provider){
        boolean ok = true;
        try {
            Location found = null;
            Location emptyLocation = new Location("");

            //first check current location if not there then try google api location
            if (found == null || found.equals(emptyLocation)) {
                found = new Location("");
                found = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            //try gps
            if (found == null || found.equals(emptyLocation)) {
                found = new Location("");
                found = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            //try location by network
            if (found == null || found.equals(emptyLocation)) {
                found = new Location("");
                found = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            //if location is not accessible then use the point saved in the session
            if ((found == null || found.equals(emptyLocation)) && appSession.getSavedPoint() != null) {
                found = new Location(loc_provider);
                found.setLatitude(appSession.getSavedPoint().getLatitude());
                found.setLongitude(appSession.getSavedPoint().getLongitude());
            }
            synchronized (this) {
                if (currentLocation == null || currentLocation.equals(emptyLocation)) {
                    currentLocation = found;
                }
            }
        }catch(Exception e){
            ok = false;
        }

        return ok;
    }

    /**
     * Sees every touch before the map does. Online, lifting the finger arms a one-second
     * AddressLookupTask that re-geocodes the map centre, and the next finger-down cancels it.
     * Offline, the same pattern arms MapRecenterTask instead. Example: releasing and touching
     * again half a second later cancels the pending task; releasing and waiting one second lets it
     * run.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP && autoRecenter) {
            if (AppUtils.isNetworkAvailable(this)){
                if (recenterTimer != null) {
                    recenterTimer.cancel();
                }
                // A new Timer is created each time because a cancelled java.util.Timer cannot
                // schedule further tasks.
                recenterTimer =  new Timer();
                recenterTimer.schedule(new AddressLookupTask(), 1000);
                recenterScheduled = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && autoRecenter) {
            if (AppUtils.isNetworkAvailable(this)){
                if(recenterScheduled) {
                    recenterTimer.cancel();
                    recenterScheduled = false;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP ) {
            if (!AppUtils.isNetworkAvailable(this)){
                if (secondaryTimer != null) {
                    secondaryTimer.cancel();
                }
                secondaryTimer =  new Timer();
                secondaryTimer.schedule(new MapRecenterTask(), 1000);
                secondaryScheduled = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN ) {
            if (!AppUtils.isNetworkAvailable(this)){
                if(secondaryScheduled) {
                    secondaryTimer.cancel();
                    secondaryScheduled = false;
                }
            }
        }

        // The event is always passed on, so the map still pans and zooms normally.
        return super.dispatchTouchEvent(event);
    }



    /**
     * Without every permission in AppConstants.PERMISSIONS, it asks for them with request code 1
     * and continues in onRequestPermissionsResult. With them, it builds the client, requests the
     * map and connects, so onConnected and onMapReady follow.
     */
    void checkPermissionsAndStart(){
        if (!hasPermissions(this, AppConstants.PERMISSIONS)) {
            //-- Ask for permissions --//
            ActivityCompat.requestPermissions(this, AppConstants.PERMISSIONS, 1);
        }else {
            buildApiClient();
            loadMapAsync();
            apiClient.connect();
        }
    }

    /**
     * Fused updates are removed only from a connected client.
     */
    protected void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * Each call replaces apiClient with a new, unconnected client for the location API and
     * rebuilds locationRequest; callers connect it afterwards.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }



    /**
     * Asks for updates every 30 seconds, accepts them as often as every 15 seconds, at high
     * accuracy.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(15000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Needs a connected client and locationRequest. A missing permission shows the permission
     * dialog; other failures are ignored.
     */
    protected void requestLocationUpdates() {
        try{
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }catch(SecurityException se){
            showPermissionError();
        }catch(Exception ex){
        }
    }

    public void clearResolvingError() {resolvingError = false;}

    /**
     * With two or more mapItems, the camera animates to fit them all with 120 pixels of padding.
     * With one or none, it only animates to zoom 14 around the current centre.
     */
    protected void zoomToMarkers(){
        CameraUpdate update = null;

        LatLngBounds.Builder builderLatLngBounds = new LatLngBounds.Builder();


        if (mapItems.size() > 1) {
            for (int i = 0; i < mapItems.size(); i++) {
                builderLatLngBounds.include(mapItems.get(i).getMarkerOptions().getPosition());
            }

            try {
                update = CameraUpdateFactory.newLatLngBounds(builderLatLngBounds.build(), 120);
                googleMap.animateCamera(update);
            }catch(Exception ex){

            }
        }else{
            update = CameraUpdateFactory.zoomTo(14.0F);
            googleMap.animateCamera(update);

        }
    }

    /**
     * Public trigger for the same centre-address lookup that AddressLookupTask runs after a touch.
     */
    public void refreshAddress(){
        updateCurrentAddress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static instance is set before checkPermissionsAndStart, so background Geocoders have
        // a context. Saved state is restored after the start call, and locationManager is obtained
        // last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_layout);
        MyMapActivity.instance = this;
        appSession = AppState.getInstance(this);
        markerMap =  new HashMap<>();
        progressDialog = AppUtils.showProgressDialog(instance);
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        checkPermissionsAndStart();

        // Restore the state
        restoreState(savedInstanceState);
        resolvingError = false;
        // Restores the flag saved by onSaveInstanceState, so a resolution still pending across
        // recreation is not started twice.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("resolving_error", false)){
            resolvingError = false;
        }else{
            resolvingError = true;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();

    }

    /**
     * Cancels both touch timers so no pending task posts work after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (recenterTimer != null) {
            recenterTimer.cancel();
        }
        if (secondaryTimer != null) {
            secondaryTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Stops fused updates while hidden; onResume requests them again.
     */
    @Override
    protected void onPause(){
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Any denied entry shows the permission dialog. Otherwise, unless a Play services resolution
     * is pending, the same start sequence as checkPermissionsAndStart runs. An empty grantResults
     * array leaves permGranted true and takes the start path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        boolean permGranted = true;

        for(int i =0; i < grantResults.length; i++){
            if ((grantResults[i] != PackageManager.PERMISSION_GRANTED)){
                permGranted = false;
                break;
            }
        }
        if (permGranted) {
            if(!resolvingError) {
                buildApiClient();
                loadMapAsync();
                apiClient.connect();
            }
        } else {
            // Permission denied, ask the user to review the permissions.
            showPermissionError();
        }

        return;
    }


    @Override
    public void onResume() {
        super.onResume();
        if(apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }else if(apiClient == null || !apiClient.isConnecting()){
            checkPermissionsAndStart();
        }
    }

    /**
     * Keys match those read in restoreState and onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("location-key", currentLocation);
        outState.putString("last-updated-time-string-key", lastUpdatedTime);
        outState.putBoolean("resolving_error", resolvingError);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Reverse geocodes the point under the middle of the map and sends the address text and a
     * pickup Location2 to addressListener. The map size is read when the task object is built, on
     * the calling thread, and the projection is used in onPreExecute on the UI thread. Only the
     * lookup itself runs in the background.
     */
    public void updateCurrentAddress(){

        new AsyncTask(){
            String addressText = "";
            Geocoder geocoder = new Geocoder(instance);
            LatLng center = null;
            // These initializers read mapView when the task is created, so setupMap has run before
            // this method is called.
            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();

            protected Location2 lookupAddress(Void ...voids) {
                Address address = null;
                try {
                    List<Address> addresses;

                    try{
                        addresses = geocoder.getFromLocation(center.latitude, center.longitude, 1);
                    }catch(Exception ex){
                        addresses = AppUtils.geocodeAddress(center.latitude, center.longitude, "", 0);
                    }

                    if(addresses == null || addresses.size() == 0) {
                        addresses = AppUtils.geocodeAddress(center.latitude, center.longitude, "", 0);
                    }
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);
                        try{
                            addressText = AppUtils.formatFullAddress(address);
                            if (addressText.trim().equals("")) {
                                addressText = address.getSubThoroughfare() + " " + address.getThoroughfare() + ", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + " " + address.getCountryCode();
                            }

                        }catch(Exception ex){

                        }
                    }
                } catch (Exception ex) {
                }


                // The Location2 is built and returned whether or not an address was found; in that
                // case address is null and addressText stays empty.
                Location2 pickupLocation = AppUtils.createEmptyLocation();
                AppUtils.fillBookingFromAddress(pickupLocation, address);

                return pickupLocation;
            }

            public void deliverResult(Location2 pickupLocation) {
                addressListener.onAddressResolved(addressText, pickupLocation);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return lookupAddress((Void[])params);
            }

            @Override
            public void onPostExecute(Object result) {
                deliverResult((Location2)result);
            }

            @Override
            protected void onPreExecute() {
                Projection mapProjection;
                Point center;
                // Every branch projects the middle of the view, e.g. (200, 300) for a 400×600 map,
                // and the result is stored in the task's center field for the background lookup.
                if (centerOffsetEnabled) {
                    if (mapHeight > 325) {
                        mapProjection = googleMap.getProjection();
                        center = new Point(mapWidth / 2, (int) (mapHeight * .5));

                    } else {
                        mapProjection = googleMap.getProjection();
                        center = new Point(mapWidth / 2, (int) (mapHeight  * .5));
                    }
                } else {
                    mapProjection = googleMap.getProjection();
                    center = new Point(mapWidth / 2, (int) (mapHeight / 2));
                }
                this.center = mapProjection.fromScreenLocation(center);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * Unregisters locationListener from the LocationManager; a missing permission shows the
     * permission dialog.
     */
    public void stopListening(){
        try {
            locationManager.removeUpdates(locationListener);
        }catch(SecurityException se){
            showPermissionError();
        }
    }

    /**
     * Shows a message whose button logs the user out through ApiManager, using the session token
     * stored in the same preferences file that sessionCallback edits. sessionCallback then moves
     * the user to the login screen.
     */
    public void showPermissionError(){
        ApiManager apiManager = ApiManager.getInstance();
        SharedPreferences prefs = getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        final String prevSavedSessionToken = prefs.getString("SESSION_TOKEN", "");

        DialogInterface.OnClickListener doLogout = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                apiManager.userLogout(MyMapActivity.this, sessionCallback, "CLIENT_API_KEY_PLACEHOLDER", prevSavedSessionToken);
            }
        };
        AppUtils.showMessageDialog(this, "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", doLogout );
    }

    /**
     * Used by infoWindowClickListener. It centres the map on the pickup with a style-5002 marker,
     * then opens BookRideActivity with the pickup, its address text and the vehicle taken from the
     * tapped marker.
     */
    private PickupListener pickupListener = new PickupListener() {
        @Override
        public void onPickupSelected(Location2 pickupLocation, String addressString, GeoPoint pickupPoint) {
            LatLng point = new LatLng(pickupPoint.getLatitude(),pickupPoint.getLongitude());
            centerOnLocation(point, 5002, false);

            Intent intent;

            intent = new Intent(MyMapActivity.this, BookRideActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("pickupLocation", pickupLocation);
            intent.putExtras(bundle);
            intent.putExtra("addressString", addressString);
            intent.putExtra("vehicleType",vehicleType);
            intent.putExtra("vehicleNum",vehicleNum);
            startActivity(intent);
        }
    };

    /**
     * Acts only on result code 999 while the session is no longer logged in. In that case it
     * removes the stored token and PIN and goes to login; any other result is ignored.
     */
    private ApiManager.ResultCallback sessionCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            if (response.getResultCode() == 999) {
                if (!appSession.isLoggedIn()) { //Are we logged out?
                    SharedPreferences prefs = getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
                    prefs.edit().remove("SESSION_TOKEN").commit();
                    prefs.edit().remove("PIN").commit();
                    goToLogin();
                }
            }

        }
    };

    /**
     * CLEAR_TOP removes activities above an existing LoginActivity in the task, and finish closes
     * this screen.
     */
    public void goToLogin() {
            Intent intent;

            intent = new Intent(MyMapActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
    }

    /**
     * Dismissing the dialog clears resolvingError on the host activity, so a later connection
     * failure is handled again.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt("dialog_error");
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), 1001);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MyMapActivity) getActivity()).clearResolvingError();
        }
    }


}
