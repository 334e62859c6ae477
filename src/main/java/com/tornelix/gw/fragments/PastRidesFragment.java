/*
 * Shows the user's rides in a screen with a navigation drawer, loading them through ApiManager
 * when the activity is created and again whenever MyPastRidesActivity calls the registered refresh
 * listener. onCreateView wires the views and registers that listener. onActivityCreated then
 * builds the adapter, reads the session token and a 90-day date window, and calls loadRides.
 * loadRides sends two requests: the ride list, whose callback fills the adapter or shows the empty
 * text, and the user profile, whose callback stores the email that a ride click later passes to
 * RideDetailsActivity.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.adapter.RidesAdapter;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.DateRange;
import com.tornelix.gw.model.EntryList;
import com.tornelix.gw.model.LineItem;
import com.tornelix.gw.model.NameValue;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class PastRidesFragment extends Fragment {
	/**
	 * Returned by toString and written to Crashlytics as the current fragment.
	 */
	private final String fragmentName = "PastRidesFragment";
	private View rootView = null;
	private ListView ridesList = null;
	private RidesAdapter ridesAdapter = null;
	/**
	 * Stays empty until userProfileCallback succeeds, so a ride tapped before then passes an empty
	 * email.
	 */
	private String userEmail = "";
	private ApiManager apiClient = null;
	private String sessionToken = null;
	public boolean loaded = false;
	public TextView emptyView = null;
	public DateRange searchParams = null;
	public String startDate = "";
	public String endDate = "";
	SimpleDateFormat dateFormat = null;
	public Calendar calendar = null;
	ListView menuList;
	LinearLayout logoLayout;
	private DrawerLayout drawerLayout;
	// ActiveRidesFragment sets these for the active rides: the list type sent as the LineItem
	// quantity, the screen title and the name on error dialogs.
	int listType = 1;
	int titleId = R.string.past_rides;
	String screenName = "Past Rides";

	/**
	 * Clears the old rows and hides the empty text before the requests go out, so stale results do
	 * not show while waiting. The ride request carries the token as its description and listType
	 * as its quantity.
	 */
	private void loadRides() {
		ridesAdapter.clear();
		ridesAdapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);

		LineItem lineItem = new LineItem();
		lineItem.setTitle("YOUR_API_KEY");
		lineItem.setDescription(sessionToken);
		lineItem.setQuantity(listType);

		// The date window is sent only when AppUtils.bookingStep is 1; otherwise a fresh, unset
		// DateRange goes instead.
		lineItem.setPayment((AppUtils.bookingStep == 1) ? searchParams : new DateRange());
		apiClient.getRidesList(getActivity(), ridesCallback, lineItem, true);

		// A second, independent request for the profile, keyed by the same session token.
		NameValue actualRequest = new NameValue();
		actualRequest.setKey("YOUR_API_KEY");
		actualRequest.setValue(sessionToken);

		apiClient.getUserInfo(getActivity(), userProfileCallback, actualRequest, false);
	}

	private ApiManager.ResultCallback ridesCallback = new ApiManager.ResultCallback() {

		@Override
		public void onResult(ApiResponse response) {
			// The reply can arrive after getActivity() has gone null, so it returns before touching any
			// views.
			if (getActivity() == null) {
				return;
			}
			// Only code 999 with an EntryList adds rows. An EntryList with no entries, or any
			// other code, shows the empty text, and 999 with some other type changes nothing.
			if (response.getResultCode() == 999) {
				if (!(response instanceof EntryList)) {
					return;
				}
				EntryList change = (EntryList) response;

				if (change.getEntries().size() != 0) {
					for (Ride item : change.getEntries()) {
						ridesAdapter.add(item);
					}
					ridesAdapter.notifyDataSetChanged();
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				

			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Opens the tapped ride's details, passing its reservation number and the email cached by
	 * userProfileCallback.
	 */
	private AdapterView.OnItemClickListener rideClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Ride selectedRide = ridesAdapter.getRideAt(position);
			Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
			intent.putExtra("RES_NO", selectedRide.getResNo());
			intent.putExtra("USER_EMAIL", userEmail);
			getActivity().startActivityForResult(intent, 0);
		}
	};

	private ApiManager.ResultCallback userProfileCallback = new ApiManager.ResultCallback() {

		@Override
		public void onResult(ApiResponse response) {
			if (getActivity() == null) {
				return;
			}
			// On success only a Result updates userEmail. Any other code shows a dialog titled
			// screenName, with generic text when the message is null or blank.
			if (response.getResultCode() == 999) {
				if (response instanceof Result) {
					Result change = (Result) response;
					userEmail = change.getContent().getEmailAddress();
				}
			} else {
				if(response.getMessage() == null || response.getMessage().trim().length() == 0) {
					AppUtils.showMessageDialog(getActivity(), screenName, "An error occured", null);
				} else {
					AppUtils.showMessageDialog(getActivity(), screenName, response.getMessage(), null);
				}
			}
		}
	};

	private MyPastRidesActivity.RefreshListener refreshListener = new MyPastRidesActivity.RefreshListener() {

		@Override
		public void onRefresh() {
			loadRides();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.setString("Current Fragment", fragmentName);
		Crashlytics.setString("Current Fragment", "PastRidesFragment");
		// The cast requires the host activity to be MyPastRidesActivity.
		registerRefreshListener(refreshListener);

		rootView = inflater.inflate(R.layout.active_past_rides, null);

		AppUtils.setupNavMenuVisibility(rootView, getActivity());
		
		ridesList = (ListView) rootView.findViewById(R.id.lvRides);
		ridesList.setOnItemClickListener(rideClickListener);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		logoLayout = (LinearLayout) rootView.findViewById(R.id.llMenuLogo);
		// drawerLayout is assigned a few lines below, but this click can only run after
		// onCreateView returns, by which time the field is set.
		logoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
				drawerLayout.closeDrawers();
				
			}
		});
		
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
		
		AppUtils.NavMenuAdapter navMenuAdapter = new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems);
		menuList.setAdapter(navMenuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

					AppUtils.navigateToMenuItem(getActivity(), position, drawerLayout);
			}
		});
		
		return rootView;
	}

	void registerRefreshListener(MyPastRidesActivity.RefreshListener listener) {
		((MyPastRidesActivity) getActivity()).setRefreshListener(listener);
	}

	/**
	 * The past rides keep the window set in onActivityCreated; ActiveRidesFragment replaces it.
	 */
	void adjustSearchWindow() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button toggles the drawer, opening it when closed and closing it when open.
			if (!drawerLayout.isDrawerOpen(Gravity.START))
				drawerLayout.openDrawer(Gravity.START);
			else
				drawerLayout.closeDrawers();
			return true;
		default:
			break;
		}
		// Every item is reported as handled, so items other than home are consumed without any
		// action.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		getActivity().setTitle(titleId);

		ridesAdapter = new RidesAdapter(getActivity());
		ridesList.setAdapter(ridesAdapter);

		apiClient = ApiManager.getInstance();

		// The preferences file name is "PREFS_FILE" plus the app name, opened in mode 0; the token
		// is empty when none is stored.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
				.getString("SESSION_TOKEN", "");

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		searchParams = new DateRange();
		calendar = Calendar.getInstance();
		endDate = dateFormat.format(calendar.getTime());
		// Moving the calendar back 90 days makes endDate today and startDate 90 days earlier, both
		// formatted as yyyy-MM-dd; the calendar is left at the start date.
		calendar.add(Calendar.DAY_OF_YEAR, -90);
		startDate = dateFormat.format(calendar.getTime());
		searchParams.setStartDate(startDate);
		searchParams.setEndDate(endDate);
		searchParams.setPage(1);
		// Runs after the defaults are stored, so an override can replace the start date, end date
		// or page.
		adjustSearchWindow();
		
		ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
		// A transparent divider 25 pixels high works as spacing between rides.
		ridesList.setDividerHeight(25);

		// Must come last, because loadRides uses the adapter, client, token and searchParams set
		// above.
		loadRides();
	}

	@Override
	public String toString() {
		return fragmentName;
	}
}
