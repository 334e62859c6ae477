/*
 * Finds vehicles near the user on a map hosted in a tab, where MyMapActivity runs inside a TabHost
 * through a LocalActivityManager. Two timers drive it: mapTimer asks the map for the current
 * address every 30 s, and mapListener stores the address and point; locationTimer runs
 * SearchVehiclesTask every 60 s, which sends the pickup point and vehicle-type ids to ApiManager,
 * and searchListener hands the results back to the map. Both timers are recreated in onResume and
 * cancelled in onPause, onStop and onDestroy, and the fragment forwards each lifecycle step to the
 * LocalActivityManager. onActivityCreated must set mapActivity and pickupLocation before either
 * task runs. A drawer menu and a request button lead to other activities.
 */
package com.tornelix.gw.fragments;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.ChangePasswordActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Passenger;
import com.tornelix.gw.model.RecordList;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Locates all the nearby vehicles
 * 
 */
public class LocateMyDriverOnMapFragment extends Fragment  {

	private final String tag = "LocateMyDriverOnMapFragment";
	private Location2 selectedVehicle;
	/**
	 * 1000 * 60 = 60000 ms between vehicle searches; the first search runs locationDelay (1000 ms)
	 * after scheduling.
	 */
	private int locationPeriod = 1000 * 60;
	private int locationDelay = 1000;
	/**
	 * 1000 * 30 = 30000 ms between address lookups, with no initial delay, so the first lookup
	 * starts at once.
	 */
	private int mapRefreshPeriod = 1000 * 30;
	private int mapRefreshDelay = 0;
	private ApiManager vehicleManager = null;
	private String sessionToken = "";
	/**
	 * Static, so it is shared by all instances; the request button reads it when launching
	 * BookRideActivity.
	 */
	public static String address="";
	
	//Map related fields
	private TabHost tabHost = null;
	private LocalActivityManager localActivityManager = null;
	private MyMapActivity mapActivity = null;
	private View rootView = null;
	private Timer locationTimer = null;
	private Timer mapTimer = null;
	private TextView messageText = null;
	private GeoPoint pickupLocation = null;
	private TextView bottomMessage = null;
	private Button requestButton = null;
	private ProgressBar bottomProgress = null;
	/**
	 * True until the first pickup callback, which restarts the search timer and centers the map
	 * once.
	 */
	private boolean firstLocate = true;
	/**
	 * Passed to showVehicles and cleared after the first search response of any kind, so only that
	 * first call receives true.
	 */
	private boolean firstSearch=true;
	
	//Drawer navigation and fields
	private DrawerLayout drawerLayout;
	ListView menuList;
	LinearLayout menuLogo;
	
