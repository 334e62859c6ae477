/*
 * Shows where the driver of a customer's ride is on an embedded map activity and keeps that view
 * current on timers. onCreateView binds the views and hosts MyMapActivity in a TabHost through a
 * LocalActivityManager. onActivityCreated builds a 90-day date range and asks for the ride list.
 * It either searches for a reservation number passed in the activity intent (rideListCallback) or
 * takes the first active ride (activeRideCallback). Once a ride is chosen, getActiveRideStatus
 * responses reach locationCallback, which fills the driver panel, asks the map to plan a route and
 * reschedules refreshTimer. While no ride is active, pollTimer keeps re-requesting the list; the
 * lifecycle methods cancel and rebuild both timers.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.DateRange;
import com.tornelix.gw.model.EntryList;
import com.tornelix.gw.model.LineItem;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.ApiManager.ResultCallback;
import com.tornelix.gw.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LocateMyDriverMapFragment extends Fragment
{
	private static final String API_KEY = "YOUR_API_KEY";

	private final String fragmentTag = "LocateMyDriverOnMapFragment";
	/**
	 * Milliseconds between runs of the status refresh or list poll. It starts at one minute and is
	 * replaced by the server's period in locationCallback.
	 */
	private int refreshPeriod = 1000 * 60;
	/**
	 * Milliseconds before the first run of each scheduled task; locationCallback always sets it to
	 * the same value as refreshPeriod.
	 */
	private int refreshDelay = 1000 * 60;

	private ApiManager requestManager = null;
	private String sessionToken = "";
	private TabHost tabHost = null;
	private LocalActivityManager activityManager = null;
	private MyMapActivity mapActivity = null;
	private View rootView = null;
	/**
	 * Set by rideListCallback or activeRideCallback. locationCallback dereferences it for the
	 * reservation number and the pickup and dropoff descriptions, so a status response is only
	 * handled after a ride has been chosen.
	 */
	private Ride selectedRide = null;
	private DrawerLayout drawerLayout;
	private TextView resNoView = null;
	private TextView vehicleNoView = null;
	private TextView driverNoView = null;
	private TextView phoneNoView = null;
	private TextView etaView = null;
	/**
	 * Drives RideRefreshTask. A new Timer is created on every reschedule, because a cancelled
	 * java.util.Timer cannot take new tasks.
	 */
	private Timer refreshTimer = null;
	/**
	 * Reservation number that RideRefreshTask sends; taken from the intent extra or from the
	 * active ride activeRideCallback picks.
	 */
	private String selectedResNo = "";
	private RelativeLayout etaRow = null;
	/**
	 * Cleared after the first informational dialog, so at most one "driver not available" or "no
	 * active rides" dialog appears per fragment instance.
	 */
	private boolean alertPending = true;
	private RelativeLayout driverInfoLayout = null;
	private RelativeLayout noRidesLayout = null;
	/**
	 * Drives DriverPollTask while activeRideCallback finds no active ride; null until that first
	 * happens.
	 */
	private Timer pollTimer = null;
	/**
	 * Reservation number from the "RES_NO" intent extra; stays empty when the activity was started
	 * without extras.
	 */
	private String resNo = "";
	private RideRefreshTask refreshTask = null;
	private RelativeLayout phoneNoRow = null;
	private RelativeLayout errorLayout = null;
	private TextView errorView = null;
	public DateRange dateRange;
	public String startDate = "";
	public String endDate = "";
	SimpleDateFormat dateFormat;
	public Calendar calendar;
	LinearLayout menuLogo;
	ListView menuList;
	/**
	 * Starts false and lets rideListCallback send exactly one follow-up list request, with
	 * quantity 1, when the ride is not found.
	 */
	boolean requestedRideList;
	
	/**
	 * Receives every getActiveRideStatus response, whether it comes from the first request or from
	 * RideRefreshTask. Each response is handled in one of three ways, chosen by the result code.
	 */
	private final ResultCallback locationCallback = new ResultCallback()
	{
		@Override
		public void onResult( final ApiResponse result )
		{
			// Returns when getActivity() yields null, since every step below calls getActivity() or updates views.
			if( getActivity() == null )
				return;
			
			// Code 999 with an ActiveRideStatusResult gives the full update: timer, driver panel,
			// the one-time no-position alert and the map route.
			if( result.getResultCode() == 999 )
			{
				if( result instanceof ActiveRideStatusResult )
				{
					final ActiveRideStatusResult info = (ActiveRideStatusResult)result;
					final double driverLat = info.getDriverLocation().getLatitude();
					final double driverLng = info.getDriverLocation().getLongitude();
					
					// The server sends the refresh period in seconds, at least 15 are used
					if( info.getRefreshPeriod() > 0 )
					{
						if( info.getRefreshPeriod() < 15 )
							info.setRefreshPeriod( 15 );

						// Example: a server period of 5 becomes 15, so both values become 15000
						// ms; a period of 0 or less keeps the previous values.
						refreshPeriod = info.getRefreshPeriod() * 1000;
						refreshDelay = info.getRefreshPeriod() * 1000;
					}
					
					// The old timer and task are cancelled before scheduling, so repeated
					// responses do not stack refresh timers and the newest period takes effect.
					if( refreshTimer != null )
						refreshTimer.cancel();
					
					if( refreshTask != null )
						refreshTask.cancel();
					
					refreshTask = new RideRefreshTask();
					refreshTimer = new Timer();
					refreshTimer.schedule( refreshTask, refreshDelay, refreshPeriod );

					// Combines the selected ride's own number with the suffix the server returns.
					resNoView.setText( AppUtils.formatNameWithSuffix( selectedRide.getResNo(), info.getResNoSuffix() ) );
					
					try
					{
						// An empty vehicle number clears the view only when the response asks for
						// it; otherwise the last shown value stays. If a getter throws, the catch
						// logs the exception and sets the raw value.
						if( info.getVehicleNo() == null || info.getVehicleNo().equals( "" ) )
						{
							if( info.shouldClearVehicleNo() )
								vehicleNoView.setText( "" );
						}
						else
							vehicleNoView.setText( info.getVehicleNo() == null ? "" : info.getVehicleNo() );
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
						vehicleNoView.setText( info.getVehicleNo() == null ? "" : info.getVehicleNo() );
					}
					
					try
					{
						// The driver line is built from the driver number plus first and last
						// name. As with the vehicle, an empty number keeps the old text unless
						// shouldClearDriverNo() is true.
						if( info.getDriverNo() == null || info.getDriverNo().equals( "" ) )
						{
							if( info.shouldClearDriverNo() )
								driverNoView.setText( "" );
						}
						else
							driverNoView.setText( AppUtils.formatAddressThree( info.getDriverNo() ,info.getDriverFirstName(), info.getDriverLastName() ) );
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
						driverNoView.setText( AppUtils.formatAddressThree( info.getDriverNo(), info.getDriverFirstName(), info.getDriverLastName() ) );
					}
					
					phoneNoView.setText( info.getDriverPhone() == null ? "" : info.getDriverPhone() );
					
					// The listener captures this response, so a click dials the phone from the
					// latest response together with the driver text shown at click time.
					phoneNoView.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							AppUtils.showCallDialog( getActivity(), driverNoView.getText().toString(), info.getDriverPhone() );
						}
					});
					
					// The phone row is shown only when there is a number to call.
					if( phoneNoView.getText().toString().equals( "" ) )
						phoneNoRow.setVisibility( View.GONE );
					else
						phoneNoRow.setVisibility( View.VISIBLE );

					errorLayout.setVisibility( View.GONE );

					// A null ETA or the string "0" is shown as empty text.
					etaView.setText( info.getEta() == null || info.getEta().equals( String.valueOf( 0 ) ) ? "" : info.getEta() );
					
					// This only ever makes the ETA row visible; it is never hidden again here.
					if( !etaView.getText().toString().trim().equals( "" ) )
						etaRow.setVisibility( View.VISIBLE );
					
					if( alertPending )
					{
						// A latitude or longitude of exactly 0 is taken as "no driver position",
						// and the alert is shown at most once.
						if( driverLat == 0 || driverLng == 0 )
						{
							AppUtils.showMessageDialog( getActivity(), getResources().getString( R.string.locate_my_driver ), getResources().getString( R.string.driver_not_available ),  dismissListener );
							alertPending = false;
						}
					}

					// The route is planned on every 999 response, so each refresh redraws it with
					// the current driver position and status.
					mapActivity.planRoute( selectedRide.getPickupDescription(), selectedRide.getDropoffDescription(), driverLat, driverLng, info.getDriverStatus() );
				}
			}
			else if( result.getResultCode() == -9 )
			{
				// Ride details are known but the server also sent a message to show
				if( result instanceof ActiveRideStatusResult )
				{
					// Same timer and panel updates as the 999 branch. It differs in that it plans
					// no map route, sets no phone click listener and makes the error banner
					// visible with the server message.
					final ActiveRideStatusResult info = (ActiveRideStatusResult)result;

					if( info.getRefreshPeriod() > 0 )
					{
						if( info.getRefreshPeriod() < 15 )
							info.setRefreshPeriod( 15 );

						refreshPeriod = info.getRefreshPeriod() * 1000;
						refreshDelay = info.getRefreshPeriod() * 1000;
					}
					
					if( refreshTimer != null )
						refreshTimer.cancel();
					
					if( refreshTask != null )
						refreshTask.cancel();
					
					refreshTask = new RideRefreshTask();
					refreshTimer = new Timer();
					refreshTimer.schedule( refreshTask, refreshDelay, refreshPeriod );

					resNoView.setText( AppUtils.formatNameWithSuffix( selectedRide.getResNo(), info.getResNoSuffix() ) );
					
					try
					{
						if( info.getVehicleNo() == null || info.getVehicleNo().equals( "" ) )
						{
							if( info.shouldClearVehicleNo() )
								vehicleNoView.setText( "" );
						}
						else
							vehicleNoView.setText( info.getVehicleNo() == null ? "" : info.getVehicleNo() );
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
						vehicleNoView.setText( info.getVehicleNo() == null ? "" : info.getVehicleNo() );
					}
					
					try
					{
						if( info.getDriverNo() == null || info.getDriverNo().equals( "" ) )
						{
							if( info.shouldClearDriverNo() )
								driverNoView.setText( "" );
						}
						else
							driverNoView.setText( AppUtils.formatAddressThree( info.getDriverNo(), info.getDriverFirstName(), info.getDriverLastName() ) );
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
						driverNoView.setText( AppUtils.formatAddressThree( info.getDriverNo(), info.getDriverFirstName(), info.getDriverLastName() ) );
					}
					
					phoneNoView.setText( info.getDriverPhone() == null ? "" : info.getDriverPhone() );
					
					if( phoneNoView.getText().toString().equals( "" ) )
						phoneNoRow.setVisibility( View.GONE );
					else
						phoneNoRow.setVisibility( View.VISIBLE );

					etaView.setText( info.getEta() == null || info.getEta().equals( String.valueOf( 0 ) ) ? "" : info.getEta() );
					
					if( !etaView.getText().toString().trim().equals( "" ) )
						etaRow.setVisibility( View.VISIBLE );
					
					try
					{
						errorLayout.setVisibility( View.VISIBLE );
						errorView.setText( result.getMessage() );
					}
					catch( Exception ex )
					{
						AppUtils.logException( ex );
					}
				}
			}
			else
			{
				// Any other result code gives the one-time "no active rides" dialog and sends the
				// map to the current address.
				if( alertPending )
				{
					AppUtils.showMessageDialog( getActivity(), getResources().getString( R.string.locate_my_driver ), getResources().getString( R.string.no_active_rides_found ),  dismissListener );
					alertPending = false;
				}
				
				mapActivity.lookupCurrentAddress( (MyMapActivity.PickupListener)null );
			}
		}
	};
	
	@Override
	@SuppressLint( "SimpleDateFormat" )
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		// Returns the inflated view, which onActivityCreated and the callbacks later use through
		// the fields bound below.
		super.onCreate( savedInstanceState );

		Crashlytics.setString( "Current Fragment", fragmentTag );
		
		AppUtils.selectedMenuIndex = 4;
		rootView = inflater.inflate( R.layout.locate_my_driver_on_map, null );
		// onActivityCreated( Bundle ) uses this format to build the date range, so this method must run before it.
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
		AppUtils.setupNavMenuVisibility( rootView, getActivity() );
		// A task object exists from the start, so onStop and onDestroy have something to cancel;
		// it is only scheduled once a ride is chosen.
		refreshTask = new RideRefreshTask();
		driverInfoLayout = (RelativeLayout)rootView.findViewById( R.id.rlResDriverInfo );
		noRidesLayout = (RelativeLayout)rootView.findViewById( R.id.rlNoActiveRides );
		etaRow = (RelativeLayout)rootView.findViewById( R.id.llEta );
		resNoView = (TextView)rootView.findViewById( R.id.tvValueResNo );
		vehicleNoView = (TextView)rootView.findViewById( R.id.tvValueVehicleNo );
		driverNoView = (TextView)rootView.findViewById( R.id.tvValueDriverNo );
		phoneNoView = (TextView)rootView.findViewById( R.id.tvValuePhoneNo );
		phoneNoRow = (RelativeLayout)rootView.findViewById( R.id.rlPhoneNoRow );
		errorLayout = (RelativeLayout)rootView.findViewById( R.id.rlErrorMessage );
		errorView = (TextView)rootView.findViewById( R.id.tvErrorMessage );
		menuLogo = (LinearLayout)rootView.findViewById( R.id.llMenuLogo );
		// drawerLayout is bound a few lines below, which is before any click can reach this
		// listener.
		menuLogo.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( getActivity(), CompanyInfoActivity.class );
				startActivity( intent );
				drawerLayout.closeDrawers();
			}
		} );
		
		drawerLayout = (DrawerLayout)rootView.findViewById( R.id.drawer_layout );
		menuList = (ListView)rootView.findViewById( R.id.lst_menu_items );
	    
	    AppUtils.NavMenuAdapter adapter = new AppUtils.NavMenuAdapter( getActivity(), AppUtils.navMenuItems );
	    menuList.setAdapter( adapter );
	    menuList.setOnItemClickListener( new ListView.OnItemClickListener() 
	    {	
	        @Override
	        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
	        {
	        	AppUtils.navigateToMenuItem( getActivity(), position, drawerLayout );
	        }
	    });
		
		etaView = (TextView)rootView.findViewById( R.id.tvValueEta );		
		tabHost = (TabHost)rootView.findViewById( android.R.id.tabhost );
		// dispatchCreate comes before tabHost.setup because a tab whose content is an Intent needs
		// a LocalActivityManager that is already set up. The activityManager calls in onStop(), onResume(),
		// onPause() and onDestroy() pass the host's state on to the map activity.
		activityManager = new LocalActivityManager( getActivity(), true );
		activityManager.dispatchCreate( savedInstanceState );
		tabHost.setup( activityManager );
		tabHost.addTab( tabHost.newTabSpec( "map" )
				.setIndicator( "Map", null )
				.setContent( new Intent().setClass( getActivity(), MyMapActivity.class ) ) );
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.refresh_menu, menu );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
	    // The home button toggles the navigation drawer. The refresh button re-requests the list
	    // through activeRideCallback, so the shown ride becomes the first active ride even if the
	    // screen was opened for a specific reservation.
	    switch( item.getItemId() )
	    {
	        case android.R.id.home:
	        {
	        	if( !drawerLayout.isDrawerOpen( Gravity.START ) )
	        		drawerLayout.openDrawer( Gravity.START );
				else
					drawerLayout.closeDrawers();
	        	
	            return true;
	        }
	        case R.id.refresh_menu_button:
	        {
	        	final LineItem lineItem = new LineItem();

				lineItem.setTitle( API_KEY );
				lineItem.setDescription( sessionToken );
				lineItem.setQuantity( 0 );
				// The 90-day range from onActivityCreated is sent only when AppUtils.bookingStep
				// is 1; otherwise an empty DateRange goes out.
				lineItem.setPayment( AppUtils.bookingStep == 1 ? dateRange : new DateRange() );
	        	requestManager.getRidesList( getActivity(), activeRideCallback, lineItem, true );
	        	
	            return true;
	        }
	        default:
	        {
	        	return super.onOptionsItemSelected( item );
	        }
	    }
	}

	/**
	 * Relies on onCreateView having run first, for dateFormat and for the no-rides and driver
	 * panels it toggles.
	 */
	@Override
	public void onActivityCreated( final Bundle args )
	{
		super.onActivityCreated( args );
		
		getActivity().setTitle( getString( R.string.locate_my_driver ) );
		requestManager = ApiManager.getInstance();
		// The map activity is reached through its static instance, which exists once the tab
		// created in onCreateView has started it.
		mapActivity = MyMapActivity.getInstance();
		mapActivity.setAutoRecenter( false );
		setHasOptionsMenu( true );
		// The session token comes from the app's shared preferences and is empty when none has
		// been saved.
		sessionToken = getActivity().getSharedPreferences( "PREFS_FILE" + getString( R.string.app_name ), 0 ).getString( "SESSION_TOKEN", "" );
        dateRange = new DateRange();
		calendar = Calendar.getInstance();
        // The range runs from today to 90 days later, and both ends are formatted as yyyy-MM-dd.
        startDate = dateFormat.format( calendar.getTime() );
        calendar.add( Calendar.DAY_OF_YEAR, 90 );
        endDate = dateFormat.format( calendar.getTime() );
		dateRange.setStartDate( startDate );
		dateRange.setEndDate( endDate );
		dateRange.setDateType( 1 );

		try
		{
			// Throws NullPointerException when the intent has no extras; the catch leaves resNo
			// empty, which selects the active-ride path below.
			resNo = getActivity().getIntent().getExtras().getString( "RES_NO" );
			selectedResNo = resNo;
		}
		catch( final NullPointerException ex )
		{
			// Do nothing
		}
		
		// A non-null, non-empty reservation number shows the driver panel at once and searches for
		// that ride. Otherwise the first active ride is looked up.
		if( resNo != null && !resNo.equals( "" ) )
		{
			final LineItem lineItem = new LineItem();

			lineItem.setTitle( API_KEY );
			lineItem.setDescription( sessionToken );
			lineItem.setQuantity( 0 );
			lineItem.setPayment( AppUtils.bookingStep == 1 ? dateRange : new DateRange() );
			requestManager.getRidesList( getActivity(), rideListCallback, lineItem, true );

			noRidesLayout.setVisibility( View.GONE );
			driverInfoLayout.setVisibility( View.VISIBLE );
		}
		else
		{
			final LineItem lineItem = new LineItem();

			lineItem.setTitle( API_KEY );
			lineItem.setDescription( sessionToken );
			lineItem.setQuantity( 0 );
			lineItem.setPayment( AppUtils.bookingStep == 1 ? dateRange : new DateRange() );
			requestManager.getRidesList( getActivity(), activeRideCallback, lineItem, true );
		}
	}
	
	/**
	 * Handles the list request sent for a specific reservation number. It ends either in a second
	 * list request, in the start of status tracking, or in an error dialog.
	 */
	private final ResultCallback rideListCallback = new ResultCallback()
	{
		@Override
		public void onResult( final ApiResponse result )
		{
			if( result.getResultCode() == 999 )
			{
				if( result instanceof EntryList )
				{
					final EntryList rideList = (EntryList)result;
					
					// The loop does not break, so if several entries share the number, the last
					// one wins.
					for( Ride ride : rideList.getEntries() )
					{
						if( ride.getResNo().equals( resNo ) )
							selectedRide = ride;
					}
				}
				
				// Ride not in the first list: ask once more with the other list type
				if( selectedRide == null && !requestedRideList )
				{
					requestedRideList = true;
					final LineItem lineItem = new LineItem();

					lineItem.setTitle( API_KEY );
					lineItem.setDescription( sessionToken );
					lineItem.setQuantity( 1 );
					lineItem.setPayment( AppUtils.bookingStep == 1 ? dateRange : new DateRange() );

					requestManager.getRidesList( getActivity(), rideListCallback, lineItem, true );
				}
				else if( selectedRide != null )
				{
					// Once the ride is known, its status is requested right away and a refresh
					// timer is started for later updates. If the second list also lacks the ride,
					// neither branch runs and nothing more is requested.
					final ActiveRideStatusRequest request = new ActiveRideStatusRequest();
					
					request.setApiKey( API_KEY );
					request.setSessionToken( sessionToken );
					request.setResNo( resNo );

					requestManager.getActiveRideStatus( getActivity(), locationCallback, request, false );

					if( refreshTask != null )
						refreshTask.cancel();

					refreshTask = new RideRefreshTask();

					if( refreshTask != null )
						refreshTask.cancel();

					if( refreshTimer != null )
						refreshTimer.cancel();
					refreshTask = new RideRefreshTask();
					refreshTimer = new Timer();
					refreshTimer.schedule( refreshTask, refreshDelay, refreshPeriod );
				}
			}
			else
			{
				// Shows the server message when it has visible text, otherwise a generic error.
				if( result.getMessage() != null && result.getMessage().trim().length() != 0 )
					AppUtils.showMessageDialog( getActivity(), getString( R.string.on_demand ), result.getMessage(), null );
				else
					AppUtils.showMessageDialog( getActivity(), getString( R.string.on_demand ), "An error occured", null );
			}
		}
	};
	
	/**
	 * Does nothing, so the informational dialogs simply close.
	 */
	private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick( final DialogInterface dialog, final int which )
		{
		}
	};
	
	/**
	 * Handles list requests from onActivityCreated, the refresh button and DriverPollTask. It
	 * chooses the first ride whose isActive() is true and starts status tracking for it, or falls
	 * back to polling.
	 */
	private final ResultCallback activeRideCallback = new ResultCallback()
	{
		@Override
		public void onResult( final ApiResponse result )
		{
			if( result.getResultCode() == 999 )
			{
				// A 999 result that is not an EntryList is ignored, and no timer is changed.
				if( !( result instanceof EntryList ) )
					return;

				final Iterator<Ride> it = ( ( (EntryList)result ).getEntries() ).iterator();
				boolean activeRide = false;

				while( it.hasNext() )
				{
					final Ride ride = it.next();

					if( ride.isActive() )
					{
						activeRide = true;
						selectedRide = ride;

						break;
					}
				}

				// With no active ride, the empty-state panel is shown and pollTimer is rebuilt.
				// Each poll returns here, so polling goes on until a ride becomes active.
				if( !activeRide )
				{
					noRidesLayout.setVisibility( View.VISIBLE );
					driverInfoLayout.setVisibility( View.GONE );
					
					if( alertPending )
					{
						AppUtils.showMessageDialog( getActivity(), getString( R.string.locate_my_driver ), getString( R.string.no_active_rides_found ),  dismissListener );
						alertPending = false;
					}
					
					if( pollTimer != null )
						pollTimer.cancel();
					
					pollTimer = new Timer();
					pollTimer.schedule( new DriverPollTask(), refreshDelay, refreshPeriod );
					return;
				}
				else
				{
					noRidesLayout.setVisibility( View.GONE );
					driverInfoLayout.setVisibility( View.VISIBLE );
				}
				
				// Storing the number here makes every later RideRefreshTask run ask about this
				// same ride.
				selectedResNo = selectedRide.getResNo();

				final ActiveRideStatusRequest request = new ActiveRideStatusRequest();
				
				request.setApiKey( API_KEY );
				request.setSessionToken( sessionToken );
				request.setResNo( selectedResNo );
				requestManager.getActiveRideStatus( getActivity(), locationCallback, request, false );

				if( refreshTask != null )
					refreshTask.cancel();

				if( refreshTimer != null )
					refreshTimer.cancel();
				refreshTask = new RideRefreshTask();
				refreshTimer = new Timer();
				refreshTimer.schedule( refreshTask, refreshDelay, refreshPeriod );
			}
			else
			{
				if( result.getMessage() != null && result.getMessage().trim().length() != 0 )
					AppUtils.showMessageDialog( getActivity(), getString( R.string.on_demand ), result.getMessage(), null );
				else
					AppUtils.showMessageDialog( getActivity(), getString( R.string.on_demand ), "An error occured", null );
			}
		}
	};
	
	/**
	 * Runs on the Timer thread and moves to the UI thread, because the response updates views. It
	 * skips the run when getActivity() yields null.
	 */
	class DriverPollTask extends TimerTask
	{
		public void run()
		{
			if( getActivity() != null )
			{
				getActivity().runOnUiThread( new Runnable()
				{
					public void run()
					{
						final LineItem lineItem = new LineItem();

						lineItem.setTitle( API_KEY );
						lineItem.setDescription( sessionToken );
						lineItem.setQuantity( 0 );
						lineItem.setPayment( AppUtils.bookingStep == 1 ? dateRange : new DateRange() );

						// The answer goes back to activeRideCallback, which either reschedules
						// polling or switches to status tracking.
						requestManager.getRidesList( getActivity(), activeRideCallback, lineItem, false );
					}
				});
			}
		}
	}

	/**
	 * Each run asks for the status of selectedResNo on the UI thread, and the response goes to
	 * locationCallback. That callback reschedules this task with the period from the server.
	 */
	class RideRefreshTask extends TimerTask
	{
		public void run()
		{
			if( getActivity() != null )
			{
				getActivity().runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						final ActiveRideStatusRequest request = new ActiveRideStatusRequest();
						
						request.setApiKey( API_KEY );
						request.setSessionToken( sessionToken );
						request.setResNo( selectedResNo );

						requestManager.getActiveRideStatus( getActivity(), locationCallback, request, false );
					}
				});
			}
			else
			{
				if( getActivity() == null )
					return;
					
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final ActiveRideStatusRequest request = new ActiveRideStatusRequest();
						
						request.setApiKey( API_KEY );
						request.setSessionToken( sessionToken );
						request.setResNo( selectedResNo );

						requestManager.getActiveRideStatus( getActivity(), locationCallback, request, false );
					}
				});
			}
		}
	}

	@Override
	public String toString()
	{
		// Returns the same tag recorded as the current fragment in Crashlytics.
		return fragmentTag;
	}

	@Override
	public void onStop()
	{
		// The timer fields stay non-null after cancel, which is how onResume knows which timers to
		// rebuild.
		activityManager.dispatchStop();
		
		if( refreshTask != null )
			refreshTask.cancel();
		
		if( refreshTimer != null )
			refreshTimer.cancel();
		
		if( pollTimer != null )
			pollTimer.cancel();

		super.onStop();
	}

	/**
	 * Each timer that existed is rebuilt with a fresh task, because onPause() cancelled it and a
	 * cancelled java.util.Timer or TimerTask cannot be scheduled again. A timer that never existed
	 * stays null, so polling restarts only in the mode it was in.
	 */
	@Override
	public void onResume()
	{
		if( refreshTimer != null )
		{
			if( refreshTask != null )
				refreshTask.cancel();
			
			refreshTask = new RideRefreshTask();
			refreshTimer = new Timer();
			refreshTimer.schedule( refreshTask, refreshDelay, refreshPeriod );
		}
		
		if( pollTimer != null )
			pollTimer.cancel();
		
		if( pollTimer != null )
		{
			pollTimer = new Timer();
			pollTimer.schedule( new DriverPollTask(), refreshDelay, refreshPeriod );
		}
		
		activityManager.dispatchResume();
		super.onResume();
	}

	/**
	 * Cancelling the timers also drops their scheduled tasks. onResume() rebuilds them.
	 */
	@Override
	public void onPause()
	{
		if( refreshTimer != null )
			refreshTimer.cancel();
		
		if( pollTimer != null )
			pollTimer.cancel();
		
		activityManager.dispatchPause( getActivity().isFinishing() );
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Unlike onStop and onPause, nothing rebuilds the timers after this, so the final cancel
		// ends all polling.
		activityManager.dispatchDestroy( getActivity().isFinishing() );
		
		if( refreshTask != null )
			refreshTask.cancel();
		
		if( refreshTimer != null )
			refreshTimer.cancel();
		
		if( pollTimer != null )
			pollTimer.cancel();
		super.onDestroy();
	}
}
