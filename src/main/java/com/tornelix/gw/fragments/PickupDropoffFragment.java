package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AirportsAirlinesActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.adapter.AddressSuggestionAdapter;
import com.tornelix.gw.adapter.LocationAdapter;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.Credentials;
import com.tornelix.gw.model.FlightInfo;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.IdNameEntry;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.SectionList;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.payment.AppConstants;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupDropoffFragment extends Fragment
{
	/**
	 * Raw prediction objects behind the autocomplete suggestions. autoCompleteItemListener reads
	 * place_id and description from the entry at the clicked row's position, so the order must
	 * match the adapter rows. onActivityCreated replaces it with a fresh empty list.
	 */
	public static ArrayList<JSONObject> placePredictions;
	/**
	 * Static because the static isNearAirport writes it. It holds the first airport found within
	 * range and is read by the near-airport dialog text and by airportConfirmListener, so it is
	 * only meaningful right after isNearAirport returned true.
	 */
	private static AddressFormatter nearestAirport;

	/**
	 * Name reported to Crashlytics as the current fragment in onCreateView and returned from
	 * toString.
	 */
	private final String screenName = "PickupDropoff";

	// Member variables
	// Layouts and Views
	private LinearLayout tabHostLayout;
	private TabHost tabHost;
	/**
	 * Hosts MyMapActivity as the content of the map tab. onResume, onPause, onStop and onDestroy
	 * forward their lifecycle events to it, so the embedded activity follows this fragment.
	 */
	private LocalActivityManager localActivityManager;
	/**
	 * Taken from MyMapActivity.getInstance() in onCreateView rather than from the tab, and used
	 * for every map operation here: centering, current-address lookups, geocoding and listener
	 * registration.
	 */
	private MyMapActivity mapActivity;

	private Button favoriteButton;
	private Button contactsButton;
	private Button deleteStopButton;

	/**
	 * Crosshair overlays added on top of the tab content in onActivityCreated. Both start hidden
	 * and the mode listeners toggle them. The constructor ignores its flag, so both draw
	 * identically.
	 */
	private CrosshairView addressView, airportView;

	private Button currentPosButton;
	private Button trackCenterButton;
	private Button recentLocationsButton;

	private ImageButton addressButton;
	private ImageButton airportButton;

	/**
	 * A reference to the view of the fragment.
	 */
	private View rootView;

	/**
	 * Handles API calls
	 */
	private ApiManager apiHelper;

	/**
	 * Favorite locations of the user.
	 */
	public List<Location2> savedStops;

	/**
	 * Contains global application variables.
	 */
	private AppState appSettings;

	/**
	 * The session id used for making API calls.
	 */
	private String sessionToken;

	/**
	 * Edit text fields
	 */
	private AutoCompleteTextView addressInput;

	private EditText flightNumberInput;
	private EditText addressNotesInput;
	private EditText airportNotesInput;

	/**
	 * Layouts of the address and airport sections
	 */
	private LinearLayout addressLayout;

	private LinearLayout airportLayout;
	private LinearLayout flightInfoLayout;
	private LinearLayout editAirportLayout;
	private LinearLayout editAirlineLayout;
	private LinearLayout meetPointLayout;

	/**
	 * Progress bar for flight information lookup
	 */
	private ProgressBar flightInfoProgress;

	/**
	 * Contains labels and information for the current mode
	 */
	private TextView airportTextView;

	private TextView airlineTextView;
	private TextView headerTextView;
	private TextView flightInfoText;
	private TextView meetPointText;
	/**
	 * Down arrow to the flight info.
	 */
	private ImageView flightInfoArrow;
	/**
	 * Flight information
	 */
	private FlightInfo flightInfo;

	/**
	 * The current location
	 */
	private Location2 currentStop;

	/**
	 * Stores the requested date and time of the pickup
	 */
	private GregorianCalendar pickupDateTime;

	/**
	 * Colors
	 */
	private int silverColor;

	/**
	 * Toolbar buttons
	 */
	private static final int BUTTON_ADDRESS = 0;

	/**
	 * addressType holds one of these two values. It decides which layout is shown, which
	 * validation runs on save and which set of extras returnResultToCaller fills.
	 */
	private static final int BUTTON_AIRPORT = 1;

	/**
	 * Tracking modes
	 */
	private static final int ADDRESS_CURRENT_POSITION = 3000;

	/**
	 * searchMode holds one of these three values, and refreshMode dispatches on it to
	 * showCurrentPosition, showTrackedCenter or showAddressMode.
	 */
	private static final int ADDRESS_CENTER_TRACKING = 3001;

	private static final int ADDRESS_ADDRESS_LOOKUP = 3002;

	/**
	 * Some code assigns the literals 0 and 1 instead of the constants; these equal BUTTON_ADDRESS
	 * and BUTTON_AIRPORT.
	 */
	private int addressType = BUTTON_ADDRESS;
	/**
	 * Starts in current-position mode. A refreshMode call before any mode change, as in the
	 * no-address launch path, therefore triggers a current-position lookup.
	 */
	private int searchMode = ADDRESS_CURRENT_POSITION;

	/**
	 * Loading state
	 */
	private boolean isLoading = false;

	/**
	 * Set while the map updates the address programmatically.
	 */
	private boolean isProgrammaticUpdate = false;

	/**
	 * Map type
	 */
	private int mapType = 1100;

	/**
	 * Current screen type
	 */
	private int screenType = 4000;

	/**
	 * Request codes
	 */
	private int mapRequestCode = 5000;

	/**
	 * View related members
	 */
	private boolean isDefaultLayout = true;

	/**
	 * The index of the currently selected favorite or stop (default is 0 for a
	 * new stop).
	 */
	private int selectedStopIndex = 0;

	/**
	 * Indicates whether an address lookup is pending, so that when the address
	 * is found, the pickup will be submitted.
	 */
	private boolean pendingSave = false;

	/**
	 * Indicates whether the airline is optional
	 */
	private int airlineOptional = 0;

	/**
	 * The optional meet point menu and button
	 */
	private ListPopupWindow meetPointPopup;
	/**
	 * Display names shown in the meet point popup. They are filled in onActivityCreated in the
	 * same order as meetPoints, because meetPointItemClickListener uses one row index for both
	 * lists.
	 */
	private ArrayList<String> meetPointNames;
	/**
	 * Meet point entries with ids. They are replaced by the configured list from AppState only
	 * when meet point mode is 1; otherwise the list stays empty, and so does the popup.
	 */
	private ArrayList<IdNameEntry> meetPoints;

	/**
	 * Coordinate of the last resolved address.
	 */
	public GeoPoint coordinate;

	/**
	 * Set when a favorite location was selected.
	 */
	private boolean hasSelectedPlace = false;

	/**
	 * Flag to indicate if the current address is a complete address, and
	 * whether the coordinates need to be looked up
	 */
	private boolean hasCoordinates = false;

	/**
	 * Alert dialog for airports
	 */
	private Dialog nearAirportDialog;

	/**
	 * The address watcher skips its reset of currentStop on the first text change it sees. This
	 * keeps the initial setText in onActivityCreated from wiping the stop seeded from the intent
	 * extras.
	 */
	private boolean firstTextChange = true;

	// Various flags
	boolean reopenEditAirport;
	/**
	 * Read from the Shuttle/Share extra. When true, the airline and flight number become optional
	 * in both save checks, get optional hints, and the flag is passed on to the airport list
	 * activity.
	 */
	boolean isShuttleShare;
	/**
	 * Set only for launches without an existing stop (TYPE_ADDRESS_ON_MAP of -1).
	 * showRecentLocations opens its popup by itself only when this flag and the stored user
	 * preference are both true.
	 */
	private boolean autoShowRecent = false;
	boolean pendingRequest;

	/**
	 * Listeners for click events on buttons
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{

		// Shared by the favorite, contacts and delete-stop buttons and dispatched by view id. Map
		// listening is stopped before the id is checked, so even a click that reaches the default
		// branch leaves the map not listening.
		@Override
		public void onClick(View v)
		{
			mapActivity.stopListening();
			switch (v.getId())
			{
			// Retrieve favorite locations and display them to the user
			case R.id.btnFavorite:
				if (AppUtils.isNetworkAvailable(getActivity()))
				{
					// savedStops fills asynchronously through apiCallback. A tap before the
					// favorites request returns therefore reports that there are no favorites.
					if (savedStops.size() > 0)
					{
						FavoriteLocationDialogFragment frag = new FavoriteLocationDialogFragment(
								savedStops, favoriteSelectListener);

						// Pass the currently selected stop
						Bundle args = new Bundle();
						// The dialog receives the last chosen index, which is 0 for a new stop.
						args.putInt("position", selectedStopIndex);
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(),
								"dialog_favorite_location");
						return;
					} else
					{
						AppUtils.showMessageDialog(getActivity(), getActivity()
								.getTitle().toString(), getString(R.string.no_favorite_locations),
								null);
						return;
					}
				} else
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(), getString(R.string.no_connection),
							null);
					return;
				}

				// Pick a postal address from the contacts
			case R.id.btnContacts:
				if (AppUtils.isNetworkAvailable(getActivity()))
				{
					AppUtils.hideKeyboard(getActivity());
					Intent pickContact = new Intent(
							Intent.ACTION_PICK,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
					// Request code 1000 goes through the hosting activity's
					// startActivityForResult, so the picked contact is delivered to that
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(pickContact, 1000);
				} else
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(), getString(R.string.no_connection),
							null);
				}
				return;
			case R.id.btnDeleteStop:
				// Without a connection this branch does nothing and shows no message.
				if (AppUtils.isNetworkAvailable(getActivity()))
				{
					// Confirm whether the stop should be deleted.
					AlertDialog.Builder confirmDeleteAlert = new AlertDialog.Builder(
							getActivity());
					confirmDeleteAlert.setTitle("Do you want to delete this stop?");
					confirmDeleteAlert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener()
							{
								// Confirming clicks a static button of the screen that launched
								// this one, chosen by screenType: 4002 clicks
								// RideDetailsFragment.doneButton, 4000 clicks
								// BookRideFragment.bookRideButton, and any other value clicks
								// RateLookupFragment.rateButton. The activity then finishes
								// without setting a result.
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Trigger the calling screen's button, then close this screen
									if (screenType == 4002)
									{
										RideDetailsFragment.doneButton.performClick();
									} else if (screenType == 4000)
									{
										BookRideFragment.bookRideButton.performClick();
									} else
									{
										RateLookupFragment.rateButton.performClick();
									}

									getActivity().finish();
									return;

								}
							});
					confirmDeleteAlert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									return;
								}
							});

					confirmDeleteAlert.show();
				}
				return;
			default:
				break;
			}
		}
	};

	/**
	 * Attached to the address field. It only consumes keyboard actions and starts no lookup
	 * itself.
	 */
	private OnEditorActionListener editorActionListener = new OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// While a save lookup runs, every editor action is consumed, so the keyboard cannot
			// trigger another action until isLoading is cleared.
			if (isLoading)
			{
				return true;
			}
			// Search and plain Enter (IME_NULL) are consumed so their default handling does not
			// run. Other actions fall through to the platform.
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_NULL)
			{
				return true;
			}
			return false;
		}
	};

	/**
	 * Result callbacks
	 */
	private ApiManager.ResultCallback apiCallback = new ApiManager.ResultCallback()
	{

		// Receives the favorites list requested in onActivityCreated. Result code 999 counts as
		// success, -1 is ignored silently, and any other code shows the server message or a
		// generic error. The recent-locations part below runs whatever the code was.
		@Override
		public void onResult(ApiResponse result)
		{
			// Store the favorite locations
			if (result.getResultCode() == 999)
			{
				if (result instanceof ItemList)
				{
					ItemList stops = (ItemList) result;
					// Appends into savedStops. onActivityCreated recreates that list right before
					// the request, so one response does not duplicate entries.
					savedStops.addAll(stops.getItems());
				}
			} else if (result.getResultCode() != -1)
			{
				if (result.getMessage() != null
						&& result.getMessage().trim().length() != 0)
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(), result.getMessage(), null);
				} else
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(), "An error occured", null);
				}
			}

			// Only when the recent-locations flag is 1 is the button shown and the popup built.
			// Until then recentPopup stays null and the button does nothing.
			if (appSettings.getRecentLocationsFlag() == 1)
			{
				recentLocationsButton.setVisibility(View.VISIBLE);
				// shouldCloseDrawer is consumed once. The first time the recent list is fetched
				// from the server; after that, the cached AppUtils.recentLocations is shown through an
				// empty SectionList.
				if (AppUtils.shouldCloseDrawer)
				{
					AppUtils.shouldCloseDrawer = false;
					// The credentials carry the placeholder API key and the session token that
					// onActivityCreated read from shared preferences.
					Credentials credentials = new Credentials();
					credentials.setUsername("YOUR_API_KEY");
					credentials.setPassword(sessionToken);
					apiHelper.getUserRecentLocations(getActivity(),
							placeSearchCallback, credentials);
				} else
				{
					showRecentLocations(new SectionList());
				}
			}

		}

	};

	/**
	 * Registered on the hosting PickupDropoffLocationActivity in onActivityCreated. It receives
	 * address details entered by hand and treats them as a resolved place.
	 */
	private MyMapActivity.DetailsListener mapActivityListener = new MyMapActivity.DetailsListener()
	{
		@Override
		public void onDetailsSubmitted(String landmarkName, String city, String street,
				String postalCode, String extraDetail, String state)
		{

			// Starts from an empty location, so any detail passed as null keeps the location's
			// default value and not a stale one.
			Location2 location = AppUtils.createEmptyLocation();
			if (landmarkName != null)
			{
				location.setLandmarkName(landmarkName);
			}
			if (street != null)
			{
				location.setStreet(street);
			}
			if (city != null)
			{
				location.setCity(city);
			}
			if (state != null)
			{
				location.setState(state);
			}
			if (postalCode != null)
			{
				location.setPostalCode(postalCode);
			}

			// The text is set before currentStop is replaced. Any reset the address watcher makes
			// during setText is then overwritten by the assignment that follows.
			addressInput.setText(
					Location2.formatAddress(location.getLandmarkName(),
							location.getBuildingNumber(), location.getStreet(),
							location.getCity(), location.getState(), location.getPostalCode())
					);
			currentStop = location;

			// Switches to address lookup mode; refreshMode then shows the address layout and calls
			// showAddressMode.
			searchMode = ADDRESS_ADDRESS_LOOKUP;
			addressType = 0;
			refreshMode();
			// With userEditingAddress false, the setText inside onPlaceResolved leaves currentStop
			// alone; onPlaceResolved sets the flag back to true afterwards.
			userEditingAddress = false;
			mapCallback.onPlaceResolved(addressInput.getText().toString(), currentStop);
		}

	};

	private MyMapActivity.PlaceListener mapCallback = new MyMapActivity.PlaceListener()
	{
		/**
		 * Callback for resolved address lookups. Geocodes the address when the
		 * place is not complete.
		 *
		 * @param placeID
		 *            The address text
		 * @param place
		 *            The resolved location
		 */
		@Override
		public void onPlaceResolved(String placeID, Location2 place)
		{

			// Empty text means nothing could be resolved and leads to the invalid-address message
			// below.
			if (!placeID.isEmpty())
			{

				// setText runs the address watcher set in onCreateView. Unless userEditingAddress
				// is false, that swaps currentStop for an empty location, so the code below relies
				// on place, and currentStop is set back to it only when the stop is complete.
				addressInput.setText(placeID);
				// Reset after the programmatic setText, so later typing by the user again clears
				// currentStop through the watcher.
				userEditingAddress = true;

				// Notes go onto both objects, because the complete branch below adopts place as
				// currentStop.
				String addressNotes = addressNotesInput.getText().toString();
				if (addressNotes != "")
				{
					currentStop.setNotes(addressNotes);
					place.setNotes(addressNotes);

				}

				// The field is updated even for an incomplete place. GeocodeTask fills it in later
				// when its lookup succeeds.
				coordinate = place.getCoordinate();

				// isStopComplete requires non-blank city, state and postal code plus a coordinate.
				// A complete place is adopted and shown on the map; anything else is geocoded from
				// the text.
				if ((place != null) && isStopComplete(place))
				{
					currentStop = place;

					// Add the flight time of the nearest arrival
					try
					{
						// Combines the first arrival's date and time as yyyy-MM-dd HH:mm. When
						// flightInfo is null or has no arrivals, the exception is logged and the
						// flight time stays unchanged.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date d = formatter.parse(flightInfo.arrivals.get(0).date + " "
								+ flightInfo.arrivals.get(0).time);
						currentStop.setFlightTime(d);

					} catch (Exception e)
					{
						AppUtils.logException(e);
					}

					// Move the map to the coordinate
					if (searchMode == ADDRESS_CENTER_TRACKING)
					{
						// The last argument is true only in center-tracking mode and false in
						// every other mode.
						mapActivity.centerOnLocation(
								new LatLng(coordinate.getLatitude(), coordinate
										.getLongitude()), mapRequestCode,
								true);
					} else
					{
						mapActivity.centerOnLocation(
								new LatLng(coordinate.getLatitude(), coordinate
										.getLongitude()), mapRequestCode,
								false);
					}

					// A pending save returns the stop here without validateAddress, since a
					// complete place already has city, state, postal code and coordinate.
					// returnResultToCaller also finishes the activity.
					if (pendingSave)
					{
						returnResultToCaller();
						pendingSave = false;

					}
				} else
				{
					// The serial executor runs geocode tasks one after another in submission
					// order, so a later request's result is applied after an earlier one's.
					GeocodeTask geocode = new GeocodeTask();
					geocode.executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR,
							new String[] { placeID });
				}
			} else
			{
				try
				{
					// getActivity is null once the fragment is detached. The dialog is skipped
					// then, and pendingSave stays as it was.
					if (getActivity() != null)
					{
						pendingSave = false;
						AppUtils.showMessageDialog(
								getActivity(),
								getActivity()
										.getTitle()
										.toString(),
								"This address is invalid. Please enter a valid address.",
								null);
					}
				} catch (Exception e)
				{
					AppUtils.logException(e);
				}
			}

		}

		// Returns the current stop to the caller and finishes the activity. onPlaceChosen calls it
		// once an airport save has validated.
		public void onPlaceCancelled()
		{
			returnResultToCaller();
		}

		// Called with an airport picked through the map. It marks currentStop as address type 1
		// and stores code, name and coordinate. When a save is pending, the airport form fields
		// are copied in and validated, and then the stop is returned.
		@Override
		public void onPlaceChosen(String placeID, String placeName,
				GeoPoint coordinate)
		{
			// Callback for airport listings
			currentStop.setAddressType(1);
			currentStop.setAirportCode(placeID);
			currentStop.setAirportName(placeName);
			currentStop.setCoordinate(coordinate);

			AppUtils.hideKeyboard(getActivity());

			// Clears the loading state set by commitAddressInput, so editor actions work again.
			isLoading = false;

			if (pendingSave)
			{
				// The flight number is copied only when non-empty, so an existing number on
				// currentStop is kept when the field is blank.
				String flightNum = flightNumberInput.getText().toString();
				if (!flightNum.equals(""))
				{
					currentStop.setFlightNumber(flightNum);
				}
				String airportNotes = airportNotesInput.getText().toString();
				if (airportNotes != "")
				{
					currentStop.setNotes(airportNotes);
				}

				String meetPoint = meetPointText.getText().toString();
				if (meetPoint != null && meetPoint != "")
				{
					// findIdByName maps the displayed meet point name back to its id in
					// meetPoints.
					int meetPointId = AppUtils.findIdByName(meetPoints,
							meetPoint);
					currentStop.setMeetPointCode(meetPointId);
				}

				// Validation follows the screen's addressType, not the stop's address type. An
				// airport chosen while the address form is active is therefore checked as an
				// address.
				if ((addressType == BUTTON_ADDRESS && validateAddress())
						|| (addressType == BUTTON_AIRPORT && validateFlightInputs()))
				{

					// The fields of the other address type are blanked so the caller receives only
					// one kind of location.
					if (currentStop.getAddressType() == 0)
					{
						currentStop.setAirportName("");
						currentStop.setAirportCode("");
						currentStop.setAirlineCode("");
						currentStop.setFlightNumber("");
					} else
					{
						currentStop.setStreet("");
						currentStop.setBuildingNumber("");
						currentStop.setCity("");
						currentStop.setState("");
						currentStop.setPostalCode("");
					}
					onPlaceCancelled();
					pendingSave = false;
				}

			}

		}

	};

	/**
	 * Flag indicating whether the address was changed by the user or by the
	 * map
	 */
	boolean userEditingAddress = true;

	/**
	 * Called when the map resolves the address at its position; the result goes through
	 * onPlaceResolved like any other resolved place.
	 */
	private MyMapActivity.AddressListener mapSelectListener = new MyMapActivity.AddressListener()
	{
		@Override
		public void onAddressResolved(String streetNum, Location2 currentAdress)
		{
			// A null address from the map is replaced by a fresh Location2, so onPlaceResolved
			// always receives an object.
			currentStop = new Location2();
			if (currentAdress != null)
			{
				currentStop = currentAdress;

			}
			// Both flags are raised around the call. userEditingAddress stops the watcher from
			// clearing currentStop during the programmatic setText, and isProgrammaticUpdate lets
			// focusListener react to focus changes during it. isProgrammaticUpdate is lowered
			// afterwards; onPlaceResolved restores userEditingAddress.
			isProgrammaticUpdate = true;
			userEditingAddress = false;
			mapCallback.onPlaceResolved(streetNum, currentStop);

			isProgrammaticUpdate = false;
		}
	};

	/**
	 * Used only on launches without a stop whose mapType is not 1100. It centers the map on the
	 * current location with request code 5002 and zoom level 10, leaving the address field
	 * untouched.
	 */
	private MyMapActivity.PickupListener mapLoadListener = new MyMapActivity.PickupListener()
	{
		@Override
		public void onPickupSelected(Location2 pickup, String address, GeoPoint coor)
		{
			isProgrammaticUpdate = true;
			mapActivity.centerOnLocation(new LatLng(coor.getLatitude(), coor
					.getLongitude()), 5002,
					true);
			mapActivity.zoomToLocation(new LatLng(coor.getLatitude(), coor
					.getLongitude()), 10);

			isProgrammaticUpdate = false;
		}
	};
	/**
	 * Used by showCurrentPosition. The looked-up current address goes through onPlaceResolved as
	 * the new stop.
	 */
	private MyMapActivity.PickupListener mapInitListener = new MyMapActivity.PickupListener()
	{
		@Override
		public void onPickupSelected(Location2 pickup, String address, GeoPoint coor)
		{
			isProgrammaticUpdate = true;
			mapCallback.onPlaceResolved(address, pickup);

			isProgrammaticUpdate = false;
		}
	};

	private OnClickListener currentPosClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A second tap in current-position mode just repeats the lookup. Switching in from
			// another mode also clears the notes and hides both crosshairs.
			if (searchMode == ADDRESS_CURRENT_POSITION)
			{
				showCurrentPosition();
				return;
			}
			addressNotesInput.setText("");
			airportView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			showCurrentPosition();
			searchMode = ADDRESS_CURRENT_POSITION;
		}

	};

	/**
	 * Runs when the user confirms that the address near an airport is an airport pickup.
	 * performClick runs airportClickListener, which switches to airport mode and opens the airport
	 * list. Only then are the nearest airport's code, name and coordinate put on the label and on
	 * currentStop.
	 */
	private OnClickListener airportConfirmListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();
			airportButton.performClick();
			airportTextView.setText(nearestAirport.getCode() + " ("
					+ nearestAirport.getName() + ")");
			currentStop.setAirportCode(nearestAirport.getCode());
			currentStop.setAirportName(nearestAirport.getName());
			currentStop.setCoordinate(nearestAirport.getCoordinate());
		}
	};

	/**
	 * Runs when the user declines; the address is returned as it was entered.
	 */
	private OnClickListener airportCancelListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (nearAirportDialog != null && nearAirportDialog.isShowing())
				nearAirportDialog.dismiss();
			returnResultToCaller();

		}
	};

	/**
	 * Built by showRecentLocations after the favorites request returns. It is null before that,
	 * and recentLocationsClickListener ignores taps while it is.
	 */
	PopupWindow recentPopup;

	private OnClickListener recentLocationsClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (recentPopup == null)
			{
				return;
			}
			// A tap while the popup is open closes it, so the button toggles the popup.
			if (recentPopup.isShowing())
			{
				recentPopup.dismiss();
				return;
			}
			// Get the coordinates of the address field
			int[] location = new int[2];
			// The popup sits 20 px right of the field's left edge and a quarter field height below
			// its bottom. A field at y 300 with height 80 puts the popup at y 300 + 80 + 20 = 400.
			addressInput.getLocationOnScreen(location);
			// Position the PopUp just below address field
			recentPopup.showAtLocation(addressInput, Gravity.NO_GRAVITY,
					location[0] + 20, location[1] + addressInput.getHeight()
							+ addressInput.getHeight() / 4);
		}
	};

	/**
	 * Switches to center tracking, where the map center provides the address. The notes are
	 * cleared because they belonged to the previous address.
	 */
	private OnClickListener trackCenterClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			addressNotesInput.setText("");
			// The crosshair marks the tracked center; in the default layout the address crosshair
			// is the one shown.
			if (isDefaultLayout)
			{
				airportView.setVisibility(View.GONE);
				addressView.setVisibility(View.VISIBLE);
			} else
			{
				airportView.setVisibility(View.GONE);
				airportView.setVisibility(View.VISIBLE);
			}
			showTrackedCenter();
			searchMode = ADDRESS_CENTER_TRACKING;

		}
	};

	private OnClickListener addressModeClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (searchMode == ADDRESS_ADDRESS_LOOKUP)
			{
				return;
			}
			airportView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			showAddressMode();
			searchMode = ADDRESS_ADDRESS_LOOKUP;

		}
	};

	/**
	 * Does nothing when address mode is already active. Otherwise it stops map listening and
	 * reapplies the current searchMode through refreshMode; addressType is set only after
	 * refreshMode has run.
	 */
	private OnClickListener addressClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (addressType == BUTTON_ADDRESS)
			{
				return;
			}
			if (searchMode == ADDRESS_CENTER_TRACKING)
			{

				if (isDefaultLayout)
				{
					airportView.setVisibility(View.GONE);
					addressView.setVisibility(View.VISIBLE);
				} else
				{
					airportView.setVisibility(View.GONE);
					airportView.setVisibility(View.VISIBLE);
				}
			}
			mapActivity.stopListening();
			refreshMode();
			addressType = BUTTON_ADDRESS;
		}
	};

	/**
	 * Does nothing when airport mode is already active. Otherwise it hides both crosshairs and
	 * stops map listening before switching.
	 */
	private OnClickListener airportClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (addressType == BUTTON_AIRPORT)
				return;
			airportView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			mapActivity.stopListening();
			// Makes showAirportMode open the airport list once, so a tap on the airport button
			// leads straight to choosing an airport; showAirportMode clears the flag.
			reopenEditAirport = true;

			showAirportMode();
			addressType = BUTTON_AIRPORT;
		}
	};
	/**
	 * Opens the airport list with type 2100 and request code 2102, passing the current airport
	 * code. The hosting activity receives the choice. mapAddressListener, registered on it in
	 * onActivityCreated, is where airport and airline choices update this fragment.
	 */
	private OnClickListener editAirportClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Intent airportsList = new Intent(getActivity(),
					AirportsAirlinesActivity.class);
			airportsList.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2100);
			airportsList.putExtra("TYPE_MAP", mapType);
			airportsList.putExtra("AIRPORT_CODE_ON_MAP",
					currentStop.getAirportCode());
			airportsList.putExtra("Shuttle/Share", isShuttleShare);
			getActivity().startActivityForResult(airportsList, 2102);
		}

	};
	/**
	 * Same as the airport list, but with type 2101, the current airline code and request code
	 * 2103.
	 */
	private OnClickListener editAirlineClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Intent airlineList = new Intent(getActivity(),
					AirportsAirlinesActivity.class);
			airlineList.putExtra("TYPE_AIRPORTS_OR_AIRLINES", 2101);
			airlineList.putExtra("TYPE_MAP", mapType);
			airlineList.putExtra("AIRLINE_CODE_ON_MAP",
					currentStop.getAirlineCode());
			getActivity().startActivityForResult(airlineList, 2103);
		}
	};

	private OnClickListener meetPointClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A new popup is built on every tap, anchored to the meet point row with a fixed
			// content width of 1000 px.
			meetPointPopup = new ListPopupWindow(getActivity());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_list_item_1,
					meetPointNames);
			meetPointPopup.setAdapter(adapter);
			meetPointPopup.setModal(true);
			meetPointPopup.setContentWidth(1000);
			meetPointPopup.setAnchorView(meetPointLayout);
			meetPointPopup.setOnItemClickListener(meetPointItemClickListener);
			meetPointPopup.show();
		}

	};

	private OnItemClickListener meetPointItemClickListener = new OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Uses the same position in meetPointNames and meetPoints, so it relies on the two
			// lists being built in the same order.
			meetPointText.setText(meetPointNames.get(position));
			currentStop.setMeetPointCode(meetPoints.get(position).getId());
			if (meetPointPopup != null && meetPointPopup.isShowing())
			{
				meetPointPopup.dismiss();
			}

		}

	};

	/**
	 * Registered on the hosting activity. It applies airport and airline choices to currentStop
	 * and the labels.
	 */
	private MyMapActivity.RouteListener mapAddressListener = new MyMapActivity.RouteListener()
	{
		/**
		 * Callback for nearby airports.
		 */
		@Override
		public void onAirportSelected(String airportName, String airportCode,
				GeoPoint coordinate)
		{
			currentStop.setAirportName(airportName);
			currentStop.setAirportCode(airportCode);
			currentStop.setCoordinate(coordinate);

			// Setting the label also fires debounceWatcher when flight lookups are enabled, which
			// schedules a new flight lookup.
			airportTextView.setText(AppUtils.formatAddressLine(airportCode,
					airportName));

			// resolveLocation moves the map to the airport using this screen's request code.
			mapActivity.resolveLocation(airportCode, airportName,
					mapRequestCode, coordinate);

		}

		@Override
		public void onAirlineSelected(String airlineCode, String airlineName)
		{
			currentStop.setAirlineCode(airlineCode);
			currentStop.setAirlineName(airlineName);
			airlineTextView.setText(AppUtils.formatAddressLine(airlineCode,
					airlineName));

		}
	};

	// Callback for a selected favorite location
	private FavoriteLocationDialogFragment.SelectionListener favoriteSelectListener = new FavoriteLocationDialogFragment.SelectionListener()
	{
		@Override
		public void onItemSelected(int index)
		{
			// The index points into savedStops. The default-locations list of the recent popup
			// also calls this, with an index it looked up in savedStops.
			selectedStopIndex = index;
			Location2 selectedStop = savedStops.get(index);
			GeoPoint coord = new GeoPoint();
			// Determine whether its an address or airport
			switch (selectedStop.getAddressType())
			{
			case 0:
				// setText runs the address watcher and replaces currentStop with an empty location.
				// The fields are therefore copied into currentStop only further down, after the
				// text is set.
				addressInput.setText(Location2.formatAddress(
						selectedStop.getLandmarkName(), selectedStop.getBuildingNumber(),
						selectedStop.getStreet(), selectedStop.getCity(), selectedStop.getState(), selectedStop.getPostalCode()
						));
				addressNotesInput.setText(selectedStop.getNotes());
				searchMode = ADDRESS_ADDRESS_LOOKUP;
				addressType = BUTTON_ADDRESS;
				refreshMode();
				// Resolve address
				try
				{
					// With a stored coordinate, the map is centered directly. Without one,
					// geocodeAddress runs asynchronously and writes the coordinate into
					// currentStop when it returns, while coord stays an empty GeoPoint for now.
					if (selectedStop.getCoordinate() != null)
					{
						coord = selectedStop.getCoordinate();
						mapActivity.centerOnLocation(new LatLng(coord
								.getLatitude(), coord.getLongitude()),
								mapRequestCode, false);
					} else
					{
						geocodeAddress(addressInput.getText().toString());
					}
				} catch (Exception e)
				{
					AppUtils.logException(e);
				}
				currentStop.setLandmarkName(selectedStop.getLandmarkName());
				currentStop.setBuildingNumber(selectedStop.getBuildingNumber());
				currentStop.setStreet(selectedStop.getStreet());
				currentStop.setCity(selectedStop.getCity());
				currentStop.setState(selectedStop.getState());
				currentStop.setPostalCode(selectedStop.getPostalCode());
				currentStop.setCoordinate(coord);
				currentStop.setNotes(selectedStop.getNotes());
				// Set last, because the setText above runs the watcher, which clears
				// hasSelectedPlace. With the flag set, saving returns the stop directly instead of
				// resolving the text again.
				hasSelectedPlace = true;
				break;
			case 1:
				// For an airport favorite, showAirportMode first re-centers on currentStop's
				// previous airport, if it has one. The label and map are then set to the
				// favorite's airport.
				addressType = BUTTON_AIRPORT;
				showAirportMode();

				airportTextView.setText(selectedStop.getAirportCode());
				mapActivity.resolveLocation(selectedStop.getAirportCode(),
						selectedStop.getAirportName(), mapRequestCode,
						selectedStop.getCoordinate());
				break;
			default:
				break;
			}

		}

	};

	// Callback for a selected recent location
	private FavoriteLocationDialogFragment.SelectionListener recentSelectListener = new FavoriteLocationDialogFragment.SelectionListener()
	{
		@Override
		public void onItemSelected(int index)
		{
			// Handles rows of the recent list. Unlike the favorite handler, it leaves
			// hasSelectedPlace false, so saving still runs commitAddressInput on the text.
			selectedStopIndex = index;
			// The index points into AppUtils.recentLocations, the list the recent adapter was built
			// from.
			Location2 selectedStop = AppUtils.recentLocations.get(index);
			GeoPoint coord = new GeoPoint();

			// Determine whether its an address or airport
			switch (selectedStop.getAddressType())
			{
			case 0:
				addressInput.setText(Location2.formatAddress(
						selectedStop.getLandmarkName(), selectedStop.getBuildingNumber(),
						selectedStop.getStreet(), selectedStop.getCity(), selectedStop.getState(), selectedStop.getPostalCode()
						));
				addressNotesInput.setText(selectedStop.getNotes());
				searchMode = ADDRESS_ADDRESS_LOOKUP;
				addressType = BUTTON_ADDRESS;
				refreshMode();
				// Resolve address
				try
				{
					if (selectedStop.getCoordinate() != null)
					{
						coord = selectedStop.getCoordinate();
						mapActivity.centerOnLocation(new LatLng(coord
								.getLatitude(), coord.getLongitude()),
								mapRequestCode, false);
					} else
					{
						geocodeAddress(addressInput.getText().toString());
					}
				} catch (Exception e)
				{
					AppUtils.logException(e);
				}
				currentStop.setLandmarkName(selectedStop.getLandmarkName());
				currentStop.setBuildingNumber(selectedStop.getBuildingNumber());
				currentStop.setStreet(selectedStop.getStreet());
				currentStop.setCity(selectedStop.getCity());
				currentStop.setState(selectedStop.getState());
				currentStop.setPostalCode(selectedStop.getPostalCode());
				currentStop.setCoordinate(coord);
				currentStop.setNotes(selectedStop.getNotes());
				break;
			case 1:
				addressType = BUTTON_AIRPORT;
				showAirportMode();

				airportTextView.setText(selectedStop.getAirportCode());
				mapActivity.resolveLocation(selectedStop.getAirportCode(),
						selectedStop.getAirportName(), mapRequestCode,
						selectedStop.getCoordinate());
				break;
			default:
				break;
			}

		}

	};

	private OnFocusChangeListener focusListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Runs on both gaining and losing focus. In address lookup mode a user-driven focus
			// change is ignored. Any other change switches to address lookup, and showAddressMode
			// gives the field focus.
			if (searchMode == ADDRESS_ADDRESS_LOOKUP && !isProgrammaticUpdate)
			{
				return;
			}
			showAddressMode();
			searchMode = ADDRESS_ADDRESS_LOOKUP;
		}
	};

	private OnItemClickListener autoCompleteItemListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// The row text doubles as the location name, which PlaceDetailsTask prefers over the
			// formatted address.
			String message = (String) parent.getItemAtPosition(position);
			// url first holds the place id read from the prediction and is then rebuilt into the
			// full place-details request. If reading the prediction fails, description is set to
			// empty.
			String url = "", description;
			if (message != null && !message.equals(""))
			{
				JSONObject json = new JSONObject();
				try
				{
					url = placePredictions.get(position).getString("place_id");
					description = placePredictions.get(position).getString(
							"description");
				} catch (JSONException e)
				{
					AppUtils.logException(e);
					description = "";
				}
				url = ApiManager.WEB_SERVICES_BASE + "/maps/api/place/details/json?placeid="
						+ url
						+ "&fields=address_component,formatted_address,geometry,name,types&key="
						+ AppConstants.USER_EMAIL;
				try
				{
					json.put("url", url);
					json.put("description", description);
					json.put("locationName", message);
				} catch (JSONException e)
				{
					AppUtils.logException(e);
				}

				// Details are fetched on the serial executor, so two quick selections resolve in
				// the order they were made.
				PlaceDetailsTask placeDetail = new PlaceDetailsTask();
				placeDetail.executeOnExecutor(
						AsyncTask.SERIAL_EXECUTOR, new JSONObject[] { json });
			} else
			{
				AppUtils.showMessageDialog(getActivity(), getActivity()
						.getTitle().toString(), "No location is entered", null);
				return;
			}

		}
	};

	private ApiManager.ResultCallback placeSearchCallback = new ApiManager.ResultCallback()
	{

		@Override
		public void onResult(ApiResponse result)
		{
			// Show the received recent locations
			if (result.getResultCode() == 999 && result instanceof SectionList)
			{
				// Only a successful SectionList response opens the recent list; other results are
				// dropped without a message.
				SectionList sections = (SectionList) result;
				showRecentLocations(sections);
			}

		}
	};

	/**
	 * Starts a flight information lookup one second after the last change of
	 * the airport, the airline or the flight number.
	 */
	private TextWatcher debounceWatcher = new TextWatcher()
	{
		// A cancelled Timer cannot schedule again, so each change cancels the old one and creates
		// a new Timer. Typing three characters 200 ms apart leaves only the last one's task, which
		// runs 1000 ms after that keystroke.
		private Timer timer = new Timer();
		private final long delay = 1000L;

		@Override
		public void afterTextChanged(Editable s)
		{
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The task runs on the timer thread. Once the fragment is detached,
					// getActivity is null and the lookup is dropped.
					Activity activity = getActivity();
					if (activity == null)
					{
						return;
					}
					// View changes and the AsyncTask start must happen on the UI thread, hence
					// runOnUiThread.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Old flight results are hidden before any check, so clearing one of
							// the fields also hides the displayed flight.
							flightInfoLayout.setVisibility(View.GONE);
							flightInfoText.setVisibility(View.GONE);
							// A lookup starts only when the airport label, the airline label and
							// the flight number all hold text.
							if (airlineTextView.length() > 0 && airportTextView.length() > 0
									&& flightNumberInput.length() > 0)
							{
								new FlightInfoTask().execute(new String[0]);
							}
						}
					});
				}
			}, delay);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	};

	private ApiManager.ResultCallback updateCallback = new ApiManager.ResultCallback()
	{
		// The result of the user-info update is not used.
		@Override
		public void onResult(ApiResponse result)
		{
		}
	};

	/**
	 * Draws a crosshair at the middle of tabHostLayout, on top of the map tab.
	 */
	private class CrosshairView extends View
	{

		/**
		 * The flag is not stored, so address and airport crosshairs look the same.
		 */
		public CrosshairView(Context context, boolean isAddressView)
		{
			super(context);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas)
		{
			Paint p = new Paint();
			p.setColor(getActivity().getResources().getColor(
					R.color.dark_red));
			p.setStrokeWidth(getActivity().getResources().getDimension(
					R.dimen.crosshair_width));
			p.setStyle(Paint.Style.STROKE);

			// The center's x is half the layout width and y half its height, e.g. 540 and 600 for
			// a 1080 by 1200 layout.
			int circleHeight = tabHostLayout.getHeight();
			int circleWidth = tabHostLayout.getWidth() / 2;
			// Center
			int centerX = circleWidth;
			int centerY = circleHeight / 2;

			int padding1 = (int) getActivity().getResources().getDimension(R.dimen.crosshair_factor_1);
			int padding2 = (int) getActivity().getResources().getDimension(R.dimen.crosshair_factor_2);

			// Each arm runs from crosshair_factor_1 to crosshair_factor_2 away from the center.
			// With 40 and 10 px and a center x of 540, the left arm spans x 500 to 530, leaving a
			// gap around the center dot.
			int left = centerX - padding1;
			int top = centerY - padding1;
			int right = centerX + padding1;
			int bottom = centerY + padding1;

			// Inner Radius
			int left2 = centerX - padding2;
			int top2 = centerY - padding2;
			int right2 = centerX + padding2;
			int bottom2 = centerY + padding2;

			canvas.drawCircle(centerX, centerY, 1, p);
			canvas.drawLine(left, centerY, left2, centerY, p);
			canvas.drawLine(right, centerY, right2, centerY, p);
			canvas.drawLine(centerX, bottom2, centerX, bottom, p);
			// The top arm is drawn after the paint color changes to 0x20FF0000, so it differs from
			// the other three arms.
			p.setColor(0x20FF0000);
			canvas.drawLine(centerX, top2, centerX, top, p);
			super.onDraw(canvas);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", screenName);
		// Inflated without a parent. onActivityCreated later adds the crosshair views to its tab
		// content frame.
		rootView = inflater.inflate(R.layout.pickup_dropoff_location,
				null);
		AppUtils.attachHideKeyboardListener(rootView, getActivity());
		AppUtils.setupNavMenuVisibility(rootView, getActivity());

		// Set up local activity manager
		tabHostLayout = ((LinearLayout) rootView.findViewById(R.id.llTabHost));
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// The manager is created and receives dispatchCreate before tabHost.setup, which needs it
		// to start the intent-based tab content.
		localActivityManager = new LocalActivityManager(getActivity(), true);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);

		TabHost.TabSpec spec;

		spec = tabHost
				.newTabSpec("map")
				.setIndicator("Map", null)
				.setContent(new Intent().setClass(getActivity(), MyMapActivity.class));
		// The single map tab hosts MyMapActivity started from this intent.
		tabHost.addTab(spec);

		favoriteButton = (Button) rootView.findViewById(R.id.btnFavorite);
		favoriteButton.setOnClickListener(buttonClickListener);

		contactsButton = (Button) rootView.findViewById(R.id.btnContacts);
		contactsButton.setOnClickListener(buttonClickListener);

		deleteStopButton = (Button) rootView.findViewById(R.id.btnDeleteStop);
		deleteStopButton.setOnClickListener(buttonClickListener);

		addressInput = (AutoCompleteTextView) rootView
				.findViewById(R.id.etAddress1);
		// Suggestions come from AddressSuggestionAdapter; picking one goes to
		// autoCompleteItemListener.
		addressInput.setAdapter(new AddressSuggestionAdapter(getActivity(),
				R.layout.list_item));

		addressInput.setOnEditorActionListener(editorActionListener);
		addressInput.setOnFocusChangeListener(focusListener);

		addressInput.setOnItemClickListener(autoCompleteItemListener);

		addressInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Any text change, programmatic or typed, clears hasSelectedPlace. Code that wants
				// the flag set must set it after its setText.
				hasSelectedPlace = false;
				// After the first change, user edits replace currentStop with an empty location,
				// so fields of a previous address do not stick to new text. Programmatic updates
				// lower userEditingAddress to keep the stop.
				if (!firstTextChange && userEditingAddress)
				{
					currentStop = AppUtils.createEmptyLocation();
				}
				firstTextChange = false;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Emptying the field also clears the notes, which the place lookups fill with the
				// place name.
				if (s.toString().isEmpty())
				{
					addressNotesInput.setText("");

				}

			}
		});

		currentPosButton = (Button) rootView.findViewById(R.id.btnCurrentPos);
		currentPosButton.setOnClickListener(currentPosClickListener);

		trackCenterButton = (Button) rootView
				.findViewById(R.id.btnTrackCenterPos);
		trackCenterButton.setOnClickListener(trackCenterClickListener);

		recentLocationsButton = (Button) rootView.findViewById(R.id.btnRecentLocations);
		recentLocationsButton.setOnClickListener(recentLocationsClickListener);

		addressButton = (ImageButton) rootView.findViewById(R.id.btnAddress);
		addressButton.setOnClickListener(addressClickListener);

		airportButton = (ImageButton) rootView.findViewById(R.id.btnAirport);
		airportButton.setOnClickListener(airportClickListener);

		addressLayout = (LinearLayout) rootView.findViewById(R.id.llAddress);
		airportLayout = (LinearLayout) rootView.findViewById(R.id.llAirport);

		editAirportLayout = (LinearLayout) rootView
				.findViewById(R.id.llEditAirport);
		editAirlineLayout = (LinearLayout) rootView
				.findViewById(R.id.llEditAirline);
		flightInfoLayout = (LinearLayout) rootView
				.findViewById(R.id.llFlightInfo);
		flightInfoLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Exceptions are swallowed, for example when no flight result has been loaded yet.
				try
				{
					showFlightInfoPopup(v);
				} catch (Exception e)
				{
				}
			}

		});

		editAirportLayout.setOnClickListener(editAirportClickListener);
		editAirlineLayout.setOnClickListener(editAirlineClickListener);

		airportTextView = (TextView) rootView
				.findViewById(R.id.tvEditAirport);
		flightInfoArrow = (ImageView) rootView
				.findViewById(R.id.ivFlightInfoArrow);
		flightInfoText = (TextView) rootView.findViewById(R.id.tvFlightInfo);

		airlineTextView = (TextView) rootView
				.findViewById(R.id.tvEditAirline);

		airportNotesInput = (EditText) rootView
				.findViewById(R.id.etAirportNotes);
		addressNotesInput = (EditText) rootView
				.findViewById(R.id.etAddressNotes);
		flightInfoProgress = (ProgressBar) rootView
				.findViewById(R.id.pbFlightInfo);
		flightNumberInput = (EditText) rootView
				.findViewById(R.id.etFlightNumber);

		meetPointLayout = (LinearLayout) rootView
				.findViewById(R.id.llMeetPointMain);
		meetPointLayout.setOnClickListener(meetPointClickListener);
		meetPointText = (TextView) rootView.findViewById(R.id.tvMeetPoint);

		// Registers the favorite button for a long-press context menu on the hosting activity.
		getActivity().registerForContextMenu(favoriteButton);

		// MyMapActivity exposes its instance through getInstance; every later map call in this
		// class uses this reference.
		mapActivity = MyMapActivity.getInstance();

		meetPoints = new ArrayList<IdNameEntry>();

		meetPointNames = new ArrayList<String>();

		addressInput.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{

			}
		});

		// The map callbacks for resolved addresses and places are registered last, after every
		// view they touch has been found.
		mapActivity.setAddressListener(mapSelectListener);
		mapActivity.setPlaceListener(mapCallback);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{

		// Save first checks the form for a blank address, an address near an airport, a blank
		// airport, and, unless screenType is 4001 or the trip is shuttle/share, a blank airline or
		// flight number. Only when no branch returns false does it resolve or return the stop.
		case R.id.menu_save:
			try
			{
				AppUtils.hideKeyboard(getActivity());
			} catch (Exception e)
			{
			}
			if ((addressType == BUTTON_ADDRESS && AppUtils.isBlankString(addressInput
					.getText().toString())))
			{
				AppUtils.showMessageDialog(getActivity(), getActivity()
						.getTitle().toString(), getString(R.string.enter_address),
						null);
				return false;

			} else
			{
				// Show a near airport dialog if near an airport
				String airportsList = "Address is near an Airport.\nIs this a Pick-Up at ";
				// isNearAirport reads currentStop's coordinate; a null coordinate throws inside
				// it, is logged and counts as not near. When near, the dialog takes over, and its
				// buttons either switch to airport mode or return the address.
				if (addressType == BUTTON_ADDRESS
						&& isNearAirport(getActivity(), currentStop.getCoordinate()))
				{
					nearAirportDialog = (Dialog) AppUtils
							.showAirportNearbyDialog(
									getActivity(),
									airportsList + nearestAirport.getCode() +
											"\n(" + nearestAirport.getName() + ")?",
									airportConfirmListener, airportCancelListener);
					return false;
				} else if (addressType == BUTTON_AIRPORT
						&& AppUtils.isBlankString(airportTextView.getText()
								.toString()))
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(),
							getString(R.string.enter_airport_code), null);
					return false;
				} else if (addressType == BUTTON_AIRPORT
						&& AppUtils.isBlankString(airlineTextView.getText()
								.toString()) && screenType != 4001)
				{
					// These are else-if branches. On a shuttle/share trip with a blank airline,
					// the airline branch matches and does nothing, so the flight number check is
					// skipped as well.
					if (!isShuttleShare)
					{
						AppUtils.showMessageDialog(getActivity(), getActivity()
								.getTitle().toString(),
								getString(R.string.enter_airline_code), null);
						return false;
					}
				} else if (addressType == BUTTON_AIRPORT
						&& AppUtils.isBlankString(flightNumberInput.getText()
								.toString()) && screenType != 4001)
				{
					if (!isShuttleShare)
					{
						AppUtils.showMessageDialog(getActivity(), getActivity()
								.getTitle().toString(),
								getString(R.string.enter_flight_number), null);
						return false;
					}
				}
			}
			// Don't lookup address again if it's selected
			if (!hasSelectedPlace)
			{
				// A selected favorite already carries its fields and is returned as it is. Any
				// other text goes through commitAddressInput and finishes asynchronously.
				commitAddressInput();
			} else
			{
				returnResultToCaller();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected boolean isStopComplete(Location2 place)
	{

		try
		{
			// A null city, state or postal code throws on trim; the exception is logged and the
			// stop counts as incomplete. Example: city and state set but a postal code of only
			// spaces gives false.
			if (!place.getCity().trim().isEmpty() && !place.getState().trim().isEmpty()
					&& !place.getPostalCode().trim().isEmpty()
					&& place.getCoordinate() != null)
				return true;
			else
				return false;
		} catch (Exception e)
		{
			AppUtils.logException(e);

		}
		return false;

	}

	public boolean validateFlightInputs()
	{
		// Reads airline and flight number from currentStop, not from the input fields.
		// onPlaceChosen copies the flight number there before calling this.
		if (currentStop.getAirportCode().equals(""))
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.enter_airport_code), null);
			return false;
		} else if (screenType == 4001)
		{
			// For screenType 4001 only the airport is required. This matches onActivityCreated
			// hiding the airline and flight number fields on that screen.
			return true;
		} else
		{
			// When the airline is optional or the trip is shuttle/share, airline and flight number
			// are not checked, but the meet point still is.
			if (airlineOptional == 1 || isShuttleShare)
			{

			} else
			{
				if (currentStop.getAirlineCode().equals(""))
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(),
							getString(R.string.enter_airline_code), null);
					return false;
				} else if (currentStop.getFlightNumber().equals(""))
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(),
							getString(R.string.enter_flight_number), null);
					return false;
				}

			}
			// The meet point check reads the visible label, so a meet point chosen in the popup
			// and one seeded from the MEET_POINT extra both count.
			if (appSettings.getMeetPointMode() == 1)
			{

				if (meetPointText.getText().toString().equals(""))
				{
					AppUtils.showMessageDialog(getActivity(), getActivity()
							.getTitle().toString(),
							getString(R.string.enter_meet_point), null);
					return false;
				}

			}

		}
		return true;
	}

	/**
	 * Commits a finalized address input to a valid address, so that the user
	 * may submit the new pickup or dropoff.
	 */
	public void commitAddressInput()
	{
		// pendingSave is raised first so the lookup started below returns the stop when it
		// completes.
		pendingSave = true;
		if (addressType == BUTTON_ADDRESS)
		{
			// Outside address lookup mode, or when the stop already has full coordinates,
			// currentStop itself is resolved, and a complete stop is returned at once by
			// onPlaceResolved. Otherwise a fresh Location2 is passed in place of currentStop.
			if (searchMode != ADDRESS_ADDRESS_LOOKUP || hasCoordinates)
			{
				showAddressMode();
				mapCallback.onPlaceResolved(addressInput.getText().toString(),
						currentStop);
			} else
			{
				mapCallback.onPlaceResolved(addressInput.getText().toString(),
						new Location2());
			}
			currentStop.setNotes(addressNotesInput.getText().toString());

		} else
		{
			// An airport save re-resolves the airport on the map. onPlaceChosen, which checks
			// pendingSave, completes it.
			showAirportMode();
			currentStop.setNotes(airportNotesInput.getText().toString());
		}
		// isLoading makes editorActionListener swallow keyboard actions until onPlaceChosen or
		// GeocodeTask clears it.
		isLoading = true;
	}

	/**
	 * Switches the user interface to the address mode and refreshes the current
	 * search mode.
	 */
	public void refreshMode()
	{
		// Switches the layout to address mode and hides the meet point row, then reapplies the
		// current searchMode.
		highlightModeButton(BUTTON_ADDRESS);
		meetPointLayout.setVisibility(View.GONE);
		addressLayout.setVisibility(View.VISIBLE);
		airportLayout.setVisibility(View.GONE);

		switch (searchMode)
		{
		case ADDRESS_CURRENT_POSITION:
			showCurrentPosition();
			break;
		case ADDRESS_CENTER_TRACKING:
			showTrackedCenter();
			break;
		case ADDRESS_ADDRESS_LOOKUP:
			showAddressMode();
			break;
		default:
			break;
		}
	}

	/**
	 * Configures the user interface to the airport mode.
	 */
	public void showAirportMode()
	{
		// Opens the airport list only when the airport button was just pressed. The flag is
		// cleared afterwards, so later calls do not reopen the list until the button is pressed
		// again.
		if (reopenEditAirport)
		{
			editAirportLayout.performClick();
		}
		reopenEditAirport = false;
		mapActivity.setAutoRecenter(false);
		highlightModeButton(BUTTON_AIRPORT);
		// The meet point row appears only when meet point mode is 1.
		if (appSettings.getMeetPointMode() == 1)
		{
			meetPointLayout.setVisibility(View.VISIBLE);
		}
		addressLayout.setVisibility(View.GONE);
		airportLayout.setVisibility(View.VISIBLE);
		// Center the map on the selected airport
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			// With an airport already on the stop, the map is centered on it again.
			if (!currentStop.getAirportCode().equals(""))
				mapActivity.resolveLocation(currentStop.getAirportCode(),
						currentStop.getAirportName(), mapRequestCode,
						currentStop.getCoordinate());
		} else
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.no_connection), null);
		}

	}

	public void showAddressMode()
	{
		// Turns map auto-recentering off, focuses the address field and warns when offline; it
		// starts no lookup itself.
		mapActivity.setAutoRecenter(false);
		if (!addressInput.isFocused())
		{
			addressInput.requestFocus();
		}

		if (!AppUtils.isNetworkAvailable(getActivity()))
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.no_connection), null);
		}
	}

	public void showCurrentPosition()
	{
		// Focus moves to the root view so the address field loses it. currentStop is reset before
		// the map's current address arrives through mapInitListener.
		rootView.requestFocus();
		currentStop = new Location2();
		mapActivity.setAutoRecenter(false);

		AppUtils.hideKeyboard(getActivity());
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			mapActivity.lookupCurrentAddress(mapInitListener);
		} else
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.no_connection), null);
		}
	}

	public void showTrackedCenter()
	{
		// Like showCurrentPosition, but in the default layout it asks the map to refresh the
		// address at its center, and it turns auto-recentering on.
		rootView.requestFocus();
		currentStop = new Location2();
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			if (isDefaultLayout)
			{
				mapActivity.refreshAddress();
			}
		} else
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.no_connection), null);
		}

		mapActivity.setAutoRecenter(true);
		AppUtils.hideKeyboard(getActivity());
	}

	/**
	 * Configures the parameters of the popup and displays the popup.
	 */
	public void showFlightInfoPopup(View v)
	{
		// Fills the popup from the shared flightInfo, which must hold a found flight; the flight
		// row becomes clickable only after FlightInfoTask found one.
		LayoutInflater layoutInflater = (LayoutInflater) getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.flight_info_popup,
				null);
		final PopupWindow popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		Button btnClose = (Button) popupView.findViewById(R.id.btnPopupDone);

		LinearLayout llBaggage = (LinearLayout) popupView.findViewById(R.id.llBaggage);

		TextView pickup = (TextView) popupView.findViewById(R.id.tvMapType);
		TextView date = (TextView) popupView.findViewById(R.id.tvDate);
		TextView airport = (TextView) popupView.findViewById(R.id.tvAirport);
		TextView airline = (TextView) popupView.findViewById(R.id.tvAirline);
		TextView flightNo = (TextView) popupView.findViewById(R.id.tvFlightNo);
		TextView status = (TextView) popupView.findViewById(R.id.tvStatus);

		TextView titleArrivalDeparture = (TextView) popupView
				.findViewById(R.id.tvArrivalDepartureTitle);
		TextView arrivalDepartureTime = (TextView) popupView
				.findViewById(R.id.tvArrivalDepartureTime);
		TextView terminal = (TextView) popupView.findViewById(R.id.tvTerminal);
		TextView gate = (TextView) popupView.findViewById(R.id.tvGate);
		TextView baggageText = (TextView) popupView.findViewById(R.id.tvBaggage);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d = null;

		final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		String dateText = "";
		// fetchFlightInfo sets hasDate after its next-day retry, so the month and day are shown
		// only then. substring(5) drops the year and dash from a yyyy-MM-dd date, leaving MM-dd.
		if (flightInfo.hasDate)
		{
			dateText = (mapType == 1100) ? " on "
					+ flightInfo.arrivals.get(0).date.substring(5) : " on "
					+ flightInfo.departures.get(0).date.substring(5);
		}

		// mapType 1100 selects the arrival side and any other value the departure side, as in
		// FlightInfoTask.
		if (mapType == 1100)
		{
			pickup.setText("Pickup");
			try
			{
				d = df.parse(flightInfo.arrivals.get(0).date + " "
						+ flightInfo.arrivals.get(0).time);

			} catch (ParseException e1)
			{

				e1.printStackTrace();
			}
			airport.setText(flightInfo.arrivalAirport.name + " - "
					+ flightInfo.arrivalAirport.code);

			titleArrivalDeparture.setText("Arrival");
			// The red text is the date when one is shown and otherwise the flight remark.
			arrivalDepartureTime.setText(Html.fromHtml(sdf.format(d)
					+ " <font color=#FF0000>"
					+ ((dateText.isEmpty()) ? " " + flightInfo.arrivals.get(0).remark : dateText)
					+ "</font>"));
			terminal.setText(flightInfo.arrivalAirport.terminal);
			gate.setText(flightInfo.arrivalAirport.gate);
			// Only the arrival side has a baggage row; it stays hidden when the value is null or
			// empty.
			if (flightInfo.arrivalAirport.baggage != null
					&& !flightInfo.arrivalAirport.baggage.isEmpty())
			{
				llBaggage.setVisibility(View.VISIBLE);
				baggageText.setText(flightInfo.arrivalAirport.baggage);
			}

		} else
		{
			pickup.setText("Dropoff");
			try
			{
				d = df.parse(flightInfo.departures.get(0).date + " "
						+ flightInfo.departures.get(0).time);

			} catch (ParseException e1)
			{

				e1.printStackTrace();
			}
			airport.setText(flightInfo.departureAirport.name + " - "
					+ flightInfo.departureAirport.code);
			titleArrivalDeparture.setText("Departure");
			arrivalDepartureTime.setText(Html.fromHtml(sdf.format(d)
					+ " <font color=#FF0000>"
					+ ((dateText.isEmpty()) ? " " + flightInfo.departures.get(0).remark : dateText)
					+ "</font>"));
			terminal.setText(flightInfo.departureAirport.terminal);
			gate.setText(flightInfo.departureAirport.gate);
		}
		// pickupDateTime comes from the PICKUP_DATE_TIME extra, which each of the three launch
		// branches in onActivityCreated reads.
		date.setText(pickupDateTime.getTime().toLocaleString());
		airline.setText(flightInfo.airlineCode + " - " + flightInfo.airlineName);
		flightNo.setText(flightInfo.flightNumber);
		status.setText(flightInfo.statusText);

		btnClose.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();

			}
		});

		popupWindow.setFocusable(true);
		int location[] = new int[2];
		// Get the View's(the one that was clicked in the Fragment) location
		v.getLocationOnScreen(location);
		// The popup is centered on the root view and shifted down by a sixth of the window's
		// layout height value.
		int height = getActivity().getWindow().getAttributes().height / 6;
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, height);

	}

	/**
	 * Performs a geocode lookup for the address specified.
	 */
	public void geocodeAddress(final String address)
	{
		// doInBackground calls requestLocation on a worker thread, and onPostExecute calls
		// applyLocation on the UI thread. The address comes from the captured parameter, not from
		// the execute arguments.
		new AsyncTask()
		{

			@Override
			public void onPreExecute()
			{

			}

			protected GeoPoint requestLocation(String... params)
			{
				GeoPoint geocodedCoord = mapActivity.geocodeAddress(address);
				return geocodedCoord;
			}

			public void applyLocation(GeoPoint geocodedCoord)
			{
				// A coordinate with a zero latitude or longitude is treated as not found, so 0 and
				// 12.5 is ignored. Otherwise it is stored on currentStop and the map is centered
				// with false as the last argument.
				if (geocodedCoord != null && geocodedCoord.getLatitude() != 0
						&& geocodedCoord.getLongitude() != 0)
				{
					currentStop.setCoordinate(geocodedCoord);
					mapActivity.centerOnLocation(new LatLng(geocodedCoord
							.getLatitude(), geocodedCoord.getLongitude()),
							mapRequestCode, false);
				}
			}

			@Override
			protected Object doInBackground(Object[] params)
			{
				return requestLocation((String[]) params);
			}

			@Override
			public void onPostExecute(Object packet)
			{

				applyLocation((GeoPoint) packet);
			}
		}.execute(new String[0]);
	}

	/**
	 * Ensures that the address entered is valid.
	 *
	 * @return true if it is valid, false otherwise
	 */
	public boolean validateAddress()
	{
		String streetName = addressInput.getText().toString();
		// pendingSave is cleared before the checks and raised again only when all pass, so a
		// failed check also ends the pending save.
		pendingSave = false;
		if (AppUtils.isBlankString(streetName))
		{
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
					.toString(), getString(R.string.enter_address), null);
			return false;
		} else if ("".equals(currentStop.getLandmarkName()))
		{
			// Field checks apply only when the landmark name is exactly empty; a stop with a
			// landmark name, or with a null one, passes with just non-blank text. The checks run
			// in order: building number, street, city, then city or state.
			if (currentStop.getBuildingNumber().equals(""))
			{
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
						.toString(), getString(R.string.enter_building_number), null);
				return false;
			} else if (currentStop.getStreet().equals(""))
			{
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
						.toString(), getString(R.string.enter_street_name), null);
				return false;
			} else if (currentStop.getCity().equals(""))
			{
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
						.toString(), getString(R.string.enter_city), null);
				return false;
			} else if (currentStop.getBuildingNumber().equals("") &&
					currentStop.getStreet().equals("") &&
					currentStop.getCity().equals("") &&
					currentStop.getStreet().equals("") &&
					currentStop.getPostalCode().equals(""))
			{

				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
						.toString(), getString(R.string.enter_valid_address) + " or "
						+ getString(R.string.enter_valid_city_state_zip), null);

				return false;
			} else if (currentStop.getCity().equals("")
					|| currentStop.getState().equals(""))
			{
				// Example: empty landmark with building, street and city set but an empty state
				// fails here with the address or city/state/zip message.
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
						.toString(), getString(R.string.enter_valid_address) + " or "
						+ getString(R.string.enter_valid_city_state_zip), null);
				return false;

			}
		}
		pendingSave = true;
		return true;
	}

	/**
	 * Highlights the selected mode (address or airport) and unhighlights the
	 * other.
	 */
	public void highlightModeButton(int buttonIndex)
	{
		// Colors the selected mode button red and the other one with silverColor; an index other
		// than the two constants leaves both unchanged.
		ImageButton deselectedButton;
		switch (buttonIndex)
		{
		case BUTTON_ADDRESS:
			addressButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			deselectedButton = airportButton;
			break;
		case BUTTON_AIRPORT:
			airportButton.setBackgroundColor(getResources().getColor(
					R.color.red));
			deselectedButton = addressButton;
			break;
		default:
			return;
		}

		// silverColor is loaded in onActivityCreated just before the first call here; before that
		// it is still 0.
		deselectedButton.setBackgroundColor(silverColor);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Runs after onCreateView, so every view field is set. The casts below require the hosting
		// activity to be a PickupDropoffLocationActivity.
		super.onActivityCreated(savedInstanceState);
		((PickupDropoffLocationActivity) getActivity())
				.setLocationListener(mapActivityListener);
		((PickupDropoffLocationActivity) getActivity()).setMapListener(mapAddressListener);

		// Both crosshairs are stacked over the map tab content and start hidden; the mode
		// listeners show them.
		addressView = new CrosshairView(getActivity(), true);
		airportView = new CrosshairView(getActivity(), false);
		FrameLayout fl = (FrameLayout) rootView.findViewById(android.R.id.tabcontent);
		fl.addView(addressView);
		fl.addView(airportView);
		airportView.setVisibility(View.GONE);
		addressView.setVisibility(View.GONE);

		// Menu handling
		setHasOptionsMenu(true);

		// Place JSON objects which contain address details
		placePredictions = new ArrayList<JSONObject>();

		appSettings = AppState.getInstance(getActivity());

		// All launch parameters come from the hosting activity's intent extras; mapType defaults
		// to 1100.
		Bundle parameters = getActivity().getIntent().getExtras();
		mapType = parameters.getInt("TYPE_MAP", 1100);
		try
		{
			// The debounce watcher is attached only when a flight info URL is configured; if
			// reading it throws, lookups stay off silently. It is attached before the airport
			// branch below sets the labels, so seeding an airport stop schedules a lookup.
			if (!appSettings.getFlightInfoUrl().isEmpty())
			{
				airportTextView.addTextChangedListener(debounceWatcher);
				airlineTextView.addTextChangedListener(debounceWatcher);
				flightNumberInput.addTextChangedListener(debounceWatcher);

			}

		} catch (Exception e)
		{
		}

		// Names are added in meetPoints order, keeping the two lists index-aligned for the popup.
		if (appSettings.getMeetPointMode() == 1)
		{
			meetPoints = appSettings.getMeetPoints();
			for (IdNameEntry meetPoint : meetPoints)
			{
				meetPointNames.add(meetPoint.getName());
			}

		}

		// Configure page based on the pickup or dropoff selection.
		String stopType;
		// mapType 1003 titles the screen as a numbered stop using AppConstants.PREFS_MODE, shows
		// the delete button and shrinks the favorite button text. Otherwise 1100 uses the pickup
		// title and any other value the dropoff title.
		if (mapType == 1003)
		{
			stopType = getString(R.string.stop) + " #" + AppConstants.PREFS_MODE;
			deleteStopButton.setVisibility(View.VISIBLE);
			favoriteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_size_smaller));

		} else
			stopType = getString((mapType == 1100) ? R.string.pickup_location
					: R.string.dropoff_location);

		// The request code passed to the map centering calls follows mapType: 1101 uses 5001, 1003
		// uses 5004 and any other value 5000.
		switch (mapType)
		{
		case 1101:
			mapRequestCode = 5001;
			break;
		case 1003:
			mapRequestCode = 5004;
			break;
		default:
			mapRequestCode = 5000;
			break;
		}

		getActivity().setTitle(stopType);

		apiHelper = ApiManager.getInstance();
		// The session token is read from the app's private preferences file, named PREFS_FILE plus
		// the app name; it is empty when never stored.
		sessionToken = getActivity()
				.getSharedPreferences(
						"PREFS_FILE"
								+ getString(R.string.app_name),
						Context.MODE_PRIVATE).getString(
						"SESSION_TOKEN", "");

		// Populate with favorite locations
		savedStops = new ArrayList<Location2>();
		// Starts the favorites request. Its callback fills savedStops and then builds the
		// recent-locations popup.
		apiHelper.getUserLocationsAll(
				getActivity(),
				apiCallback,
				"YOUR_API_KEY",
				sessionToken);
		// currentStop starts empty and is then seeded by one of the launch branches below, chosen
		// by TYPE_ADDRESS_ON_MAP: 0 for an address, 1 for an airport, -1 for no stop yet.
		currentStop = AppUtils.createEmptyLocation();

		// Must run before highlightModeButton so the deselected button gets the silver color.
		loadDefaultColor();

		highlightModeButton(BUTTON_ADDRESS);
		int addressOnMap = parameters.getInt("TYPE_ADDRESS_ON_MAP", 0);

		isShuttleShare = parameters.getBoolean("Shuttle/Share", false);
		if (isShuttleShare)
		{
			flightNumberInput.setHint(getString(R.string.flight_num) + " ("
					+ getString(R.string.optional) + ")");
			airlineTextView.setHint(getString(R.string.airline) + " ("
					+ getString(R.string.optional) + ")");
		}
		// Update default views
		if (addressOnMap == 0)
		{
			String addressString = parameters.getString("LANDMARK_NAME_ON_MAP");
			String streetName = parameters.getString("STREET_ON_MAP");
			String streetNumber = parameters.getString("BUILDING_NUMBER_ON_MAP");
			String city = parameters.getString("CITY_ON_MAP");
			String state = parameters.getString("STATE_ON_MAP");
			String zip = parameters.getString("POSTAL_CODE_ON_MAP");
			String addressNotes = parameters.getString("NOTES");
			String countryCode = parameters.getString("COUNTRY_CODE");
			GeoPoint geoPoint = (GeoPoint) parameters.get("COORDINATE");
			pickupDateTime = (GregorianCalendar) parameters.get("PICKUP_DATE_TIME");

			currentStop.setLandmarkName(addressString);
			currentStop.setStreet(streetName);
			currentStop.setBuildingNumber(streetNumber);
			currentStop.setCity(city);
			currentStop.setAddressType(addressOnMap);
			currentStop.setState(state);
			currentStop.setPostalCode(zip);
			currentStop.setNotes(addressNotes);
			currentStop.setCoordinate(geoPoint);
			currentStop.setCountryCode(countryCode);

			// A complete seeded stop lets commitAddressInput resolve currentStop itself instead of
			// a fresh Location2.
			if (isStopComplete(currentStop))
			{
				hasCoordinates = true;
			}
			// The notes field shows the stored notes, or the landmark name when there are none.
			if (addressNotes != null && !addressNotes.equals(""))
			{
				addressNotesInput.setText(addressNotes);
			} else if (addressString != null && addressString != "")
			{
				addressNotesInput.setText(addressString);
			}
			// This is the first change of the address field, so firstTextChange keeps the watcher
			// from replacing the seeded currentStop.
			addressInput.setText(Location2.formatAddress(
					addressString, streetNumber, streetName, city, state, zip
					));

			// A non-empty seeded address goes through onPlaceResolved at once: a complete one
			// centers the map, and an incomplete one is geocoded.
			if (!addressInput.getText().toString().isEmpty())
			{
				mapCallback.onPlaceResolved(addressInput.getText().toString(), currentStop);
			}

			meetPointLayout.setVisibility(View.GONE);
			searchMode = ADDRESS_ADDRESS_LOOKUP;
			refreshMode();

		}
		if (addressOnMap == 1)
		{
			String airportName = parameters.getString("AIRPORT_NAME_ON_MAP");
			String airportCode = parameters.getString("AIRPORT_CODE_ON_MAP");
			String airlineCode = parameters.getString("AIRLINE_CODE_ON_MAP");
			String flightNumber = parameters.getString("FLIGHT_NUMBER_ON_MAP");
			String airlineName = parameters.getString("AIRLINE_NAME_ON_MAP");
			String notes = parameters.getString("NOTES");
			int meetPointId = parameters.getInt("MEET_POINT", -1);

			GeoPoint geoPoint = (GeoPoint) parameters.get("COORDINATE");
			pickupDateTime = (GregorianCalendar) parameters.get("PICKUP_DATE_TIME");

			airportTextView.setText(AppUtils.formatAddressLine(
					airportCode,
					airportName));

			try
			{
				// A missing airline name is looked up by code, in the configured airlines when
				// airlines mode is 1 and otherwise in AppUtils.loadAirlines. The last matching
				// entry wins, and any exception leaves the name unchanged.
				if (airlineName == null || airlineName.isEmpty())
				{
					if (appSettings.getAirlinesMode() == 1)
					{

						for (Airline airline : appSettings.getAirlines())
						{
							if (airline.getCode().equals(airlineCode))
							{
								airlineName = airline.getName();
							}
						}

					} else
					{

						for (Airline airline : AppUtils
								.loadAirlines((Context) getActivity()))
						{
							if (airline.getCode().equals(airlineCode))
								airlineName = airline.getName();
						}
					}
				}
			} catch (Exception e)
			{
			}
			airlineTextView.setText(AppUtils.formatAddressLine(airlineCode,
					airlineName));
			flightNumberInput.setText(flightNumber);
			airportNotesInput.setText(notes);
			if (appSettings.getMeetPointMode() == 1)
			{
				meetPointLayout.setVisibility(View.VISIBLE);
				// -1 is the default when the extra is missing and leaves the label empty.
				if (meetPointId != -1)
				{
					String meetPointName = AppUtils.findNameById(meetPoints, meetPointId);
					meetPointText.setText(String.valueOf(meetPointName));
				}
			}
			// reopenEditAirport is still false here, so showAirportMode does not open the airport
			// list.
			showAirportMode();
			addressType = 1;

			// currentStop's airline and airport codes are set here, before the one-second debounce
			// fires, so the lookup scheduled by the label changes above finds them in
			// FlightInfoTask.onPreExecute.
			currentStop.setAddressType(addressOnMap);
			currentStop.setAirportName(airportName);
			currentStop.setAirportCode(airportCode);
			currentStop.setAirlineCode(airlineCode);
			currentStop.setAirlineName(airlineName);
			currentStop.setNotes(notes);
			currentStop.setCoordinate(geoPoint);

			mapActivity.resolveLocation(airportCode, airportName,
					mapRequestCode, geoPoint);
		}
		if (addressOnMap == -1)
		{
			// Only this branch enables the automatic recent-locations popup.
			autoShowRecent = true;
			addressType = BUTTON_ADDRESS;
			pickupDateTime = (GregorianCalendar) parameters.get("PICKUP_DATE_TIME");
			// For mapType 1100, refreshMode runs in the initial current-position mode and looks up
			// the current address, and one second later the center-tracking button is clicked.
			// Other types only center the map on the current location after one second.
			if (mapType == 1100)
			{
				refreshMode();
				searchMode = ADDRESS_CURRENT_POSITION;
				new Handler().postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						trackCenterButton.performClick();
					}
				}, 1000);
			} else
			{
				new Handler().postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						mapActivity.lookupCurrentAddress(mapLoadListener);
					}
				}, 1000);
			}

		}

		// screenType is read after the launch branches, none of which depend on it.
		screenType = parameters.getInt("TYPE_SCREEN", 4000);
		// Screen 4001 hides airline and flight number, matching validateFlightInputs, which skips
		// them there.
		if (screenType == 4001)
		{
			editAirlineLayout.setVisibility(View.GONE);
			flightNumberInput.setVisibility(View.GONE);
		}

		// An airline optional value of 1 relaxes the airline and flight checks in
		// validateFlightInputs and changes the hints.
		airlineOptional = appSettings.getAirlineOptional();
		if (airlineOptional == 1)
		{
			airlineTextView.setHint("optional");
			flightNumberInput.setHint("(optional)");
		}

		// The same boolean resource also makes isNearAirport return false.
		if (getResources().getBoolean(R.bool.blHideAirportLocationOptions))
		{

			hideAirportButton();

		}

	}

	/**
	 * Builds the popup with the default (home and work) and the recent
	 * locations, and shows it when the user enabled it.
	 */
	private void showRecentLocations(SectionList sections)
	{
		// The stored SHOW_RECENT_LOCATIONS preference sets the checkbox and decides whether the
		// popup opens by itself.
		boolean showRecent = getActivity()
				.getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),
						Context.MODE_PRIVATE)
				.getBoolean("SHOW_RECENT_LOCATIONS", false);
		View popupView = getActivity().getLayoutInflater()
				.inflate(R.layout.user_recent_locations_list, null);
		// A new popup replaces recentPopup on every call, so the recent button shows the popup
		// from the latest call.
		recentPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView defaultList = (ListView) popupView.findViewById(R.id.listUserDefaultLocations);
		ListView recentList = (ListView) popupView.findViewById(R.id.listRecentLocations);
		CheckBox autoShowBox = (CheckBox) popupView.findViewById(R.id.cbAutoShowRecentLocations);
		TextView defaultEmptyText = (TextView) popupView
				.findViewById(R.id.tvDefaultLocationsListEmpty);
		TextView recentEmptyText = (TextView) popupView
				.findViewById(R.id.tvRecentLocationsListEmpty);

		// Default locations are rebuilt from savedStops on each call. A label other than Home or
		// Work, or an incomplete stop, is left out.
		final List<Location2> defaultLocations = new ArrayList<Location2>();
		LocationAdapter defaultAdapter;
		if (savedStops != null)
		{
			// Only complete "Home" and "Work" favorites are default locations
			for (Location2 stop : savedStops)
			{
				if ((stop.getLabel().equals("Home") || stop.getLabel().equals("Work"))
						&& isStopComplete(stop))
				{
					defaultLocations.add(stop);
				}
			}
			defaultAdapter = new LocationAdapter(getActivity(), defaultLocations, false);
		} else
		{
			defaultAdapter = new LocationAdapter(getActivity());
		}
		defaultAdapter.setSelectedCode("AdapterDefaultLocations");

		LocationAdapter recentAdapter;
		// Fresh server data replaces the shared AppUtils.recentLocations. Without it, the cached list
		// is shown.
		if (sections != null && sections.getSections() != null)
		{
			AppUtils.recentLocations = sections.getSections();
			recentAdapter = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
		} else if (AppUtils.recentLocations != null)
		{
			recentAdapter = new LocationAdapter(getActivity(), AppUtils.recentLocations, true);
		} else
		{
			recentAdapter = new LocationAdapter(getActivity());
		}
		recentAdapter.setSelectedCode("AdapterRecentLocations");

		defaultList.setAdapter(defaultAdapter);
		recentList.setAdapter(recentAdapter);
		defaultList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Maps the tapped default entry back to savedStops by label. Every stop with that
				// label is passed to favoriteSelectListener in turn, so with duplicate labels the
				// last one decides the result.
				String name = defaultLocations.get(position).getLabel();
				for (int i = 0; i < savedStops.size(); i++)
				{
					if (name.equals(savedStops.get(i).getLabel()))
					{
						favoriteSelectListener.onItemSelected(i);
						recentPopup.dismiss();
					}
				}
			}
		});
		// Visibility follows the shared cache, which the branch above updated when fresh sections
		// arrived.
		if (AppUtils.recentLocations == null || AppUtils.recentLocations.isEmpty())
		{
			recentList.setVisibility(View.INVISIBLE);
			recentEmptyText.setVisibility(View.VISIBLE);
		} else
		{
			recentList.setVisibility(View.VISIBLE);
			recentEmptyText.setVisibility(View.GONE);
		}
		if (defaultLocations.isEmpty())
		{
			defaultList.setVisibility(View.INVISIBLE);
			defaultEmptyText.setVisibility(View.VISIBLE);
		} else
		{
			defaultList.setVisibility(View.VISIBLE);
			defaultEmptyText.setVisibility(View.GONE);
		}
		recentList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				recentSelectListener.onItemSelected(position);
				recentPopup.dismiss();
			}
		});
		autoShowBox.setChecked(showRecent);
		autoShowBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				// The choice is stored in three places: on the in-memory user, in shared
				// preferences, and on the server through updateUserInfo, whose result is ignored.
				appSettings.getUser().setShowRecentLocations(isChecked);
				getActivity()
						.getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),
								Context.MODE_PRIVATE).edit()
						.putBoolean("SHOW_RECENT_LOCATIONS", isChecked).commit();
				// Store the setting at the server too
				UpdateUserInfoRequest request = new UpdateUserInfoRequest();
				request.setApiKey("YOUR_API_KEY");
				request.setSessionToken(sessionToken);
				request.setUserProfile(appSettings.getUser());
				request.setDeviceId(AppUtils.getDeviceId(getActivity()));
				request.setUserId(appSettings.getUser().getUserId());
				request.setShowRecentLocations(isChecked);
				apiHelper.updateUserInfo(getActivity(), updateCallback, request, false);
			}
		});
		recentPopup.setFocusable(true);
		// A background drawable lets setOutsideTouchable dismiss the popup on touches outside it.
		recentPopup.setBackgroundDrawable(new BitmapDrawable());
		recentPopup.setOutsideTouchable(true);
		// Opening by itself needs both the user preference and a launch without an existing stop.
		if (showRecent && autoShowRecent)
		{
			int[] location = new int[2];
			addressInput.getLocationOnScreen(location);
			recentPopup.showAtLocation(addressInput, Gravity.NO_GRAVITY,
					location[0] + 20, location[1] + addressInput.getHeight()
							+ addressInput.getHeight() / 4);
		}
	}

	private void hideAirportButton()
	{
		airportButton.setVisibility(View.GONE);
	}

	private void loadDefaultColor()
	{
		// Called once in onActivityCreated, before the first highlightModeButton call.
		silverColor = getResources().getColor(R.color.silver);

	}

	public static boolean isNearAirport(Context context, GeoPoint mapCoordinate)
	{
		try
		{

			// With airport options hidden by this resource, no address counts as near an airport.
			if (context.getResources().getBoolean(R.bool.blHideAirportLocationOptions))
				return false;

			Location location = new Location("");
			location.setLatitude(mapCoordinate.getLatitude());
			location.setLongitude(mapCoordinate.getLongitude());

			// Returns the first airport in list order that lies within 3218.68 metres, not the
			// closest one. With airports at 3000 m and then 2000 m, the 3000 m one is chosen. Any
			// exception, such as a null coordinate, is logged and gives false.
			for (AddressFormatter airport : AppUtils.nearbyAirportList)
			{
				Location airportLoc = new Location("");
				airportLoc.setLatitude(airport.getCoordinate().getLatitude());
				airportLoc.setLongitude(airport.getCoordinate().getLongitude());
				if (location.distanceTo(airportLoc) < 3218.68)
				{
					nearestAirport = airport;
					return true;
				}
			}

		} catch (Exception e)
		{

			AppUtils.logException(e);
		}
		return false;
	}

	/**
	 * Returns the current stop to the calling activity and closes it.
	 */
	private void returnResultToCaller()
	{
		// The extra keys match the ones onActivityCreated reads, so the caller can pass the result
		// back in to edit the stop again.
		Intent returnIntent = new Intent();
		// TYPE_ADDRESS_ON_MAP follows the screen's addressType, and the fields of the other type
		// are sent as empty strings.
		returnIntent.putExtra("TYPE_ADDRESS_ON_MAP",
				(addressType == BUTTON_ADDRESS) ? 0 : 1);
		if (addressType == BUTTON_ADDRESS)
		{
			returnIntent.putExtra("LANDMARK_NAME_ON_MAP",
					currentStop.getLandmarkName());
			returnIntent.putExtra("STREET_ON_MAP", currentStop.getStreet());
			returnIntent.putExtra("BUILDING_NUMBER_ON_MAP",
					currentStop.getBuildingNumber());
			returnIntent.putExtra("CITY_ON_MAP", currentStop.getCity());
			returnIntent.putExtra("STATE_ON_MAP", currentStop.getState());
			returnIntent.putExtra("POSTAL_CODE_ON_MAP",
					currentStop.getPostalCode());
			returnIntent.putExtra("AIRPORT_NAME_ON_MAP", "");
			returnIntent.putExtra("AIRPORT_CODE_ON_MAP", "");
			returnIntent.putExtra("AIRLINE_CODE_ON_MAP", "");
			returnIntent.putExtra("AIRLINE_NAME_ON_MAP", "");
			returnIntent.putExtra("FLIGHT_NUMBER_ON_MAP", "");

			returnIntent.putExtra("NOTES", currentStop.getNotes());
			// STOP_ID carries AppConstants.PREFS_MODE in both branches, the same value used in the
			// stop title.
			returnIntent.putExtra(
					"STOP_ID",
					AppConstants.PREFS_MODE);
			// MEET_POINT is an empty string for addresses and currentStop's meet point for
			// airports.
			returnIntent.putExtra("MEET_POINT", "");
			returnIntent.putExtra(
					"COUNTRY_CODE",
					currentStop.getCountryCode());
			returnIntent.putExtra("COORDINATE", currentStop.getCoordinate());
		} else
		{

			returnIntent.putExtra("STREET_ON_MAP", "");
			returnIntent.putExtra("BUILDING_NUMBER_ON_MAP", "");
			returnIntent.putExtra("CITY_ON_MAP", "");
			returnIntent.putExtra("STATE_ON_MAP", "");
			returnIntent.putExtra("POSTAL_CODE_ON_MAP", "");
			returnIntent.putExtra("AIRPORT_NAME_ON_MAP",
					currentStop.getAirportName());
			returnIntent.putExtra("AIRPORT_CODE_ON_MAP",
					currentStop.getAirportCode());
			returnIntent.putExtra("AIRLINE_CODE_ON_MAP",
					currentStop.getAirlineCode());
			returnIntent.putExtra("AIRLINE_NAME_ON_MAP",
					currentStop.getAirlineName());
			returnIntent.putExtra("FLIGHT_NUMBER_ON_MAP",
					currentStop.getFlightNumber());
			returnIntent.putExtra("NOTES", currentStop.getNotes());
			returnIntent.putExtra(
					"STOP_ID",
					AppConstants.PREFS_MODE);
			returnIntent.putExtra("MEET_POINT", currentStop.getMeetPoint());
			returnIntent.putExtra(
					"COUNTRY_CODE",
					currentStop.getCountryCode());
			returnIntent.putExtra("COORDINATE", currentStop.getCoordinate());
			// Only airport results carry the flight time that the flight lookup set.
			returnIntent.putExtra("FLIGHT_TIME_LOCAL",
					currentStop.getFlightTime());

		}
		// RESULT_OK is set before finish so the caller's onActivityResult receives the stop.
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}

	/**
	 * Requests the flight information and retries with the next day for a
	 * departure that was not found.
	 */
	private FlightInfo fetchFlightInfo(String flightInfoUrl, String flightAppId,
			String flightAppKey, String airlineCode,
			String airlineName, String flightNumber, String airPort,
			boolean isArrival, String fDate)
	{

		// This empty FlightInfo is returned if building the request throws before the first
		// assignment below.
		FlightInfo fInfo = new FlightInfo("");

		try
		{
			// Default parameters
			String requestURL = flightInfoUrl
					+ "?NumberOfFlights=1&";

			// Add flight authentication details if provided
			if (flightAppId != null && flightAppId.length() > 0)
			{
				// The query holds NumberOfFlights=1, optional A and B credentials, then ACID, then
				// airport and date for arrival or departure, each followed by &. A is appended as
				// given, while B is URL-encoded. Airline XY and flight 123 give ACID=XY123.
				requestURL += "A=" + flightAppId + "&";
			}

			if (flightAppKey != null && flightAppKey.length() > 0)
			{
				try
				{
					requestURL += "B="
							+ URLEncoder.encode(flightAppKey, "UTF-8") + "&";
				} catch (UnsupportedEncodingException e)
				{
					AppUtils.logException(e);
				}

			}
			// AC is the airline code + flight number
			requestURL += "ACID=" + airlineCode.trim() + flightNumber.trim() + "&";

			// Type of request
			if (isArrival)
			{
				// ARRAP is the arrival airport
				requestURL += "ARRAP=" + airPort.trim() + "&";

				// ARRDATE is the arrival date
				requestURL += "ARRDATE=" + fDate.trim() + "&";
			} else
			{
				// DEPAP is the departure airport
				requestURL += "DEPAP=" + airPort.trim() + "&";

				// DEPDATE is the departure date
				requestURL += "DEPDATE=" + fDate.trim() + "&";
			}

			// The FlightInfo is built from the URL, and load performs the request. A blank airline
			// name is first filled with the caller's name.
			fInfo = new FlightInfo(requestURL);
			if (fInfo.airlineName == null || fInfo.airlineName.trim().length() == 0)
			{
				fInfo.airlineName = airlineName;
			}
			fInfo.load(getContext());

			// If no match, check for transition day (next day)
			if (fInfo.statusCode.equals("-1") && !isArrival)
			{
				// Increment date by 1 day
				Date date = pickupDateTime.getTime();
				// Only departure lookups retry on a status code of -1, using the day after
				// pickupDateTime. Calendar.add rolls over months and years, so the last day of a
				// month becomes the first of the next.
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, 1);
				// The retry uses the configured flight info URL from appSettings instead of the
				// flightInfoUrl argument; FlightInfoTask passes the same value.
				String nDate = appSettings.getFlightInfoUrl();
				String year = String.valueOf(cal.get(Calendar.YEAR));
				// year builds the whole date as yyyyMMdd, zero-padding month and day: month 3
				// gives 03 and day 9 gives 09. Calendar months start at 0, hence the +1.
				int month = cal.get(Calendar.MONTH) + 1;
				if (month < 10)
				{
					year += "0" + String.valueOf(month);
				} else
				{
					year += String.valueOf(month);
				}
				int day = cal.get(Calendar.DATE);
				if (day < 10)
				{
					year += "0" + String.valueOf(day);
				} else
				{
					year += String.valueOf(day);
				}

				String requestURL2 = nDate
						+ "?NumberOfFlights=1&";

				// Add flight authentication details if provided
				if (flightAppId != null && flightAppId.length() > 0)
				{
					requestURL2 += "A=" + flightAppId + "&";
				}

				if (flightAppKey != null && flightAppKey.length() > 0)
				{
					try
					{
						requestURL2 += "B="
								+ URLEncoder.encode(flightAppKey, "UTF-8") + "&";
					} catch (UnsupportedEncodingException e)
					{
						AppUtils.logException(e);
					}

				}
				// AC is the airline code + flight number
				requestURL2 += "ACID=" + airlineCode.trim() + flightNumber.trim() + "&";

				// Type of request
				if (isArrival)
				{
					// ARRAP is the arrival airport
					requestURL2 += "ARRAP=" + airPort.trim() + "&";

					// ARRDATE is the arrival date
					requestURL2 += "ARRDATE=" + year.trim() + "&";
				} else
				{
					// DEPAP is the departure airport
					requestURL2 += "DEPAP=" + airPort.trim() + "&";

					// DEPDATE is the departure date
					requestURL2 += "DEPDATE=" + year.trim() + "&";
				}
				fInfo = new FlightInfo(requestURL2);
				if (fInfo.airlineName == null || fInfo.airlineName.trim().length() == 0)
				{
					fInfo.airlineName = airlineName;
				}
				fInfo.load(getContext());
				// hasDate marks a result found on the following day, which the flight views show
				// in red.
				fInfo.hasDate = true;

			}

		} catch (Exception e)
		{
			AppUtils.logException(e);
		}

		return fInfo;

	}

	class GeocodeTask extends AsyncTask
	{
		/**
		 * Holds the address text and then its URL-encoded form; if UTF-8 encoding fails, the raw
		 * text is sent.
		 */
		String m_encodedAddress = "";

		protected JSONObject requestGeocode(String... params)
		{
			m_encodedAddress = params[0];

			try
			{
				m_encodedAddress = URLEncoder.encode(m_encodedAddress, "utf-8");
			} catch (UnsupportedEncodingException e1)
			{
				AppUtils.logException(e1);
			}

			// The geocode request joins ApiManager's base URL with the encoded address and a key
			// as query parameters.
			HttpGet httpGet = new HttpGet(
					ApiManager.WEB_SERVICES_BASE + "/maps/api/geocode/json?address="
							+ m_encodedAddress
							+ "&key="
							+ AppConstants.USER_NAME + "&sensor=true");
			HttpClient client = new DefaultHttpClient();

			StringBuilder stringBuilder = new StringBuilder();

			try
			{
				HttpResponse response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();

				InputStream stream = entity.getContent();
				// An exception while reading is logged and keeps whatever was read so far in the
				// builder.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				int b;
				// The body is decoded as UTF-8 and read one char at a time.
				while ((b = reader.read()) != -1)
				{
					stringBuilder.append((char) b);
				}
				reader.close();

			} catch (ClientProtocolException e)
			{
				AppUtils.logException(e);
			} catch (IOException e)
			{
				AppUtils.logException(e);
			} finally
			{
				// The client's connection manager is shut down in every case, so each task uses
				// its own client.
				client.getConnectionManager().shutdown();
			}

			// A network failure leaves an empty body. Parsing it throws, so an empty object is
			// returned, and parseGeocodeResult then reports it in its JSONException handler.
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException e)
			{
				AppUtils.logException(e);
			}

			return jsonObject;
		}

		protected void parseGeocodeResult(JSONObject result)
		{
			JSONArray jsoArray;
			JSONObject geoJsonObj;
			String city = "";
			double lat = 0;
			double lng = 0;
			String streetNo = "";
			String state = "";
			String street = "";
			String postalCode = "";
			String country = "";
			try
			{
				// Only an OK status, compared case-insensitively, is parsed. The first result is
				// used and the rest are ignored.
				if (result.getString("status").toString()
						.equalsIgnoreCase("OK"))
				{
					jsoArray = result.getJSONArray("results").getJSONObject(0)
							.getJSONArray("address_components");

					for (int i = 0; i < jsoArray.length(); i++)
					{
						String info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) jsoArray.get(i))
									.get("types")).getString(0);
						} catch (JSONException e1)
						{
							info = ((JSONArray) ((JSONObject) jsoArray.get(++i))
									.get("types")).getString(0);
						}

						// get street number
						if (info.compareTo("street_number") == 0)
						{
							streetNo = (((JSONObject) jsoArray.get(i))
									.getString("short_name"));
						}
						// get Street Name
						if (((JSONArray) ((JSONObject) jsoArray.get(i))
								.get("types")).getString(0).compareTo("route") == 0)
						{
							street = (((JSONObject) jsoArray.get(i)
							).getString("long_name"));
						}
						// get City
						info = ((JSONArray) ((JSONObject) jsoArray.get(i))
								.get("types")).getString(0);
						// City comes from neighborhood, locality or sublocality_level_1
						// components, and a later one in the array overwrites an earlier one. Each
						// component is classified by its first type only.
						if (info.compareTo("neighborhood") == 0)
						{

							geoJsonObj = (JSONObject) jsoArray.get(i);
							city = geoJsonObj.getString("long_name");

						} else if (info.compareTo("locality") == 0)
						{
							geoJsonObj = (JSONObject) jsoArray.get(i);
							city = geoJsonObj.getString("long_name");

						} else if (info.compareTo("sublocality_level_1") == 0)
						{
							geoJsonObj = (JSONObject) jsoArray.get(i);
							city = geoJsonObj.getString("long_name");
						}
						// get State
						if (((JSONArray) ((JSONObject) jsoArray.get(i))
								.get("types")).getString(0).compareTo(
										"administrative_area_level_1") == 0)
						{
							state = (((JSONObject) jsoArray.get(i))
									.getString("short_name"));
						}
						// get Country Code
						if (((JSONArray) ((JSONObject) jsoArray.get(i))
								.get("types")).getString(0)
								.compareTo("country") == 0)
						{
							country = (((JSONObject) jsoArray.get(i))
									.getString("short_name"));
						}

						// get Postal Code
						if (((JSONArray) ((JSONObject) jsoArray.get(i))
								.get("types")).getString(0).compareTo(
										"postal_code") == 0)
						{
							postalCode = (((JSONObject) jsoArray.get(i))
									.getString("short_name"));
						}
					}
					try
					{
						lng = ((JSONArray) result.get("results"))
								.getJSONObject(0).getJSONObject("geometry")
								.getJSONObject("location").getDouble("lng");

						lat = ((JSONArray) result.get("results"))
								.getJSONObject(0).getJSONObject("geometry")
								.getJSONObject("location").getDouble("lat");
						// The fragment-wide coordinate field is created if missing and updated in
						// place. The map then centers on it, with true as the last argument only
						// in center-tracking mode.
						if (coordinate == null)
						{
							coordinate = new GeoPoint();
						}
						coordinate.setLatitude(lat);
						coordinate.setLongitude(lng);

						if (searchMode == ADDRESS_CENTER_TRACKING)
						{
							mapActivity.centerOnLocation(
									new LatLng(coordinate.getLatitude(),
											coordinate.getLongitude()),
									mapRequestCode, true);
						} else
						{
							mapActivity.centerOnLocation(
									new LatLng(coordinate.getLatitude(),
											coordinate.getLongitude()),
									mapRequestCode, false);
						}

					} catch (Exception e)
					{
						AppUtils.logException(e);
					}
					// currentStop is overwritten with the parsed parts even when some are empty,
					// and it is marked as address type 0.
					currentStop.setBuildingNumber(streetNo);
					currentStop.setCity(city);
					currentStop.setCoordinate(coordinate);
					currentStop.setState(state);
					currentStop.setCountryCode(country);
					currentStop.setStreet(street);
					currentStop.setPostalCode(postalCode);
					currentStop.setAddressType(0);
					// The notes field, which place lookups fill with the place name, becomes the
					// landmark name when not empty.
					if (!addressNotesInput.getText().toString().isEmpty())
					{
						currentStop.setLandmarkName(addressNotesInput.getText().toString());
					}
					AppUtils.hideKeyboard(getActivity());
					isLoading = false;
					if (pendingSave)
					{

						// With a pending save, an address near an airport opens the dialog and
						// leaves the save to its buttons. A valid stop is cleared of the other
						// type's fields and returned.
						if (addressType == BUTTON_ADDRESS
								&& isNearAirport(getActivity(), currentStop.getCoordinate()))
						{
							nearAirportDialog = (Dialog) AppUtils
									.showAirportNearbyDialog(
											getActivity(),
											"Address is near an Airport.\nIs this a Pick-Up at "
													+ nearestAirport.getCode() +
													"\n(" + nearestAirport.getName() + ")?",
											airportConfirmListener,
											airportCancelListener);
						} else if ((addressType == BUTTON_ADDRESS && validateAddress()) || (addressType == BUTTON_AIRPORT && validateFlightInputs()))
						{
							if (currentStop.getAddressType() == 0)
							{
								currentStop.setAirportName("");
								currentStop.setAirportCode("");
								currentStop.setAirlineCode("");
								currentStop.setFlightNumber("");
							} else
							{
								currentStop.setStreet("");
								currentStop.setBuildingNumber("");
								currentStop.setCity("");
								currentStop.setState("");
								currentStop.setPostalCode("");
							}
							returnResultToCaller();

						} else
						{

							// On failed validation the task returns. validateAddress clears
							// pendingSave itself; validateFlightInputs does not.
							return;
						}
						pendingSave = false;
					}

				} else
				{
					try
					{
						// When the fragment is detached, getActivity returns null and building the
						// dialog throws. The catch then shows a toast only if an activity is
						// available.
						AppUtils.showMessageDialog(
								getActivity(),
								getActivity().getTitle()
										.toString(),
								"This address is invalid. Please enter a valid address.",
								null);
					} catch (NullPointerException e)
					{
						if (getActivity() != null)
						{
							AppUtils.showToast(
									getActivity(),
									"This address is invalid. Please enter a valid address."
									);
						}
					}
				}

			} catch (JSONException e)
			{
				AppUtils.logException(e);
				// Clearing both flags lets the user edit and save again.
				isLoading = false;
				pendingSave = false;
				if (getActivity() != null)
				{
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
							.toString(), getString(R.string.no_connection), null);
				}
			}

		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return requestGeocode((String[]) params);
		}

		@Override
		protected void onPostExecute(Object packet)
		{
			parseGeocodeResult((JSONObject) packet);
		}

	}

	/**
	 * Reads the whole response, parses it and returns its result member as an object. Any failure
	 * is logged and null is returned, which applyPlaceDetails reports as location not found.
	 */
	private JSONObject fetchJson(String requestURL) throws IOException
	{
		StringBuffer json = null;
		JSONObject jsonObject = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		try
		{
			URL url = new URL(requestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			in = conn.getInputStream();
			BufferedReader jsonReader = new BufferedReader(
					new InputStreamReader(in));
			json = new StringBuffer();
			String line;
			while ((line = jsonReader.readLine()) != null)
			{
				json.append(line);
			}
			JSONObject response = new JSONObject(json.toString());
			jsonObject = new JSONObject(response.getString("result"));
			// Release resources
			jsonReader.close();

		} catch (Exception e)
		{
			AppUtils.logException(e);
		} finally
		{
			// Stream and connection are released in finally. An IOException from close propagates
			// to the caller, whose catch in PlaceDetailsTask logs it.
			if (in != null)
			{
				in.close();
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return jsonObject;
	}

	// Fetches the details of a selected place prediction
	private class PlaceDetailsTask extends AsyncTask
	{
		/**
		 * Fields written by doInBackground on the worker thread and read by applyPlaceDetails on
		 * the UI thread.
		 */
		JSONObject jsonPackage = null;
		String locationName = "";
		GeoPoint geoPoint = new GeoPoint();

		protected JSONObject fetchPlaceDetails(JSONObject... params)
		{
			try
			{
				// url and locationName come from the package built in autoCompleteItemListener.
				jsonPackage = fetchJson(params[0].getString("url"));
				locationName = params[0].getString("locationName");

			} catch (Exception e)
			{
				AppUtils.logException(e);
			}
			return jsonPackage;

		}

		protected void applyPlaceDetails(JSONObject place)
		{

			String address = "";
			String landMark = "";
			String streetNo = "";
			String street = "";
			String city = "";
			String state = "";
			String zip = "";
			String country = "";
			JSONArray addressComps = null;
			JSONObject geoJsonObj;
			if (place != null)
			{
				try
				{
					// The suggestion text the user picked wins over the formatted address for the
					// field text.
					if (locationName != null && locationName != "")
					{
						address = locationName;
					} else
					{
						address = place.getString("formatted_address");
					}
					addressComps = place.getJSONArray("address_components");
					// The place name goes to the notes field and becomes the landmark name.
					addressNotesInput.setText(place.getString("name"));
					landMark = place.getString("name");

				} catch (JSONException e)
				{
					AppUtils.logException(e);
				}

				String lat = "";
				String lng = "";
				try
				{
					geoJsonObj = (JSONObject) (place.getJSONObject("geometry")
							.getJSONObject("location"));

					// Latitude and longitude are read as strings and parsed into the GeoPoint
					// below.
					lat = geoJsonObj.optString("lat");
					lng = geoJsonObj.optString("lng");
				} catch (JSONException e)
				{
					AppUtils.logException(e);
				}

				geoPoint.setLatitude(Double.parseDouble(lat));
				geoPoint.setLongitude(Double.parseDouble(lng));
				// get all other data present in address
				if (addressComps != null)
				{
					streetNo = "";
					street = "";
					city = "";
					state = "";
					zip = "";
					country = "";
					// Same component walk as GeocodeTask, but each read is guarded separately, so
					// one malformed component leaves the others usable.
					for (int i = 0; i < addressComps.length(); i++)
					{
						String info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);
						} catch (JSONException e1)
						{
							AppUtils.logException(e1);
						}

						// get street number
						if (info.compareTo("street_number") == 0)
						{
							try
							{
								streetNo = (((JSONObject) (addressComps.get(i)))
										.getString("short_name"));
							} catch (JSONException e)
							{
							}
						}
						// get Street Name
						info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);
						} catch (JSONException e1)
						{
						}
						if (info.compareTo("route") == 0)
						{
							try
							{
								street = (((JSONObject) addressComps.get(i)
								).getString("long_name"));
							} catch (JSONException e)
							{
							}
						}
						// get City
						info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);

						} catch (JSONException e1)
						{
						}
						if (info.compareTo("neighborhood") == 0)
						{
							try
							{
								geoJsonObj = (JSONObject) addressComps.get(i);
								city = geoJsonObj.getString("long_name");
							} catch (JSONException e)
							{
							}
						} else if (info.compareTo("locality") == 0)
						{
							try
							{
								geoJsonObj = (JSONObject) addressComps.get(i);
								city = geoJsonObj.getString("long_name");
							} catch (JSONException e)
							{
							}
						} else if (info.compareTo("sublocality_level_1") == 0)
						{
							try
							{
								geoJsonObj = (JSONObject) addressComps.get(i);
								city = geoJsonObj.getString("long_name");
							} catch (JSONException e)
							{
							}
						}
						// get State
						info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);
						} catch (JSONException e1)
						{
						}
						if (info.compareTo("administrative_area_level_1") == 0)
						{
							try
							{
								state = (((JSONObject) addressComps.get(i))
										.getString("short_name"));
							} catch (JSONException e)
							{
							}
						}
						// get Country Code
						info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);
						} catch (JSONException e1)
						{
						}
						if (info.compareTo("country") == 0)
						{
							try
							{
								country = (((JSONObject) addressComps.get(i))
										.getString("short_name"));
							} catch (JSONException e)
							{
							}
						}

						// get Postal Code
						info = "";
						try
						{
							info = ((JSONArray) ((JSONObject) addressComps
									.get(i)).get("types")).getString(0);
						} catch (JSONException e1)
						{
						}
						if (info.compareTo("postal_code") == 0)
						{
							try
							{
								zip = (((JSONObject) addressComps.get(i))
										.getString("short_name"));
							} catch (JSONException e)
							{
							}
						}

					}
				}
				// All parsed parts replace currentStop's fields. hasCoordinates then lets a later
				// save resolve currentStop instead of a fresh Location2.
				currentStop.setLandmarkName(landMark);
				currentStop.setBuildingNumber(streetNo);
				currentStop.setCity(city);
				currentStop.setStreet(street);
				currentStop.setPostalCode(zip);
				currentStop.setState(state);
				currentStop.setCountryCode(country);
				currentStop.setCoordinate(geoPoint);
				hasCoordinates = true;
				// onPlaceResolved centers the map and, with a pending save, returns the stop. The
				// watcher reset during its setText is undone there, because place still refers to
				// this stop.
				mapCallback.onPlaceResolved(address, currentStop);
			} else
			{

				AppUtils.showMessageDialog(
						getActivity(),
						"Could not find location",
						"No location information could be found for the "
								+ "entered address, please try another address."
						,
						null);

			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchPlaceDetails((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object packet)
		{
			applyPlaceDetails((JSONObject) packet);
		}
	}

	private class FlightInfoTask extends AsyncTask
	{

		Dialog progressDialog;

		/**
		 * The request inputs are captured on the UI thread in onPreExecute, so the worker thread
		 * does not read views.
		 */
		String airlineCode, airlineName, airportCode, flightNumber, flightDate;

		public FlightInfoTask()
		{
			progressDialog = null;
			airlineCode = airlineName = airportCode = flightNumber = flightDate = "";
		}

		protected Void loadFlightInfo(String... params)
		{

			try
			{
				// The result replaces the shared flightInfo field, which the popup and
				// onPlaceResolved also read. mapType 1100 requests arrivals and other types
				// departures.
				flightInfo = fetchFlightInfo(appSettings
						.getFlightInfoUrl(), appSettings
						.getFlightAppId(), appSettings
						.getFlightAppKey(), airlineCode, airlineName, flightNumber, airportCode, (mapType == 1100) ? true : false, flightDate);
			} catch (Exception e)
			{
				AppUtils.logException(e);
			}

			return null;

		}

		protected void onFlightInfoLoaded(Void v)
		{
			try
			{
				flightInfoProgress.setVisibility(View.GONE);
				flightInfoText.setVisibility(View.VISIBLE);
				// Status code 0 is handled as found: the row becomes clickable and shows status,
				// time, remark and gate details. Any other code shows Flight not found and clears
				// the stop's flight time.
				if (flightInfo.statusCode.equals("0"))
				{
					// Flight is found
					flightInfoLayout.setClickable(true);
					flightInfoArrow.setVisibility(View.VISIBLE);

					// Using mapType to distinguish between pickup and dropoff
					// popups

					String periodChangeDeparture = "";
					// A next-day result gets its month and day appended in red.
					if (flightInfo.hasDate)
					{
						periodChangeDeparture = (mapType == 1100) ? "<font color=#FF0000> on "
								+ flightInfo.arrivals.get(0).date.substring(5) + "</font>"
								: "<font color=#FF0000> on "
										+ flightInfo.departures.get(0).date.substring(5) + "</font>";

					}

					String airportWithDelay = "";
					Date d;
					SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
					if (mapType == 1100)
					{
						// The time comes from the first arrival or departure, parsed as yyyy-MM-dd
						// HH:mm and shown in 12-hour form.
						d = simpleDate.parse(flightInfo.arrivals.get(0).date + " "
								+ flightInfo.arrivals.get(0).time);

						airportWithDelay = flightInfo.statusText
								+ "<br />Arrival "
								+
								format.format(d)
								+ " " + flightInfo.arrivals.get(0).remark + ((periodChangeDeparture == null) ? "" : periodChangeDeparture) + "<br />"
								+
								((flightInfo.arrivalAirport.terminal.isEmpty()
										? ""
										: "Terminal "
												+
												flightInfo.arrivalAirport.terminal))
								+
								((flightInfo.arrivalAirport.gate.isEmpty() ? "" : " - Gate " + flightInfo.arrivalAirport.gate)) +
								((flightInfo.arrivalAirport.baggage.isEmpty() ? "" : " - Baggage " + flightInfo.arrivalAirport.baggage));

						// Add the flight time of the nearest arrival
						currentStop.setFlightTime(d);

					} else
					{
						d = simpleDate.parse(flightInfo.departures.get(0).date + " "
								+ flightInfo.departures.get(0).time);

						airportWithDelay = flightInfo.statusText
								+ "<br />Departure "
								+
								format.format(d)
								+ " " + flightInfo.departures.get(0).remark + ((periodChangeDeparture == null) ? "" : periodChangeDeparture) + "<br />"
								+
								((flightInfo.departureAirport.terminal.isEmpty()
										? ""
										: "Terminal "
												+
												flightInfo.departureAirport.terminal))
								+
								((flightInfo.departureAirport.gate.isEmpty() ? ""
										: " - Gate " + flightInfo.departureAirport.gate));

						// Add the flight time of the nearest departure
						currentStop.setFlightTime(d);

					}

					flightInfoText.setText(Html.fromHtml(airportWithDelay));

				} else
				{
					flightInfoText.setText("Flight not found");
					flightInfoLayout.setClickable(false);
					flightInfoArrow.setVisibility(View.GONE);

					currentStop.setFlightTime((Date) null);
				}
			} catch (Exception e)
			{
				// A failure, such as a null flightInfo, is logged after the progress bar has
				// already been hidden.
				AppUtils.logException(e);
			}
			try
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			} catch (Exception e)
			{
			}
		}

		protected void publishFlightProgress(Long... progress)
		{

		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadFlightInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object packet)
		{
			onFlightInfoLoaded((Void) packet);
		}

		@Override
		protected void onProgressUpdate(Object[] params)
		{
			publishFlightProgress((Long[]) params);
		}

		@Override
		protected void onPreExecute()
		{
			// The flight row and its progress bar are shown before the request starts.
			flightInfoLayout.setVisibility(View.VISIBLE);
			flightInfoProgress.setVisibility(View.VISIBLE);

			try
			{
				airlineCode = currentStop.getAirlineCode();
				airlineName = currentStop.getAirlineName();
				airportCode = currentStop.getAirportCode();
				flightNumber = flightNumberInput.getText().toString();
				// The flight date is pickupDateTime as yyyyMMdd. A missing pickupDateTime throws
				// here, is logged and leaves the date empty.
				Date date = pickupDateTime.getTime();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy");
				// Calendar months start at 0, hence the +1 and zero padding: index 0 becomes 01.
				flightDate = String.valueOf(cal.get(Calendar.YEAR));
				int month = cal.get(Calendar.MONTH) + 1;
				if (month < 10)
				{
					flightDate += "0" + String.valueOf(month);
				} else
				{
					flightDate += String.valueOf(month);
				}
				int day = cal.get(Calendar.DATE);
				if (day < 10)
				{
					flightDate += "0" + String.valueOf(day);
				} else
				{
					flightDate += String.valueOf(day);
				}

			} catch (Exception e)
			{
				AppUtils.logException(e);
			}
		}

	}

	@Override
	public void onStop()
	{

		// Forwarded before super, so the embedded map activity stops together with this fragment.
		localActivityManager.dispatchStop();
		super.onStop();

	}

	@Override
	public String toString()
	{
		return screenName;
	}

	@Override
	public void onResume()
	{
		localActivityManager.dispatchResume();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		AppUtils.hideKeyboard(getActivity());
		// Passes whether the host activity is finishing on to the embedded activities.
		localActivityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Clears the favorites, then destroys the embedded activities with the host's finishing
		// state.
		savedStops.clear();
		localActivityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}

}
