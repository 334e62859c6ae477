/*
 * Runs the screen for adding or editing one saved location, either a street address or an airport,
 * with a map activity hosted in a TabHost through a LocalActivityManager. Address text, map
 * callbacks, place-detail lookups and geocoding all write into the shared currentLocation field,
 * and each path can replace that object outright. Saving has two stages: saveLocation sets
 * saveRequested, and whichever resolution path finishes next (onPlaceResolved,
 * GeocodeTask.parseAddress or onPlaceChosen) checks the flag and sends saveNewLocation or
 * updateLocation, whose result reaches saveListener. onCreateView must run before
 * onActivityCreated, which reads the intent extras, prefills the views bound there and starts the
 * first server load.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.adapter.AddressSuggestionAdapter;
import com.tornelix.gw.adapter.LocationAdapter;
import com.tornelix.gw.components.EmptyClickListener;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Credentials;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.SectionList;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment depends on its host in two ways: onActivityCreated casts the activity to
 * EditLocationActivity to register listeners, and the intent must carry the location extras and a
 * "locationNames" array that the duplicate-name checks read.
 */
public class EditLocationFragment extends android.support.v4.app.Fragment {

	/**
	 * Recorded under the "Current Fragment" key in Crashlytics when the view is created, and kept
	 * apart from toString, which returns a different string.
	 */
	private final String screenName = "EditLocation";

	/**
	 * Inflated in onCreateView; the mode methods call requestFocus on it to pull focus off every
	 * text field before they hide the keyboard.
	 */
	private View rootView = null;
	private ApiManager apiClient = null;
	/**
	 * Read from the "SESSION_TOKEN" preference in onActivityCreated and sent with every server
	 * request; until then it is empty.
	 */
	private String sessionToken = "";
	private TabHost tabHost = null;
	/**
	 * Set in onActivityCreated; loadListener reads the recent-locations flag from it and the
	 * recents checkbox writes the user's choice into its user object.
	 */
	AppState settingsManager = null;
	/**
	 * Filled asynchronously by loadListener; defaultItemListener indexes it by position, so the
	 * popup's Home/Work list maps its own rows back to indexes in this list by label.
	 */
	public List<Location2> savedLocations = null;
	/**
	 * Hosts the map activity inside the tab host; the lifecycle overrides at the end forward stop,
	 * resume, pause and destroy to it so the embedded activity follows the fragment.
	 */
	private LocalActivityManager activityManager = null;
	/**
	 * Taken from MyMapActivity.getInstance() in onCreateView; every map move, lookup and listener
	 * registration in this class goes through it.
	 */
	private MyMapActivity mapActivity = null;
	private Button contactsButton = null;
	private Button deleteButton = null;
	/**
	 * The location being built and later sent to the server. Several paths replace the whole
	 * object (the mode methods, the map listeners, the text watcher, resetLocation), so no other
	 * code should keep a reference to it across those calls.
	 */
	private Location2 currentLocation = null;
	private EditText labelEditText = null;
	private EditText airportLabelEditText = null;
	private EditText notesEditText = null;
	private EditText airportNotesEditText = null;
	private AutoCompleteTextView addressEditText = null;
	// 3000 current position, 3001 track center, 3002 address input
	private int mode = 3000;
	private Button currentPosButton = null;
	private Button trackCenterButton = null;
	private Button recentButton = null;
	private ImageButton addressButton = null;
	private ImageButton airportButton = null;
	// 0 street address, 1 airport
	private int locationType = 0;
	private int silverColor = 0;
	private LinearLayout addressLayout = null;
	private LinearLayout airportLayout = null;
	private TextView airportText = null;
	/**
	 * Set by saveLocation and cleared when a resolution path finishes; while it is true
	 * editorActionListener consumes every editor action from the address field.
	 */
	private boolean suppressEditorAction = false;
	/**
	 * True only while the map listeners write into the address field; focusChangeListener then
	 * re-enters address mode even when the mode is already 3002.
	 */
	private boolean programmaticTextChange = false;
	/**
	 * Passed unchanged to every centerOnLocation and resolveLocation call made here.
	 */
	private int zoomLevel = 5001;
	/**
	 * Read from the "is_new_location" extra, defaulting to true; it selects saveNewLocation or
	 * updateLocation and decides whether the delete button asks for confirmation or just closes
	 * the screen.
	 */
	private boolean isNewLocation = true;
	/**
	 * True when the original label is Home or Work; confirmDelete then asks to clear the location
	 * instead of deleting it.
	 */
	private boolean isDefaultLocation = false;
	/**
	 * The text watcher ignores the first change to the address field and then clears this;
	 * showAddressInput toggles the keyboard only after that first change.
	 */
	private boolean firstTextChange = true;
	/**
	 * The label passed in the intent, never null after onActivityCreated. It goes out as the old
	 * label on update, names the entry to delete, is restored onto currentLocation by the geocode
	 * and airport callbacks, and is exempt from the duplicate-name checks so keeping the same name
	 * passes.
	 */
	private String originalLabel = "";
	private AlertDialog confirmDialog = null;
	/**
	 * Starts true; in track mode it selects which crosshair is shown and whether showTrackCenter
	 * asks the map to refresh the address.
	 */
	private boolean mapTrackingEnabled = true;

	private LinearLayout addressPanel = null;
	/**
	 * The pending-save flag: set by saveLocation and by a passing validateFields, cleared after a
	 * request is sent, by saveListener and when the airport dialog interrupts a save. Validation
	 * failures leave it set.
	 */
	private boolean saveRequested = false;
	/**
	 * Both crosshair views are created in onActivityCreated and stacked over the tab content; they
	 * stay hidden except in track-center mode.
	 */
	private CrosshairView addressCrosshair = null;
	private CrosshairView airportCrosshair = null;
	/**
	 * Last coordinate taken from onPlaceResolved or the geocode result; GeocodeTask creates a
	 * GeoPoint here when it is null before writing into it.
	 */
	private GeoPoint coordinate = null;
	/**
	 * True once place details or a prefilled address gave a complete location; while it is false
	 * and the mode is address input, saveLocation resolves the typed text from scratch.
	 */
	private boolean coordinateResolved = false;
	/**
	 * The airport-proximity prompt; both of its answer listeners dismiss it before acting.
	 */
	private Dialog airportDialog = null;
	/**
	 * CrosshairView centres its drawing on this layout's size rather than on its own.
	 */
	private LinearLayout tabHostLayout = null;
	/**
	 * Static and shared. The click listener indexes it by list position, so it must stay in the
	 * same order as the suggestions shown by the address field. It is reset to an empty list in
	 * onActivityCreated(Bundle).
	 */
	public static ArrayList<JSONObject> predictions = null;
	/**
	 * Written by isNearAirport only when it returns true; the prompt text and airportYesListener
	 * read it, so they must follow a true result from isNearAirport. Being static, it is shared by
	 * every instance.
	 */
	private static AddressFormatter nearbyAirport = null;

	/**
	 * Set only when the screen starts without an address; together with the stored preference it
	 * makes showRecentLocations open the popup at once.
	 */
	private boolean showRecentOnStart = false;
	