	/**
	 * Listener fired by the map activity whenever the current address of the user has been determined
	 */
	private MyMapActivity.PickupListener mapListener = new MyMapActivity.PickupListener(){
		@Override
		public void onPickupSelected(Location2 vehicle, String address, GeoPoint point){
			messageText.setText(address);
			LocateMyDriverOnMapFragment.address=address;
			// Copies the coordinates into the existing pickupLocation so SearchVehiclesTask reads
			// the latest point. pickupLocation must already exist, which onActivityCreated() ensures before
			// mapTimer starts.
			pickupLocation.setLatitude(point.getLatitude());
			pickupLocation.setLongitude(point.getLongitude());
			selectedVehicle = vehicle;
			// On the first callback the search timer is restarted so a search runs about one
			// second after a location is known, instead of waiting out the rest of a 60 s cycle.
			if (firstLocate){
				if (locationTimer != null){
					locationTimer.cancel();
				}
				locationTimer = new Timer();
				locationTimer.schedule(new SearchVehiclesTask(), locationDelay, locationPeriod);
				mapActivity.centerOnLocation(new LatLng(vehicle.getCoordinate().getLatitude(), vehicle.getCoordinate().getLongitude()), 
						5002, false);


				firstLocate = false;
			}
		}		};
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			com.crashlytics.android.Crashlytics.setString("Current Fragment", "LocateMyDriverOnMapFragment");
			rootView = inflater.inflate(R.layout.find_a_car, null);
			AppUtils.selectedMenuIndex = 5;
			messageText = (TextView)rootView.findViewById(R.id.tvMessage);
			bottomMessage = (TextView)rootView.findViewById(R.id.tvBottomMessage);
			bottomProgress = (ProgressBar)rootView.findViewById(R.id.bottomProgressBar);
			requestButton = (Button)rootView.findViewById(R.id.btnRequest);
			// selectedVehicle is null until mapListener has fired at least once, so a tap before
			// then passes a null pickup extra.
			requestButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					//Move to BookARide with the selected pickup location
					Intent bookRide = new Intent(getActivity(), BookRideActivity.class);
					bookRide.putExtra("addressString", address);
					bookRide.putExtra("pickupLocation", selectedVehicle);
					startActivity(bookRide);
				}
			});
			tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
			// dispatchCreate has to run before tabHost.setup, because the TabHost starts the map
			// activity through this manager.
			localActivityManager = new LocalActivityManager(getActivity(), true);
			localActivityManager.dispatchCreate(savedInstanceState);
			tabHost.setup(localActivityManager);
			//Find A Vehicle Tab
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("map").setIndicator("Map", null);
			// The tab content is an Intent, so MyMapActivity is started as an embedded activity
			// inside the tab.
			tabSpec.setContent(new Intent().setClass(getActivity(), MyMapActivity.class));
			tabHost.addTab(tabSpec);
			menuLogo = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
			menuLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent infoIntent = new Intent(
							getActivity(), CompanyInfoActivity.class);
					LocateMyDriverOnMapFragment.this
							.startActivity(infoIntent);

					
					drawerLayout.closeDrawers();

				}
			});
			drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
	        menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
	        AppUtils.NavMenuAdapter adapter = new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
	         menuList.setAdapter(adapter); 
	        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The tapped position and the drawer are passed to AppUtils, which handles the
					// navigation.
					AppUtils.navigateToMenuItem(getActivity(), position, drawerLayout);
					
				}
			});
			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The home button toggles the drawer: it opens when closed and otherwise closes.
			if (item.getItemId() == android.R.id.home) {
				if (!drawerLayout.isDrawerOpen(Gravity.START))
	                drawerLayout.openDrawer(Gravity.START);
	            else
	                drawerLayout.closeDrawers();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getActivity().setTitle(getString(R.string.find_a_car));
			setHasOptionsMenu(true);
			vehicleManager = ApiManager.getInstance(); 
			// When AppUtils.isRequestInProgress is set, ChangePasswordActivity is started and the
			// rest of the setup still runs.
			if(AppUtils.isRequestInProgress){
				Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
				startActivity(i);
			}
			mapActivity = MyMapActivity.getInstance();
			mapActivity.setAutoRecenter(false);
			final String PREFS_FILE = "PREFS_FILE" + getString(R.string.app_name);
			SharedPreferences settings = getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			sessionToken = settings.getString("SESSION_TOKEN", "");
			// Created before mapTimer starts, so mapListener can copy coordinates into it;
			// SearchVehiclesTask treats a latitude of 0.0 as not yet set.
			pickupLocation = new GeoPoint();
			mapTimer = new Timer();
			// onResume cancels this timer and schedules a new one.
			mapTimer.schedule(new MapListenerTask(), mapRefreshDelay, mapRefreshPeriod);
		}
		
		@Override
		public void onStop(){
			if (mapTimer != null){
				mapTimer.cancel();
			}
			if (locationTimer != null){
				locationTimer.cancel();
			}
			localActivityManager.dispatchStop();
			super.onStop();
		}
		@Override
		public String toString(){
			return tag;
		}
		
		@Override
		public void onResume(){
			if (mapTimer != null){
				mapTimer.cancel();
			}
			// Both timers are replaced on every resume, so each restart triggers an immediate
			// address lookup and a search about one second later.
			mapTimer = new Timer();
			mapTimer.schedule(new MapListenerTask(), mapRefreshDelay, mapRefreshPeriod);
			if (locationTimer != null){
				locationTimer.cancel();
			}
			locationTimer = new Timer();
			locationTimer.schedule(new SearchVehiclesTask(), locationDelay, locationPeriod);
			localActivityManager.dispatchResume();
			super.onResume();
		}
		
		@Override
		public void onPause(){
			if (mapTimer != null){
				mapTimer.cancel();
			}
			if (locationTimer != null){
				locationTimer.cancel();
			}
			// isFinishing tells the embedded activities whether this pause is part of the activity
			// finishing.
			localActivityManager.dispatchPause(getActivity().isFinishing());
			super.onPause();
		}
		
		@Override 
		public void onDestroy(){
			if (mapTimer != null){
				mapTimer.cancel();
			}
			if (locationTimer != null){
				locationTimer.cancel();
			}
			localActivityManager.dispatchDestroy(getActivity().isFinishing());
			super.onDestroy();
		}
		
		/**
		 * Searches for vehicles near the current address every n seconds
		 *
		 */
		class SearchVehiclesTask extends TimerTask{
			
			@Override
			public void run() {	
				// TimerTask runs on the timer's own thread, so all view and map work is posted
				// through runOnUiThread. The run is skipped when getActivity() returns null.
				if(LocateMyDriverOnMapFragment.this.getActivity() != null){
					LocateMyDriverOnMapFragment.this.getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run(){
							//Fall back to the map's current location if no pickup location has been set yet
							if (pickupLocation.getLatitude() == 0.0){
								if (mapActivity.currentLocation != null){
									pickupLocation.setLatitude(mapActivity.currentLocation.getLatitude());
									pickupLocation.setLongitude(mapActivity.currentLocation.getLongitude());																		
								} else {
									// With no location at all, this run shows a dialog and skips
									// the search; the next timer run tries again.
									AppUtils.showMessageDialog(getActivity(),
											getString(R.string.on_demand), "Your current location could not be determined.", null);
									bottomMessage.setText("Your current location could not be determined.\n" +
											"No vehicles can be found.");
									return;
								}
							}
							// Passenger is the request body: the key goes in the first-name slot,
							// the session token in the last-name slot, and the pickup point in the
							// seat.
							Passenger passenger = new Passenger();
							passenger.setFirstName("YOUR_API_KEY");
							passenger.setLastName(sessionToken);
							passenger.setSeat(pickupLocation);
							passenger.setEmail("");						
							ArrayList<VehicleType> vehicleTypes = AppState.getInstance(getActivity()).getVehicleTypes();
							// Each vehicle-type id is followed by "|", so ids 3 and 7 give "3|7|"
							// and an empty list gives "".
							String searchVTypes = "";
							for (VehicleType vt : vehicleTypes){
								searchVTypes += vt.getId() + "|";
							}
							passenger.setEmail(searchVTypes);
							// The progress bar stays visible until showVehicles or the error
							// branch of searchListener handles the response.
							bottomProgress.setVisibility(View.VISIBLE);
							bottomMessage.setText("Searching for vehicles near your location...");
							vehicleManager.getVehiclesNearLocation(getActivity(), searchListener, passenger);
						}
					});
				}
				
			}
		}
		
		/**
		 * Gets the current address from the map every n seconds
		 *
		 */
		class MapListenerTask extends TimerTask{
			@Override
			public void run() {
				// Unlike SearchVehiclesTask, this run has no null check on getActivity().
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						mapActivity.lookupCurrentAddress(mapListener);
					}
				});		
				
			}
			
		}
		
		private ApiManager.ResultCallback searchListener = new ApiManager.ResultCallback(){
			@Override
			public void onResult(ApiResponse result){
				// Only status 999 builds a count message. Status -1 still passes the returned
				// records to showVehicles with the "none" text. Any other code sets text and
				// hides bottomProgress.
				if (result.getResultCode() == 999){			
					if (result instanceof RecordList){
						RecordList response = (RecordList)result;
						String suffix = "vehicle";
						// A count of 1 gives "Found 1 vehicle", and 3 gives "Found 3 vehicles"; a
						// count of 0 is replaced below with the no-vehicles text.
						if (response.getRecords().size() > 1){
							suffix = "vehicles";
						}
						String message = "Found " + response.getRecords().size() + 
								" " + suffix + " near you.\nTap a vehicle or 'Request' to book a ride.";
						if (response.getRecords().size() == 0){
							message = "No vehicles found near you currently.";
						}
						mapActivity.showVehicles(response.getRecords(), bottomMessage, message, bottomProgress, firstSearch);
					}
				} else if (result.getResultCode() == -1){
					if (result instanceof RecordList){
						RecordList response = (RecordList)result;
						String message = "No vehicles found near you currently.";
						mapActivity.showVehicles(response.getRecords(), bottomMessage, message, bottomProgress, firstSearch);
					}		
				} else {
					String message = "No vehicles found near you currently.";
					bottomMessage.setText(message);
					bottomProgress.setVisibility(View.INVISIBLE);
				}
				// This runs after every branch, including errors and responses that are not a
				// RecordList.
				firstSearch = false;
			}
		};
	}