	/**
	 * Find out if the coordinates are at a nearby airport.
	 * 
	 * @param ctx The application context
	 * @param coord The coordinate to check
	 * @return true if the coordinate is near an airport based on the list of airports nearby
	 */
	public static boolean isNearAirport(Context ctx, GeoPoint coord) {
		// Stays false unless an airport within range is found.
		boolean ret = false;
		try {
			// When the resource flag hides airport options the answer is false, so no airport
			// prompt is ever offered in that build.
			if (ctx.getResources().getBoolean(R.bool.blHideAirportLocationOptions)) {
				 return ret;
			}

			// Location objects with an empty provider are used only for distanceTo, which returns
			// metres; 3218.68 m is 2 × 1609.34 m, so an airport 3 km away counts and one 3.5 km
			// away does not.
			Location c1 = new Location("");
			c1.setLatitude(coord.getLatitude());
			c1.setLongitude(coord.getLongitude());
			// The first airport in range wins, so the order of AppUtils.nearbyAirportList decides
			// which one is stored; any exception, such as from a null coord or a null list, ends
			// the search with false.
			for (AddressFormatter airport : AppUtils.nearbyAirportList) {
				Location c2 = new Location("");
				c2.setLatitude(airport.getCoordinate().getLatitude());
				c2.setLongitude(airport.getCoordinate().getLongitude());

				if (c1.distanceTo(c2) < 3218.68) {	// Within 2 miles
				 ret = true;
				 nearbyAirport = airport;
				 break;
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Hide the Airport Option and Airport tab
	 */
	private void hideAirportOption() {
	    // Only the airport tab button is hidden; the airport layout and its listeners stay as they
	    // are.
	    airportButton.setVisibility(View.GONE);
	}

	/**
	 * Recent locations popup window
	 */
	PopupWindow recentPopup = null;

	/**
	 * This listener receives the list of favorite locations from the server and
	 * populates the initial list of local favorites.
	 */
	private ApiManager.ResultCallback loadListener = new ApiManager.ResultCallback() {
		// Called with the result of getUserLocationsAll started in onActivityCreated. Items are
		// added only for result code 999 with an ItemList, but the recents handling below runs for
		// every result.
		@Override
		public void onResult(ApiResponse response) {

			if (response.getResultCode() == 999 && response instanceof ItemList) {
				ItemList list = (ItemList)response;
				savedLocations.addAll(list.getItems());
			}

			// Recents are offered only when the user's flag equals 1; otherwise the recent button
			// keeps its layout visibility and no popup is built.
			if (settingsManager.getRecentLocationsFlag() == 1) {
				recentButton.setVisibility(View.VISIBLE);
				// Fetch Recent locations on first load
				if (AppUtils.shouldCloseDrawer) {
					// AppUtils.shouldCloseDrawer is shared app state: the first load after it is
					// set fetches recents from the server and clears it, and later loads pass an
					// empty SectionList so showRecentLocations falls back to
					// AppUtils.recentLocations.
					AppUtils.shouldCloseDrawer = false;
					// The credentials carry the API key as username and the session token as
					// password.
					Credentials credentials = new Credentials();
					credentials.setUsername("YOUR_API_KEY");
					credentials.setPassword(sessionToken);
					apiClient.getUserRecentLocations(EditLocationFragment.this.getActivity(), searchListener, credentials);
				} else {
					showRecentLocations(new SectionList());
				}
			}
		}
	};

	private View.OnClickListener recentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the popup. It is placed 20 px right of the field's left edge and a quarter
			// of its height below its bottom: a field at (40, 300) with height 80 gives (60, 400).
			if (!recentPopup.isShowing()) {
				int [] coordinates = new int[2];
				addressEditText.getLocationOnScreen(coordinates);
				recentPopup.showAtLocation(addressEditText,
						Gravity.NO_GRAVITY,
						coordinates[0] + 20,
						coordinates[1] + addressEditText.getHeight() + (addressEditText.getHeight() / 4));
			} else {
				recentPopup.dismiss();
			}
		}
	};

	/**
	 * Fills the form from a recent location; type 0 is a street address and type 1 an airport, the
	 * same values used by locationType.
	 */
	private FavoriteLocationDialogFragment.SelectionListener recentItemListener = new FavoriteLocationDialogFragment.SelectionListener() {
		@Override
		public void onItemSelected(int index) {
			// index is a position in AppUtils.recentLocations, which must be the same list handed to
			// the recents adapter in showRecentLocations.
			Location2 location = AppUtils.recentLocations.get(index);
			GeoPoint coordinate;
			switch (location.getAddressType()) {
			case 0:
				// currentLocation is filled only after setText, because the text watcher can
				// replace currentLocation with an empty location during setText when
				// suppressTextWatch is set.
				addressEditText.setText(Location2.formatAddress(location.getLandmarkName(),
						location.getBuildingNumber(), location.getStreet(), location.getCity(),
						location.getState(), location.getPostalCode()));
				notesEditText.setText(location.getNotes());
				mode = 3002;
				locationType = 0;
				updateViewForMode();
				// Starts as an empty GeoPoint so currentLocation never receives a null coordinate
				// here; the map is moved only when the stored location has one.
				coordinate = new GeoPoint();
				try {
					if (location.getCoordinate() != null) {
						coordinate = location.getCoordinate();
						mapActivity.centerOnLocation(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()),
								zoomLevel, false);
					}
				} catch (Exception e) {
					AppUtils.logException(e);
				}
				currentLocation.setLandmarkName(location.getLandmarkName());
				currentLocation.setBuildingNumber(location.getBuildingNumber());
				currentLocation.setStreet(location.getStreet());
				currentLocation.setCity(location.getCity());
				currentLocation.setState(location.getState());
				currentLocation.setPostalCode(location.getPostalCode());
				currentLocation.setCoordinate(coordinate);
				currentLocation.setNotes(location.getNotes());
				break;

			case 1:
				// This branch leaves currentLocation unchanged; its airport fields are written by
				// onPlaceChosen or onAirportSelected, while showAirportMode first resolves the
				// previous airport data and the call below then resolves the chosen airport.
				locationType = 1;
				showAirportMode();
				airportText.setText(location.getAirportCode());
				mapActivity.resolveLocation(location.getAirportCode(), location.getAirportName(),
						zoomLevel, location.getCoordinate());
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This listener receives the list of RECENT favorite locations from the server and
	 * populates the initial list of local favorites.
	 */
	private ApiManager.ResultCallback searchListener = new ApiManager.ResultCallback() {
		// Only a successful SectionList is shown; any other result leaves the popup as it was.
		@Override
		public void onResult(ApiResponse response) {

			if (response.getResultCode() == 999 && response instanceof SectionList) {
				SectionList list = (SectionList)response;
				showRecentLocations(list);
			}
		}
	};

	/**
	 * Builds a new popup on each call, with one list of Home/Work saved locations and one of
	 * recent locations, and wires both lists back to the fill-in listeners.
	 */
	private void showRecentLocations(SectionList list) {
		// The preference file is "PREFS_FILE" plus the app name, the same file that holds the
		// session token read in onActivityCreated.
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		boolean showRecentLocations = prefs.getBoolean("SHOW_RECENT_LOCATIONS", false);
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		View popupLayout = mInflater.inflate(R.layout.user_recent_locations_list, null);
		recentPopup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView defaultLocationsListView = (ListView) popupLayout.findViewById(R.id.listUserDefaultLocations);
		ListView recentLocationsListView = (ListView) popupLayout.findViewById(R.id.listRecentLocations);
		CheckBox recentLocationCheckBox = (CheckBox) popupLayout.findViewById(R.id.cbAutoShowRecentLocations);

		final List<Location2> defaults = new ArrayList<Location2>();
		LocationAdapter defaultsAdapter = null;
		if (savedLocations != null) {
			for (Location2 loc: savedLocations) {
				// The label match is exact and case-sensitive, and an entry must also pass
				// isAddressValid; a Home entry without a coordinate is left out.
				if ((loc.getLabel().equals("Home") || loc.getLabel().equals("Work")) && isAddressValid(loc)) {
					defaults.add(loc);
				}
			}
			defaultsAdapter = new LocationAdapter(getActivity(), defaults, false);
		} else {
			defaultsAdapter = new LocationAdapter(getActivity());
		}
		defaultsAdapter.setSelectedCode("AdapterDefaultLocations");

		LocationAdapter recentsAdapter = null;
		// Sections from the server replace the shared AppUtils.recentLocations; with none, the
		// last shared list is reused, or an empty adapter is used when there has never been one.
		if (list != null && list.getSections() != null) {
			// Replaces the shared AppUtils.recentLocations, which recentItemListener indexes by
			// position.
			AppUtils.recentLocations = list.getSections();
			recentsAdapter = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
		} else {
			if (AppUtils.recentLocations != null) {
				recentsAdapter = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
			} else {
				recentsAdapter = new LocationAdapter(getActivity());
			}
		}
		recentsAdapter.setSelectedCode("AdapterRecentLocations");

		defaultLocationsListView.setAdapter(defaultsAdapter);
		recentLocationsListView.setAdapter(recentsAdapter);

		defaultLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
									long id) {

				// Rows here are positions in defaults, not in savedLocations, so the entry is
				// found again by label and its savedLocations index passed on. With two entries of
				// the same label each is applied in turn and the last one wins.
				String name = defaults.get(pos).getLabel();
				for (int i=0; i< savedLocations.size(); i++) {
					if (name.equals(savedLocations.get(i).getLabel())) {
						defaultItemListener.onItemSelected(i);
						recentPopup.dismiss();	// Dismiss the popup
					}
				}
			}
		});

		recentLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {

				// The position is valid for AppUtils.recentLocations because that list is the one
				// the recents adapter was built from just above.
				recentItemListener.onItemSelected(pos);
				recentPopup.dismiss();	// Dismiss the popup
			}
		});

		recentLocationCheckBox.setChecked(showRecentLocations);
		recentLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The choice is kept in the in-memory user, the preference file and the server;
				// the server reply goes to emptyListener and is ignored.
				settingsManager.getUser().setShowRecentLocations(isChecked);
				SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
				prefs.edit().putBoolean("SHOW_RECENT_LOCATIONS", isChecked).commit();
				// Save the options
				UpdateUserInfoRequest request = new UpdateUserInfoRequest();
				request.setApiKey("YOUR_API_KEY");
				request.setSessionToken(sessionToken);
				request.setUserProfile(settingsManager.getUser());
				request.setAppVersion(AppUtils.getAppVersion(getActivity()));
				request.setOptions(settingsManager.getUser().getOptions());
				request.setShowRecentLocations(isChecked);
				apiClient.updateUserInfo(getActivity(), emptyListener, request, false);
			}
		});

		// A background drawable is set so that, with outside touches enabled, a touch outside the
		// focusable popup dismisses it.
		recentPopup.setFocusable(true);
		// Set background
		recentPopup.setBackgroundDrawable(new BitmapDrawable());

		recentPopup.setOutsideTouchable(true);

		// Opens at once only when the user asked for it and the screen started without an address.
		if (showRecentLocations && showRecentOnStart) {
			int [] coordinates = new int[2];
			addressEditText.getLocationOnScreen(coordinates);
			recentPopup.showAtLocation(addressEditText,
					Gravity.NO_GRAVITY,
					coordinates[0] + 20,
					coordinates[1] + addressEditText.getHeight() + (addressEditText.getHeight() / 4));
		}
	}

	/**
	 * Same fill-in as recentItemListener, except the index is a position in savedLocations.
	 */
	private FavoriteLocationDialogFragment.SelectionListener defaultItemListener = new FavoriteLocationDialogFragment.SelectionListener() {
		@Override
		public void onItemSelected(int index) {
			Location2 location = savedLocations.get(index);
			GeoPoint coordinate;
			switch (location.getAddressType()) {
			case 0:
				addressEditText.setText(Location2.formatAddress(location.getLandmarkName(),
						location.getBuildingNumber(), location.getStreet(), location.getCity(),
						location.getState(), location.getPostalCode()));
				notesEditText.setText(location.getNotes());
				mode = 3002;
				locationType = 0;
				updateViewForMode();
				coordinate = new GeoPoint();
				try {
					if (location.getCoordinate() != null) {
						coordinate = location.getCoordinate();
						mapActivity.centerOnLocation(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()),
								zoomLevel, false);
					}
				} catch (Exception e) {
					AppUtils.logException(e);
				}
				currentLocation.setLandmarkName(location.getLandmarkName());
				currentLocation.setBuildingNumber(location.getBuildingNumber());
				currentLocation.setStreet(location.getStreet());
				currentLocation.setCity(location.getCity());
				currentLocation.setState(location.getState());
				currentLocation.setPostalCode(location.getPostalCode());
				currentLocation.setCoordinate(coordinate);
				currentLocation.setNotes(location.getNotes());
				break;

			case 1:
				locationType = 1;
				showAirportMode();
				airportText.setText(location.getAirportCode());
				mapActivity.resolveLocation(location.getAirportCode(), location.getAirportName(),
						zoomLevel, location.getCoordinate());
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Try to be generic when these callbacks are empty.
	 */
	private ApiManager.ResultCallback emptyListener = new ApiManager.ResultCallback() {
		// Used where a server reply needs no handling, such as the recents checkbox update.
		@Override
		public void onResult(ApiResponse response) {
		}
	};

	/**
	 * Used for autocomplete suggestions with the Google Places API
	 */
	private AdapterView.OnItemClickListener predictionClickListener = new AdapterView.OnItemClickListener() {
		// Indexes the static predictions list with the adapter position, so that list must hold
		// the same entries in the same order as the suggestions shown. On a JSONException the
		// place id stays empty and the request is still sent.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			String selectedAddress = (String) parent.getItemAtPosition(pos);

			if (selectedAddress == null || selectedAddress.equals(""))  {
				AppUtils.showMessageDialog(getActivity(), "Edit Location", "No location is entered", null);
				return;
			}

			String placeId = "";
			String description = "";
			try {
				placeId = predictions.get(pos).getString("place_id");
				description = predictions.get(pos).getString("description");
			} catch (JSONException ex) {}

			
			// The details request asks only for address components, formatted address, geometry,
			// name and types.
			String placeDetailsUrl = ApiManager.WEB_SERVICES_BASE + "/maps/api/place/details/json?placeid="+ placeId
					+ "&fields=address_component,formatted_address,geometry,name,types&key=" + AppConstants.USER_EMAIL;
			JSONObject placeDetails = new JSONObject();
			try {
				// The task reads "url" from this object; a JSONException while building it is
				// ignored and leaves that key out.
				placeDetails.put("url", placeDetailsUrl); 
				placeDetails.put("description", description); 	// Pass formatted address to display
			} catch (JSONException e) {
				// Ignore this exception here
			}

			try {
				selectedAddress = URLEncoder.encode(selectedAddress, "utf-8");
			} catch (UnsupportedEncodingException e) {}

			// Execute place details task
			PlaceDetailsTask placeDetailsTask = new PlaceDetailsTask();
			// SERIAL_EXECUTOR runs tasks one at a time in submission order, so after two quick
			// picks the later pick's details are applied last.
			placeDetailsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, placeDetails);
		}
	};

	/**
	 * Download a Places API response and return its "result" object.
	 *
	 * @param url The request URL
	 * @return the "result" object, or null if it could not be read
	 * @throws IOException if the stream cannot be closed
	 */
	private JSONObject fetchJson(String url) throws IOException {
		// Reads the whole body line by line, parses it and returns only the "result" object, which
		// is re-parsed from its string form.
		InputStream stream = null;
		HttpURLConnection connection = null;
		// Stays null when connecting, reading or parsing fails before the "result" object is
		// built, because the catch discards the exception; PlaceDetailsTask treats null as no
		// location found.
		JSONObject result = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			stream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			JSONObject response = new JSONObject(buffer.toString());
			result = new JSONObject(response.getString("result"));
			result.names().toString();
			reader.close();
		} catch (Exception e) {
		} finally {
			stream.close();
			connection.disconnect();
		}
		return result;
	}

	/**
	 * doInBackground runs on a worker thread and only fetches; onPostExecute runs on the UI
	 * thread, so parsePlaceDetails may touch views and currentLocation.
	 */
	private class PlaceDetailsTask extends AsyncTask<JSONObject, Void, JSONObject> {

		JSONObject json = null;
		String locationName = "";
		/**
		 * A fresh GeoPoint per task; parsePlaceDetails fills it and hands the same object to
		 * currentLocation.
		 */
		GeoPoint coordinate = new GeoPoint();

		@Override
		protected JSONObject doInBackground(JSONObject... jsonVals) {
			try {
				// A failure here leaves json null, which parsePlaceDetails reports with the
				// could-not-find dialog.
				json = fetchJson(jsonVals[0].getString("url"));
				locationName = jsonVals[0].getString("locationName");
			} catch (Exception ex) {}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject j) {
			parsePlaceDetails(j);
		}

		/**
		 * Turns place-detail JSON into address parts on currentLocation and passes the result to
		 * onPlaceResolved, which decides whether it is complete or needs geocoding.
		 */
		protected void parsePlaceDetails(JSONObject jsonObject) {
			String formattedAddress = "";
			String locName = "";
			String streetNumber = "";
			String streetName = "";
			String city = "";
			String state = "";
			String country = "";
			String zip = "";
			JSONArray addressArray = null;

			if (jsonObject != null) {
				// The three reads share one try, so a missing key stops the rest: without
				// formatted_address neither the components nor the name are read.
				try {
					formattedAddress = locationName != null && locationName != ""
							? locationName : jsonObject.getString("formatted_address");

					addressArray = jsonObject.getJSONArray("address_components");

					locName = jsonObject.getString("name");
				} catch (JSONException e) {
				}

				String lat = "";
				String lng = "";
				try {
					lat = jsonObject.getJSONObject("geometry")
							.getJSONObject("location").optString("lat");
					lng = jsonObject.getJSONObject("geometry")
							.getJSONObject("location").optString("lng");
				} catch (JSONException ex) {}

				coordinate.setLatitude(Double.parseDouble(lat));
				coordinate.setLongitude(Double.parseDouble(lng));

				// Each component is classified by its first type only: types
				// ["locality","political"] set the city, while ["political","locality"] are
				// ignored.
				if (addressArray != null) {
					for (int i = 0; i < addressArray.length(); i++) {
						String element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i))
									.get("types")).getString(0);
						} catch (JSONException ex) {}
						
						if (element.compareTo("street_number") == 0) {
							try {
								streetNumber = ((JSONObject) addressArray.get(i))
										.getString("short_name");
							} catch (JSONException ex) {}
						} 
						element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
						} catch (JSONException ex) {}
						
						if (element.compareTo("route") == 0) {
							try {
								streetName = ((JSONObject) addressArray.get(i))
										.getString("long_name");
							} catch (JSONException ex) {}
						}
						
						element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
						} catch (JSONException ex) {}
						
						// Neighborhood, locality and sublocality_level_1 all feed the city, and
						// the last one in the array wins; with a neighborhood listed before a
						// locality the city ends as the locality name.
						if (element.compareTo("neighborhood") == 0) {
							try {
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
							} catch (JSONException ex) {}
						} else if (element.compareTo("locality") == 0) {
							try {
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
							} catch (JSONException ex) {}
						} else if (element.compareTo("sublocality_level_1") == 0) {
							try {
							city = ((JSONObject) addressArray.get(i))
									.getString("long_name");
							} catch (JSONException ex) {}
						}
						
						element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
						} catch (JSONException ex) {}
						
						// State and country take short names, street and city long names, as the
						// Places response provides both.
						if (element.compareTo("administrative_area_level_1") == 0) {
							try {
							state = ((JSONObject) addressArray.get(i))
									.getString("short_name");
							} catch (JSONException ex) {}
						}
						
						element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
						} catch (JSONException ex) {}
						
						if (element.compareTo("country") == 0) {
							try {
							country = ((JSONObject) addressArray.get(i))
									.getString("short_name");
							} catch (JSONException ex) {}
						}
						
						element = "";
						try {
							element = ((JSONArray) ((JSONObject) addressArray.get(i)).get("types")).getString(0);
						} catch (JSONException ex) {}
						
						if (element.compareTo("postal_code") == 0) {
							try {
							zip = ((JSONObject) addressArray.get(i)).getString("short_name");
							} catch (JSONException ex) {}
						}
					}
				}  

				// Only the parsed fields are overwritten; label, notes and airport fields of
				// currentLocation keep their previous values.
				currentLocation.setLandmarkName(locName);
				currentLocation.setBuildingNumber(streetNumber);
				currentLocation.setCity(city);
				currentLocation.setStreet(streetName);
				currentLocation.setPostalCode(zip);
				currentLocation.setState(state);
				currentLocation.setCountryCode(country);
				currentLocation.setCoordinate(coordinate);
				// Set before onPlaceResolved so that a later saveLocation treats this location as
				// resolved.
				coordinateResolved = true;
				mapResultListener.onPlaceResolved(formattedAddress,
						currentLocation);
			} else {
				// Shown when the fetch or parse produced nothing; currentLocation is left
				// unchanged and any pending save stays pending.
				AppUtils.showMessageDialog(getActivity(), "Could not find location", "No location information could be found for the entered address, please try another address.", 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
			}
		}
	}

	/**
	 * Geocodes free address text, fills currentLocation from the first result and then carries out
	 * any pending save, running the same airport check and validation as the save menu.
	 */
	class GeocodeTask extends AsyncTask<String, Void, JSONObject> {

		String address = "";

		@Override
		protected JSONObject doInBackground(String... jsonVals) {
			address = jsonVals[0];
			try {
				// URL-encoding turns, for example, "1 Main St" into "1+Main+St" for the query
				// string.
				address = URLEncoder.encode(address, "utf-8");
			} catch (UnsupportedEncodingException e) {}

			String uri = ApiManager.WEB_SERVICES_BASE + "/maps/api/geocode/json?address=" + address
					+ "&sensor=true&key=" + AppConstants.USER_NAME;

			HttpGet httpGet = new HttpGet(uri);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
			} catch (IOException ex) {}
			// An I/O failure leaves the builder empty, the parse fails and this empty object is
			// returned; parseAddress then throws on "status" and its catch ends the call with
			// nothing changed.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException ex) {
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject j) {
			parseAddress(j);
		}

		protected void parseAddress(JSONObject jsonObject) {
			try {
				// Any status other than OK, compared without case, shows the invalid-address
				// message and returns before currentLocation is touched.
				String res = jsonObject.getString("status");
				if (res.toString().equalsIgnoreCase("OK")) {
				} else {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							"This address is invalid. Please enter a valid address.", null);
					return;
				}
				// Only the first result is used, both for the components and for the coordinate.
				JSONArray addressArray = jsonObject.getJSONArray("results").getJSONObject(0)
						.getJSONArray("address_components");
				String city = "";
				String zip = "";
				String state = "";
				String streetName = "";
				String streetNumber = "";
				String country = "";
				// Same first-type classification as parsePlaceDetails, but here a missing key
				// throws out to the outer catch, leaving currentLocation unchanged and
				// saveRequested still set.
				for (int i = 0; i < addressArray.length(); i++) {
					String element = ((JSONArray) ((JSONObject) addressArray
							.get(i)).get("types")).getString(0);
					if (element.compareTo("street_number") == 0) {
						streetNumber = ((JSONObject) addressArray.get(i))
								.getString("short_name");
					}
					element = ((JSONArray) ((JSONObject) addressArray.get(i))
							.get("types")).getString(0);
					if (element.compareTo("route") == 0) {
						streetName = ((JSONObject) addressArray.get(i))
								.getString("long_name");
					}
					element = ((JSONArray) ((JSONObject) addressArray.get(i))
							.get("types")).getString(0);
					if (element.compareTo("neighborhood") == 0) {
						city = ((JSONObject) addressArray.get(i))
								.getString("long_name");
					} else if (element.compareTo("locality") == 0) {
						city = ((JSONObject) addressArray.get(i))
								.getString("long_name");
					} else if (element.compareTo("sublocality_level_1") == 0) {
						city = ((JSONObject) addressArray.get(i))
								.getString("long_name");
					}
					element = ((JSONArray) ((JSONObject) addressArray.get(i))
							.get("types")).getString(0);
					if (element.compareTo("administrative_area_level_1") == 0) {
						state = ((JSONObject) addressArray.get(i))
								.getString("short_name");
					}
					element = ((JSONArray) ((JSONObject) addressArray.get(i))
							.get("types")).getString(0);
					if (element.compareTo("country") == 0) {
						country = ((JSONObject) addressArray.get(i))
								.getString("short_name");
					}
					element = ((JSONArray) ((JSONObject) addressArray.get(i))
							.get("types")).getString(0);
					if (element.compareTo("postal_code") == 0) {
						zip = ((JSONObject) addressArray.get(i)).getString("short_name");
					}
					try {
						// The coordinate comes from the first result's geometry, not from the
						// component; the map is centred on it with the last argument true only in
						// track-center mode.
						double longitude = ((JSONArray) jsonObject.get("results"))
								.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
								.getDouble("lng");
						double latitude = ((JSONArray) jsonObject.get("results"))
								.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
								.getDouble("lat");
						if (coordinate == null) {
							coordinate = new GeoPoint();
						}
						coordinate.setLatitude(latitude);
						coordinate.setLongitude(longitude);
						if (mode == 3001) {
							mapActivity.centerOnLocation(
									new LatLng(coordinate.getLatitude(), coordinate.getLongitude()),
									zoomLevel, true);
						} else {
							mapActivity.centerOnLocation(
									new LatLng(coordinate.getLatitude(), coordinate.getLongitude()),
									zoomLevel, false);
						}
					} catch (Exception ex) {}
				}  

				// The label is restored to originalLabel and the type forced to address; the save
				// methods later overwrite the label from the active label field.
				currentLocation.setLabel(originalLabel);
				currentLocation.setBuildingNumber(streetNumber);
				currentLocation.setCity(city);
				currentLocation.setCoordinate(coordinate);
				currentLocation.setState(state);
				currentLocation.setStreet(streetName);
				currentLocation.setPostalCode(zip);
				currentLocation.setAddressType(0);
				currentLocation.setCoordinate(coordinate);
				currentLocation.setCountryCode(country);
					// Resolution is finished here, so the keyboard is hidden and editor actions
					// are accepted again.
					AppUtils.hideKeyboard(getActivity());
					suppressEditorAction = false;
					if (saveRequested) {
						// A pending save near an airport is turned into a question: the save is
						// dropped, and only the No answer calls saveLocation again after a name
						// check.
						if (locationType == 0
								&& EditLocationFragment.isNearAirport(getActivity(),
										currentLocation.getCoordinate())) {
							airportDialog = AppUtils.showAirportNearbyDialog(
									getActivity(),
									"Address is near an Airport.\n"
											+ "Is this a Pick-Up at "
											+ nearbyAirport.getCode() + "\n("
											+ nearbyAirport.getName() + ")?",
									airportYesListener, airportNoListener);
							saveRequested = false;
							return;
						}
						
						// A validation failure returns with saveRequested still set, so the next
						// resolution will try the save again.
						if ((locationType == 0 && !validateFields())
								|| (locationType == 1 && !validateAirportCode())) {
							return;
						}

						// With the address type set to 0 above, the else branch runs and the
						// airport fields are blanked before sending.
						if (currentLocation.getAddressType() != 0) {
							currentLocation.setStreet("");
							currentLocation.setBuildingNumber("");
						} else {
							currentLocation.setAirportName("");
							currentLocation.setAirportCode("");
							currentLocation.setTerminal("");
							currentLocation.setAirlineCode("");
						}
	
						if (isNewLocation) {
							saveNewLocation();
						} else {
							updateLocation();
						}
						saveRequested = false;
					}
			} catch (JSONException e) {}
		}
	}

	/**
	 * Check if the address is valid.
	 *
	 * @param location The location to check
	 * @return true if the address is valid
	 */
	protected boolean isAddressValid (Location2 location) {
		// Requires a coordinate along with the city, state and postal code checks; any exception,
		// such as a null city, makes the result false.
		boolean ret = false;
		try {
			if (location.getCity().trim() != "" && location.getState().trim() != "" &&
					location.getPostalCode().trim() != "" && location.getCoordinate() != null) {
				ret = true;
			}
		} catch (Exception ign) { }

		return ret;
	}

	/**
	 * Validates the airport code.
	 * 
	 * @return true, if the airport code is valid
	 */
	public boolean validateAirportCode() {
		// The label is checked before the airport code, and each failure shows its own message.
		if (airportLabelEditText.getText().toString().equals("")) {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
			return false;
		} else if (currentLocation.getAirportCode().equals("")) {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_airport_code), null);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Start saving the location; the save happens once the location is resolved.
	 */
	public void saveLocation() {
		// The flag is set first because the resolution calls below may complete synchronously and
		// check it.
		saveRequested = true;
		if (locationType == 0) {
			// Typed but unresolved text is sent with an empty Location2, which onPlaceResolved
			// geocodes unless it passes isAddressValid; GeocodeTask then finishes the save.
			if (mode == 3002 && !coordinateResolved) {
				mapResultListener.onPlaceResolved(addressEditText.getText()
						.toString(), new Location2());
			} else {
				// Otherwise the current location is resolved with the typed text; if it passes
				// isAddressValid, onPlaceResolved saves at once, else it geocodes first.
				showAddressInput();
				mapResultListener.onPlaceResolved(addressEditText.getText()
						.toString(), currentLocation);
				currentLocation.setNotes(notesEditText.getText().toString());
			}
		} else {
			// For an airport, showAirportMode asks the map to resolve the stored airport, and
			// onPlaceChosen performs the save.
			showAirportMode();
			currentLocation.setNotes(airportNotesEditText.getText().toString());
		}
		// Editor actions are swallowed until a resolution path clears this.
		suppressEditorAction = true;
	}

	/**
	 * Save the current location data as a new location on the server.
	 */
	public void saveNewLocation() {

		// Identical to updateLocation except that the old label is empty here. Label and notes are
		// read from the active tab's fields at send time, so edits made after resolution are
		// included.
		UpdateUserLocationRequest request = new UpdateUserLocationRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setOldLabel("");
		if (locationType == 0) {
			currentLocation.setLabel(labelEditText.getText().toString());
			currentLocation.setNotes(notesEditText.getText().toString());
		} else {
			currentLocation.setLabel(airportLabelEditText.getText().toString());
			currentLocation.setNotes(airportNotesEditText.getText().toString());
		}

		request.setLocation(currentLocation);
		apiClient.updateUserLocation(getActivity(), saveListener, request, "YOUR_API_KEY", sessionToken);
	}

	/**
	 * Update an existing location. Replace the existing location on the server.
	 */
	public void updateLocation() {
		// Sends originalLabel as the old label so the existing entry is replaced, even when the
		// label field now holds a new name.
		UpdateUserLocationRequest request = new UpdateUserLocationRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setOldLabel(originalLabel);

		if (locationType == 0) {
			currentLocation.setLabel(labelEditText.getText().toString());
			currentLocation.setNotes(notesEditText.getText().toString());
		} else {
			currentLocation.setLabel(airportLabelEditText.getText().toString());
			currentLocation.setNotes(airportNotesEditText.getText().toString());
		}

		request.setLocation(currentLocation);
		apiClient.updateUserLocation(getActivity(), saveListener, request, "YOUR_API_KEY", sessionToken);
	}

	/**
	 * Callback for saving or deleting location
	 */
	private ApiManager.ResultCallback saveListener = new ApiManager.ResultCallback() {
		// saveRequested is cleared first so no stale pending save survives a failure.
		@Override
		public void onResult(ApiResponse response) {
			saveRequested = false;
			// Result codes 999 and -1 both finish the activity with RESULT_OK and "update_data"
			// true; any other code shows the server message, or a generic one when it is blank.
			if (response.getResultCode() == 999) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			} else if (response.getResultCode() == -1) {

				Intent returnIntent = new Intent();
				returnIntent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			} else {
				if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", response.getMessage(), null);
				} else {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", "An error occured", null);
				}
			}
		}
	};

	/**
	 * Clear a default location (Home or Work) or delete any other location.
	 */
	public void resetLocation() {
		// Home and Work are cleared, not deleted: an empty location under the same label goes
		// through updateLocation, which takes the label from the locked label field and the notes
		// from the notes field.
		if (originalLabel.equals("Home")) {
			currentLocation = new Location2();
			currentLocation.setLabel("Home");
			updateLocation();
		} else if (originalLabel.equals("Work")) {
			currentLocation = new Location2();
			currentLocation.setLabel("Work");
			updateLocation();
		} else {
			// Any other label is deleted by its original name; the result reaches saveListener
			// like a save.
			DeleteUserLocationRequest request = new DeleteUserLocationRequest();
			request.setApiKey("YOUR_API_KEY");
			request.setSessionToken(sessionToken);
			request.setLabel(originalLabel);
			apiClient.deleteUserLocation(getActivity(), saveListener, request,
					"YOUR_API_KEY", sessionToken);
		}
	}

	/**
	 * Confirm delete.
	 */
	@SuppressLint("InlinedApi")
	public void confirmDelete() {
		String neutral = getString(R.string.dialog_ok);
		String negative = getString(R.string.dialog_cancel);
		// Bold spans cover the whole text of each button label.
		Spannable neutralName = SpannableString.valueOf("" + neutral);
		Spannable negativeName = SpannableString.valueOf("" + negative);
		neutralName.setSpan(new StyleSpan(Typeface.BOLD), 0,
				neutral.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		negativeName.setSpan(new StyleSpan(Typeface.BOLD), 0,
				negative.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
		confirm.setPositiveButton(neutralName, new EmptyClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				resetLocation();
				dialog.cancel();
			}
		});
		confirm.setNegativeButton(negativeName,  new EmptyClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		confirm.setMessage(getString(isDefaultLocation ? R.string.confirm_clear_location :
			R.string.confirm_delete_location));

		// The buttons and message view exist only after show(), so the styling below must follow
		// it.
		confirmDialog = confirm.create();
		confirmDialog.show();
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				 getResources().getDimension(R.dimen.text_size_larger));
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
 				 getResources().getDimension(R.dimen.text_size_larger));
		TextView msgView = (TextView)confirmDialog.findViewById(android.R.id.message);
		msgView.setGravity(Gravity.CENTER);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getResources().getDimension(R.dimen.default_text_size));
	}

	/**
	 * Handles the contacts and delete buttons.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The map stops listening before either button acts.
			mapActivity.stopListening();
			switch (view.getId()) {
			case R.id.btnContacts:
				if (AppUtils.isNetworkAvailable(getActivity())) {
					AppUtils.hideKeyboard(getActivity());
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
					// The picked address goes back to the host activity with request code 1000.
					getActivity().startActivityForResult(intent, 1000);
				} else {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
				}
				break;

			case R.id.btnDelete:
				if (AppUtils.isNetworkAvailable(getActivity())) {
					// For a location not yet saved there is nothing to delete, so the screen just
					// closes; the network check still applies first.
					if (!isNewLocation) {
						confirmDelete();
					} else {
						getActivity().finish();
					}
				} else {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
				}
					break;

				default:
					break;
				}
			}
		};

	/**
	 * Update the view so it is showing the correct layout for the mode, the
	 * mode is current position, track center or address. This changes the
	 * highlighted tab but does not move between tabs.
	 */
	public void updateViewForMode() {
		// Always shows the address tab and layout, then runs the sub-mode chosen by mode.
		selectTab(0);
		addressLayout.setVisibility(View.VISIBLE);
		airportLayout.setVisibility(View.GONE);

		switch (mode) {
		case 3000:
			showCurrentPosition();
			break;

		case 3001:
			showTrackCenter();
			break;

		case 3002:
			showAddressInput();
			break;

		default:
			break;
		}
	}

	/**
	 * Set by airportModeClickListener so that the next showAirportMode also clicks the airport
	 * layout, which opens the airport picker.
	 */
	boolean pendingAirportSwitch = false;
	public void showAirportMode() {
		// The flag is consumed here; a prefill or selection that calls showAirportMode without it
		// does not open the picker.
		if (pendingAirportSwitch) {
			airportLayout.performClick();
		}
		pendingAirportSwitch = false;
		mapActivity.setAutoRecenter(false);
		selectTab(1);
		addressLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.VISIBLE);
		// Asks the map to resolve the airport already stored on currentLocation; offline only a
		// message is shown.
		if (AppUtils.isNetworkAvailable(getActivity())) {
			mapActivity.resolveLocation(currentLocation.getAirportCode(),
					currentLocation.getAirportName(), zoomLevel,
					currentLocation.getCoordinate());
		} else {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}

	public void showAddressInput() {
		mapActivity.setAutoRecenter(false);
		// The keyboard is toggled only after the first text change, so the initial prefill does
		// not pop it open.
		if (!firstTextChange) {
			AppUtils.toggleKeyboard(getActivity());
		}
		if (!addressEditText.isFocused()) {
			addressEditText.requestFocus();
		}
		// Offline only a warning is shown; the callers still switch the mode.
		if (!AppUtils.isNetworkAvailable(getActivity())) {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}

	public void showCurrentPosition() {
		rootView.requestFocus();
		// Starts a fresh location; the map's current-address lookup reports back through
		// mapCurrentListener.
		currentLocation = new Location2();
		mapActivity.setAutoRecenter(false);
		AppUtils.hideKeyboard(getActivity());
		if (AppUtils.isNetworkAvailable(getActivity())) {
			mapActivity.lookupCurrentAddress(mapCurrentListener);
		} else {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}

	public void showTrackCenter() {
		// Take focus away from all EditText controls
		rootView.requestFocus();
		currentLocation = new Location2();
		// Auto recentering is on only in this mode; the other modes turn it off.
		mapActivity.setAutoRecenter(true);
		AppUtils.hideKeyboard(getActivity());

		if (AppUtils.isNetworkAvailable(getActivity())) {
			if (mapTrackingEnabled) {
				mapActivity.refreshAddress();
			}
		} else {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.no_connection), null);
		}
	}

	/**
	 * Validate address and show alert if valid is not correct
	 */
	public boolean validateFields() {
		// Checks the label, then the address text, then the structured parts of currentLocation;
		// each failure shows one message and returns false.
		final String address1Value = addressEditText.getText().toString();
		if ((labelEditText.getText().toString().trim().equals(""))) {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
			return false;
		} else if (AppUtils.isBlankString(address1Value)) {
			AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_address), null);
			return false;
		} else {
			if (currentLocation.getLandmarkName() == "") {
				if (currentLocation.getBuildingNumber().equals("")) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_building_number), null);
					return false;
				} else if (currentLocation.getStreet().equals("")) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_street_name), null);
					return false;
				} else if (currentLocation.getCity().equals("")) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_city), null);
					return false;
				} else if (currentLocation.getBuildingNumber().equals("")
						&& currentLocation.getStreet().equals("")
						&& currentLocation.getCity().equals("")
						&& currentLocation.getStreet().equals("")
						&& currentLocation.getPostalCode().equals("")) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.enter_valid_address) + " or "
							+ getString(R.string.enter_valid_city_state_zip), null);
					return false;
				} else if (currentLocation.getCity().equals("")
						|| currentLocation.getState().equals("")) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.enter_valid_address) + " or "
							+ getString(R.string.enter_valid_city_state_zip), null);
					return false;
				}
			}
			// A pass also sets saveRequested; the callers do the sending.
			saveRequested = true;
			return true;
		}
	}

	/**
	 * Switch the state of the selected tab.
	 * 
	 * @param value The new state to make the active tab
	 */
	public void selectTab(int value) {
		// Switching tabs copies the label across so both tabs show the same name; an empty field
		// never overwrites the other. The active button turns red and the other silver, so
		// loadSilverColor must run before the first call.
		switch (value) {
		case 0:
			if (!airportLabelEditText.getText().toString().isEmpty()) {
				labelEditText.setText(airportLabelEditText.getText()
						.toString());
			}
			addressButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			airportButton.setBackgroundColor(silverColor);
			break;

		case 1:
			if (!labelEditText.getText().toString().isEmpty()) {
				airportLabelEditText.setText(labelEditText.getText()
						.toString());
			}
			airportButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			addressButton.setBackgroundColor(silverColor);
			break;
		}
	}

	/**
	 * Receives address details entered in the activity and fills the address field with them.
	 */
	private MyMapActivity.DetailsListener mapAddressListener = new MyMapActivity.DetailsListener() {
		// Starts from an empty location; the building number argument is not applied. The text is
		// then written, address mode entered and the location resolved, which geocodes when the
		// parts are incomplete.
		@Override
		public void onDetailsSubmitted(String landmarkName, final String city, String streetName,
				final String zip, String buildingNumber, final String state) {
			// Starts from an empty location; any null argument keeps that location's default.
			Location2 location = AppUtils.createEmptyLocation();
			if (landmarkName != null) {
				location.setLandmarkName(landmarkName);
			}
			if (streetName != null) {
				location.setStreet(streetName);
			}
			if (city != null) {
				location.setCity(city);
			}
			if (state != null) {
				location.setState(state);
			}
			if (zip != null) {
				location.setPostalCode(zip);
			}

			addressEditText.setText(Location2.formatAddress(location.getLandmarkName(),
					location.getBuildingNumber(), location.getStreet(), location.getCity(),
					location.getState(), location.getPostalCode()));
			mode = 3002;
			locationType = 0;
			updateViewForMode();
			mapResultListener.onPlaceResolved(addressEditText.getText()
					.toString(), location);
		}
	};

	/**
	 * Listener for processing the result of resolving a place.
	 */
	private MyMapActivity.PlaceListener mapResultListener = new MyMapActivity.PlaceListener() {
		// Writes the text first; suppressTextWatch is set afterwards, so this write runs the
		// watcher with the previous value and later user typing clears currentLocation, forcing a
		// new resolution on save.
		@Override
		public void onPlaceResolved(String address, Location2 location) {
			if (address != "") {
				addressEditText.setText(address);
				suppressTextWatch = true;
			} else {
				AppUtils.showMessageDialog(getActivity(),
						getActivity().getTitle().toString(),
						"This address is invalid. Please enter a valid address.",
						null);
				return;
			}
			// Carry over the notes entered in the notes field
			String notes = notesEditText.getText().toString();
			// The notes field is copied onto both the old and the incoming location so a
			// replacement keeps what the user typed.
			if (notes != "") {
				currentLocation.setNotes(notes);
				location.setNotes(notes);
			}
			coordinate = location.getCoordinate();
			// A location passing isAddressValid becomes currentLocation as an address, the map is
			// centred on it, and any pending save is sent immediately.
			if (location != null && isAddressValid(location)) {
				currentLocation = location;
				currentLocation.setAddressType(0);
				if (mode == 3001) {
					mapActivity.centerOnLocation(new LatLng(
							coordinate.getLatitude(), coordinate.getLongitude()), zoomLevel,
							true);
				} else {
					mapActivity.centerOnLocation(new LatLng(
							coordinate.getLatitude(), coordinate.getLongitude()), zoomLevel,
							false);
				}

				if (saveRequested) {
					if (isNewLocation) {
						saveNewLocation();
					} else {
						updateLocation();
					}

					saveRequested = false;
				}
			} else {
				// Incomplete location, so geocode the address
				GeocodeTask geocodeTask = new GeocodeTask();
				// Otherwise the address text is geocoded; GeocodeTask then fills currentLocation
				// and finishes a pending save.
				geocodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, address);
			}
		}

		// Receives a chosen airport: the name becomes the airport code and the address the airport
		// name. The save is sent only when one is pending and the active type validates;
		// validateFields itself sets saveRequested on a pass.
		@Override
		public void onPlaceChosen(String name, String address, GeoPoint coordinate) {
			currentLocation.setLabel(originalLabel);
			currentLocation.setAddressType(1);
			currentLocation.setAirportCode(name);
			currentLocation.setAirportName(address);
			currentLocation.setCoordinate(coordinate);
			AppUtils.hideKeyboard(getActivity());
			suppressEditorAction = false;
			if (saveRequested
					&& ((locationType == 0 && validateFields()) || (locationType == 1 && validateAirportCode()))) {
				// With the address type just set to 1, street and building number are blanked
				// before sending.
				if (currentLocation.getAddressType() == 0) {
					currentLocation.setAirportName("");
					currentLocation.setAirportCode("");
					currentLocation.setTerminal("");
					currentLocation.setAirlineCode("");
				} else {
					currentLocation.setStreet("");
					currentLocation.setBuildingNumber("");
				}

				if (isNewLocation) {
					saveNewLocation();
				} else {
					updateLocation();
				}
				saveRequested = false;
			}
		}
	};

	/**
	 * Starts true, is cleared by mapSelectListener before it writes the field and is set again by
	 * onPlaceResolved. While it is true, every text change after the first replaces
	 * currentLocation with an empty location.
	 */
	boolean suppressTextWatch = true;

	/**
	 * Address listener.
	 */
	private MyMapActivity.AddressListener mapSelectListener = new MyMapActivity.AddressListener() {
		@Override
		public void onAddressResolved(String address, Location2 location) {
			// A null location from the map becomes a fresh Location2 rather than a null
			// currentLocation.
			currentLocation = new Location2();
			if (location != null) {
				currentLocation = location;
			}
			// Both flags are set before the field is written so the focus and text listeners treat
			// the change as coming from the map.
			programmaticTextChange = true;
			suppressTextWatch = false;
			mapResultListener.onPlaceResolved(address, currentLocation);
			addressEditText.setText(address);
			programmaticTextChange = false;
		}
	};

	/**
	 * Current location listener.
	 */
	private MyMapActivity.PickupListener mapCurrentListener = new MyMapActivity.PickupListener() {
		@Override
		public void onPickupSelected(Location2 location, String address,
				GeoPoint coordinate) {
			// Marks the write as programmatic so focusChangeListener reacts to it.
			programmaticTextChange = true;
			mapResultListener.onPlaceResolved(address, location);
			addressEditText.setText(address);
			programmaticTextChange = false;
		}
	};

	/**
	 * Listeners for mode changes.
	 */
	private View.OnClickListener currentPosClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A click on the active mode does nothing; the mode changes only after the show method
			// has run.
			if (mode == 3000) {
				return;
			}
			airportCrosshair.setVisibility(View.GONE);
			addressCrosshair.setVisibility(View.GONE);
			showCurrentPosition();
			mode = 3000;
		}
	};

	/**
	 * Use the nearby airport as the location.
	 */
	private View.OnClickListener airportYesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (airportDialog != null && airportDialog.isShowing()) {
				airportDialog.dismiss();
			}
			// Clicking the airport tab switches to airport type and, through pendingAirportSwitch,
			// also opens the picker; the nearby airport is then stored, but nothing is saved until
			// the user saves again.
			airportButton.performClick();
			airportText.setText(nearbyAirport.getCode()
					+ " (" + nearbyAirport.getName() + ")");
			currentLocation.setAirportCode(nearbyAirport.getCode());
			currentLocation.setAirportName(nearbyAirport.getName());
			currentLocation.setCoordinate(nearbyAirport.getCoordinate());
		}
	};

	/**
	 * Proceed with the address as entered.
	 */
	private View.OnClickListener airportNoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (airportDialog != null && airportDialog.isShowing()) {
				airportDialog.dismiss();
			}
			boolean nameAlreadyInUse = false;
			// Same duplicate-name rule as the save menu, applied to the address label: names match
			// without case, and the original label is exempt. With names {"Home","Gym"} and
			// original "Gym", "GYM" passes and "home" fails.
			String[] locationNames = getActivity().getIntent()
					.getStringArrayExtra("locationNames");
			String newLocationName = labelEditText.getText().toString();

			for (int i = 0; i < locationNames.length; i++) {
				if (newLocationName.equalsIgnoreCase(locationNames[i])
						&& !newLocationName.equalsIgnoreCase(originalLabel)) {
					AppUtils.showMessageDialog(getActivity(), "Edit Location",
							getString(R.string.location_name_already_in_use), null);
					nameAlreadyInUse = true;
				}
			}
			if (!nameAlreadyInUse) {
				saveLocation();
			}
		}
	};

	private View.OnClickListener trackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (mode == 3001) {
				return;
			}
			// With tracking enabled the address crosshair is shown, otherwise the airport one; the
			// address crosshair is not hidden first.
			CrosshairView ch = null;
			if (mapTrackingEnabled) {
				airportCrosshair.setVisibility(View.GONE);
				ch = addressCrosshair;
			} else {
				airportCrosshair.setVisibility(View.GONE);
				ch = airportCrosshair;
			}
			ch.setVisibility(View.VISIBLE);
			showTrackCenter();
			mode = 3001;
		}
	};

	/**
	 * Switch to the address input mode.
	 */
	private View.OnClickListener addressClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (mode == 3002) {
				return;
			}

			airportCrosshair.setVisibility(View.GONE);
			addressCrosshair.setVisibility(View.GONE);

			showAddressInput();
			mode = 3002;
		}
	};

	/**
	 * Switch to the address input mode when the address field gets focus.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// Runs on both gaining and losing focus; it enters address mode unless already there,
			// and always when the change is programmatic. An exception from showAddressInput
			// leaves mode unchanged.
			if (mode != 3002 || programmaticTextChange) {
				try {
					showAddressInput();
				} catch (Exception ign) { return; }
				mode = 3002;
			}
		}
	};

	/**
	 * Address mode tab click listener.
	 */
	private View.OnClickListener addressModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Nothing happens when the address tab is already active.
			if (locationType == 0) {
				return;
			}
			// Returning to the address tab in track mode shows the crosshair again.
			if (mode == 3001) {
				if (mapTrackingEnabled) {
					airportCrosshair.setVisibility(View.GONE);
					addressCrosshair.setVisibility(View.VISIBLE);
				} else {
					airportCrosshair.setVisibility(View.GONE);
					airportCrosshair.setVisibility(View.VISIBLE);
				}
			}
			mapActivity.stopListening();
			// updateViewForMode runs with the mode last used on the address tab, so that sub-mode
			// resumes; locationType switches only afterwards.
			updateViewForMode();
			locationType = 0;
		}
	};

	/**
	 * Airport mode tab click listener.
	 */
	private View.OnClickListener airportModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (locationType == 1) {
				return;
			}
			airportCrosshair.setVisibility(View.GONE);
			addressCrosshair.setVisibility(View.GONE);
			mapActivity.stopListening();
			// Makes showAirportMode open the airport picker as well, so a click on the airport tab
			// leads straight to choosing one.
			pendingAirportSwitch = true;
			showAirportMode();
			locationType = 1;
		}
	};

	/**
	 * Airport picker listener.
	 */
	private View.OnClickListener airportPickClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker's result goes back to the host activity with request code 2102; the
			// current airport code is passed so the picker can start from it.
			Intent intent = new Intent(getActivity(),	AirportsAirlinesActivity.class);
			intent.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
			intent.putExtra("TYPE_MAP", 1102);
			intent.putExtra("AIRPORT_CODE_ON_MAP",
					currentLocation.getAirportCode());
			getActivity().startActivityForResult(intent, 2102);
		}
	};

	/**
	 * Map search listener.
	 */
	private MyMapActivity.RouteListener mapSearchListener = new MyMapActivity.RouteListener() {
		@Override
		public void onAirlineSelected(String airlineCode, String airlineName) {
		}

		// Receives the airport picked in the picker through EditLocationActivity, stores it and
		// asks the map to resolve it, which reports back through onPlaceChosen.
		@Override
		public void onAirportSelected(String airportName, String airportCode, GeoPoint coordinate) {

			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(coordinate);

			airportText.setText(AppUtils.formatAddressLine(airportCode,	airportName));

			mapActivity.resolveLocation(airportCode, airportName,
					zoomLevel, coordinate);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Tags crash reports with this screen's name.
        Crashlytics.setString("Current Fragment", screenName);
		
		rootView = inflater.inflate(R.layout.favorite_location, null);
		AppUtils.attachHideKeyboardListener(rootView, getActivity());
		AppUtils.setupNavMenuVisibility(rootView, getActivity());
		tabHostLayout = (LinearLayout) rootView.findViewById(R.id.llTabHost);
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// The local activity manager must be created and dispatched before TabHost.setup can host
		// an activity as tab content; the only tab holds the map activity.
		activityManager = new LocalActivityManager(getActivity(), true);
		activityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(activityManager);

		TabHost.TabSpec spec1 = tabHost.newTabSpec("map").setIndicator("Map", null)
				.setContent(new Intent().setClass(getActivity(), MyMapActivity.class));
		tabHost.addTab(spec1);

		addressPanel = (LinearLayout) rootView.findViewById(R.id.llAddressPanel);
		airportLayout = (LinearLayout) rootView.findViewById(R.id.llFavoriteAirport);
		contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
		contactsButton.setOnClickListener(buttonClickListener);
		deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(buttonClickListener);
		labelEditText = (EditText) rootView.findViewById(R.id.etLabelLocation);
		airportLabelEditText = (EditText) rootView.findViewById(R.id.etAirportLabelLocation);
		notesEditText = (EditText) rootView.findViewById(R.id.etAddressNotes);
		airportNotesEditText = (EditText) rootView.findViewById(R.id.etAirportNotes);
		addressEditText = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress1);
		
		// The adapter supplies the suggestions; predictionClickListener expects predictions to
		// match them by position.
		addressEditText.setAdapter(new AddressSuggestionAdapter(getActivity(),
				R.layout.list_item));
		addressEditText.setOnEditorActionListener(editorActionListener);
		addressEditText.setOnFocusChangeListener(focusChangeListener);
		addressEditText.setOnItemClickListener(predictionClickListener);
		currentPosButton = (Button) rootView.findViewById(R.id.btnCurrentPos);
		currentPosButton.setOnClickListener(currentPosClickListener);
		trackCenterButton = (Button) rootView
				.findViewById(R.id.btnTrackCenterPos);
		trackCenterButton.setOnClickListener(trackClickListener);
		recentButton = (Button) rootView.findViewById(R.id.btnRecentLocations);
		recentButton.setOnClickListener(recentsClickListener);
		addressButton = (ImageButton) rootView
				.findViewById(R.id.btnAddress);
		addressButton.setOnClickListener(addressModeClickListener);
		airportButton = (ImageButton) rootView
				.findViewById(R.id.btnAirport);
		airportButton.setOnClickListener(airportModeClickListener);
		addressLayout = (LinearLayout) rootView.findViewById(R.id.llAddress);
		airportText = (TextView) rootView.findViewById(R.id.tvAirport);
		airportLayout.setOnClickListener(airportPickClickListener);

		// Register for address and place events from the map
		mapActivity = MyMapActivity.getInstance();
		// The map reports selected addresses through mapSelectListener and resolved places through
		// mapResultListener.
		mapActivity.setAddressListener(mapSelectListener);
		mapActivity.setPlaceListener(mapResultListener);

		addressEditText.addTextChangedListener(new TextWatcher(){      
			public void afterTextChanged(Editable s) {
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The first change is always ignored; later ones discard the resolved location
				// only while suppressTextWatch is true.
				if (firstTextChange == false) {
					if (suppressTextWatch) {
						currentLocation = AppUtils.createEmptyLocation();
					}
				}
				firstTextChange = false; 
			}
		});
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_location_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		  // The save item checks in order: address text for an address, label for the active type,
		  // airport text for an airport, nearness to an airport, then duplicate names; only when
		  // all pass does saveLocation start.
		  switch (item.getItemId()) {
		  case R.id.menu_save:
			  try {
				  AppUtils.hideKeyboard(getActivity());
			  } catch (Exception ign) { }
			  // && binds tighter than ||, so the label check reads as an address with an empty
			  // label or an airport with an empty airport label.
			  if (locationType == 0 && AppUtils
					  .isBlankString(addressEditText.getText().toString())) {
				  AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_address), null);
			  } else if (locationType == 0
						&& labelEditText.getText().toString().trim().equals("")
						|| locationType == 1
								&& airportLabelEditText.getText()
										.toString().trim().equals("")) {
				  AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_label_location), null);
			} else if (locationType == 1 && airportText.getText().toString().trim().equals("")) {
				AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.enter_airport_code), null);
			} else if (locationType == 0
					&& EditLocationFragment.isNearAirport(getActivity(), currentLocation.getCoordinate())) {
				
				 airportDialog = AppUtils.showAirportNearbyDialog(getActivity(),
							"Address is near an Airport.\n"
							+ "Is this a Pick-Up at "
							+ nearbyAirport.getCode() + "\n("
							+ nearbyAirport.getName()
							+ ")?",
				 airportYesListener, airportNoListener);
				 return false;
			} else {

				// Name Check
				String[] locationNames = getActivity().getIntent().getStringArrayExtra("locationNames");
				// The names come from the intent's "locationNames" array; a match other than the
				// original label blocks the save, and each match shows the message.
				String strLabel = "";
				boolean nameAlreadyInUse = false;
				if (locationType == 0)
					strLabel = labelEditText.getText().toString();
				else
					strLabel = airportLabelEditText.getText().toString();

				for (int i = 0; i < locationNames.length; i++) {
					if (strLabel.equalsIgnoreCase(locationNames[i]) && !strLabel.equalsIgnoreCase(originalLabel)) {
						AppUtils.showMessageDialog(getActivity(), "Edit Location", getString(R.string.location_name_already_in_use), null);
						nameAlreadyInUse = true;
					}
				}

				if (!nameAlreadyInUse)
					saveLocation();
			}

		  } // on options item

		// Handle item selection
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both crosshairs are added over the tab content and hidden until track-center mode needs
		// one.
		addressCrosshair = new CrosshairView(getActivity(), true); // address
		airportCrosshair = new CrosshairView(getActivity(), false); // airport
		FrameLayout fl = (FrameLayout) rootView.findViewById(android.R.id.tabcontent);
		fl.addView(addressCrosshair);
		fl.addView(airportCrosshair, 2);
		airportCrosshair.setVisibility(View.GONE);
		addressCrosshair.setVisibility(View.GONE);
		setHasOptionsMenu(true);
		// Reset for each new view so suggestions from an earlier screen cannot be indexed by
		// position.
		predictions = new ArrayList<>();
		// This title is replaced below once is_new_location is read; the casts that follow require
		// the host activity to be an EditLocationActivity.
		getActivity().setTitle(getString(R.string.edit_location));
		((EditLocationActivity) getActivity()).setLocationListener(mapAddressListener);
		((EditLocationActivity) getActivity()).setAirportListener(mapSearchListener);
		apiClient = ApiManager.getInstance();
		settingsManager = AppState.getInstance(getContext());
		
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		// Created empty before the request so loadListener can add to it.
		savedLocations = new ArrayList<Location2>();
		apiClient.getUserLocationsAll(getActivity(), loadListener, "YOUR_API_KEY", sessionToken);

		currentLocation = AppUtils.createEmptyLocation();
		// Must precede selectTab, which paints the inactive tab with this colour.
		loadSilverColor(); // For color-changing tab buttons
		selectTab(0);
		
		isNewLocation = getActivity().getIntent().getBooleanExtra("is_new_location", true);
		
		getActivity().setTitle((isNewLocation ? getActivity().getString(R.string.add_location) : getActivity().getString(R.string.edit_location)));
		
		// Type 0 prefills an address, 1 an airport, and a missing value (-1) starts in
		// current-position mode with recents.
		int addressType = getActivity().getIntent().getExtras()
				.getInt("TYPE_ADDRESS_ON_MAP", -1);

		originalLabel = getActivity().getIntent().getExtras()
				.getString("LABEL_LOCATION_ON_MAP");
		
		if (originalLabel == null) {
			originalLabel = "";
		}
		// Home and Work keep their labels: both label fields are locked and the delete button,
		// which clears them, is shown.
		if (originalLabel.equals("Home")
				|| originalLabel.equals("Work")) {
			labelEditText.setEnabled(false);
			airportLabelEditText.setEnabled(false);
			isDefaultLocation = true;
			deleteButton.setVisibility(View.VISIBLE);

			// Default to current location if home or work has no address
			// information
			String streetName = getActivity().getIntent().getExtras()
					.getString("STREET_ON_MAP");
			String city = getActivity().getIntent().getExtras()
					.getString("CITY_ON_MAP");
			// A Home or Work entry without a street or city counts as having no address and starts
			// from the current position.
			if (streetName.equals("") || city.equals("")) {
				addressType = -1;
			}
		}
		
		currentLocation.setLabel(originalLabel);
		labelEditText.setText(originalLabel);
		airportLabelEditText.setText(originalLabel);

		String landmarkName;
		String streetName;
		String buildingNumber;
		String city;
		String state;
		String zip;
		String notes;
		String countryCode;
		
		if (addressType == 0) {
			landmarkName = getActivity().getIntent().getExtras()
					.getString("LANDMARK_NAME_ON_MAP");
			streetName = getActivity().getIntent().getExtras()
					.getString("STREET_ON_MAP");
			buildingNumber = getActivity().getIntent().getExtras()
					.getString("BUILDING_NUMBER_ON_MAP");
			city = getActivity().getIntent().getExtras()
					.getString("CITY_ON_MAP");
			state = getActivity().getIntent().getExtras()
					.getString("STATE_ON_MAP");
			zip = getActivity().getIntent().getExtras()
					.getString("POSTAL_CODE_ON_MAP");
			notes = getActivity().getIntent().getExtras()
					.getString("NOTES");
			countryCode = getActivity().getIntent().getExtras()
					.getString("COUNTRY_CODE");
			GeoPoint coordinate = (GeoPoint) getActivity()
					.getIntent().getExtras().get("COORDINATE");
			currentLocation.setLandmarkName(landmarkName);
			currentLocation.setStreet(streetName);
			currentLocation.setBuildingNumber(buildingNumber);
			currentLocation.setCity(city);
			currentLocation.setAddressType(addressType);
			currentLocation.setState(state);
			currentLocation.setPostalCode(zip);
			currentLocation.setNotes(notes);
			currentLocation.setCoordinate(coordinate);
			currentLocation.setCountryCode(countryCode);
			// A prefilled location passing isAddressValid is marked resolved, so saving without
			// edits does not geocode again.
			if (isAddressValid(currentLocation)) {
				coordinateResolved = true;
			}
			addressEditText.setText(Location2.formatAddress(landmarkName,
					buildingNumber, streetName, city, state, zip));
			notesEditText.setText(notes);
			mode = 3002;
			updateViewForMode();
			// With saveRequested false this only centres the map, or geocodes when the prefill is
			// incomplete.
			mapResultListener.onPlaceResolved(addressEditText.getText()
					.toString(), currentLocation);
		}
		if (addressType == 1) {
			String airportName = getActivity().getIntent().getExtras()
					.getString("AIRPORT_NAME_ON_MAP");
			String airportCode = getActivity().getIntent().getExtras()
					.getString("AIRPORT_CODE_ON_MAP");
			String airportNotes = getActivity().getIntent().getExtras()
					.getString("NOTES", "");
			GeoPoint coordinate = (GeoPoint) getActivity()
					.getIntent().getExtras().get("COORDINATE");
			airportText.setText(AppUtils.formatAddressLine(airportCode,
					airportName));
			airportNotesEditText.setText(airportNotes);
			currentLocation.setAddressType(addressType);
			currentLocation.setAirportName(airportName);
			currentLocation.setAirportCode(airportCode);
			currentLocation.setCoordinate(coordinate);
			// showAirportMode runs before locationType is set; pendingAirportSwitch is false here,
			// so the picker does not open.
			showAirportMode();
			locationType = 1;
		}
		if (addressType == -1) {

			// The recents popup may open by itself once loadListener builds it.
			showRecentOnStart = true;
			mode = 3000;
			locationType = 0;
			updateViewForMode();
		}

		// Checked last so the airport button is hidden whatever branch ran above.
		if (getResources().getBoolean(R.bool.blHideAirportLocationOptions)) {
			hideAirportOption();
		}
	}

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning true consumes the action, so nothing else handles it while a save is
			// resolving.
			if (suppressEditorAction) {
				return true;
			}
			// Search and IME_NULL, such as the Enter key, are consumed; any other action is passed
			// on.
			return (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL);
		}
	};

	/**
	 * Load the shade of silver used for inactive tabs on the phone.
	 */
	private void loadSilverColor() {
		// Loaded once; selectTab reads it for the inactive tab.
		silverColor = getResources().getColor(R.color.silver);
	}

	/**
	 * View used to draw the crosshair overlay on the map.
	 */
	private class CrosshairView extends View {
		public CrosshairView(Context context, boolean trackMode) {
			super(context);
		}

		@Override
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();
			paint.setColor(getActivity().getResources().getColor(R.color.dark_red));
			paint.setStrokeWidth(getActivity().getResources().getDimension(R.dimen.crosshair_width));
			paint.setStyle(Paint.Style.STROKE);
			// The centre comes from the tab host layout: a 1080 × 1200 layout gives (540, 600),
			// with each arm drawn from factor1 to factor2 pixels away from that point and a
			// 1-pixel circle at the centre.
			int h = tabHostLayout.getHeight(); // tab host height
			int midX = tabHostLayout.getWidth() / 2;
			int midY = h / 2;
			final int factor1 = (int)getActivity().getResources().getDimension(R.dimen.crosshair_factor_1);
			final int factor2 = (int)getActivity().getResources().getDimension(R.dimen.crosshair_factor_2);
			canvas.drawCircle(midX, midY, 1, paint);
			// Left horizontal line
			canvas.drawLine(midX - factor1, midY, midX - factor2, midY, paint);
			// Right horizontal line
			canvas.drawLine(midX + factor1, midY, midX + factor2, midY, paint);
			// Bottom vertical line
			canvas.drawLine(midX, midY + factor2, midX, midY + factor1, paint);
			// Top vertical line
			paint.setColor(0x20FF0000);
			// Drawn after the colour changes to ARGB 0x20FF0000, so this top arm is the only one
			// in that translucent red.
			canvas.drawLine(midX, midY - factor2, midX, midY - factor1, paint);
			super.onDraw(canvas);
		}
	}

	/**
	 * Let the activity manager know that the fragment has stopped.
	 */
	@Override
	public void onStop() {
		// Forwarding keeps the hosted map activity's lifecycle in step with this fragment.
		activityManager.dispatchStop();
		super.onStop();
	}
	
	@Override
	public String toString() {
		
		// Returns a fixed string that differs from screenName.
		return "EditLocation";
	}

	@Override
	public void onResume() {
		activityManager.dispatchResume();
		super.onResume();		
	}

	@Override
	public void onPause() {
		AppUtils.hideKeyboard(getActivity());
		// The finishing flag tells the manager whether the hosted activity is pausing for good.
		activityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The hosted activity is destroyed along with the fragment, and the finishing flag is
		// passed on.
		activityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}
}
