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
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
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

/**
 * Lists the user's active rides (list type 0) as PastRidesFragment lists the past ones. The
 * search window starts today and ends 90 days later, as on the locate-my-driver screen.
 */
@SuppressLint("SimpleDateFormat")
public class ActiveRidesFragment extends Fragment {
	private final String fragmentName = "ActiveRidesFragment";
	private View rootView = null;
	private ListView ridesList = null;
	private RidesAdapter ridesAdapter = null;
	private String userEmail = "";
	private ApiManager apiClient = null;
	private String sessionToken = null;
	private TextView emptyView = null;
	private DateRange searchParams = null;
	private DrawerLayout drawerLayout;

	private void loadRides() {
		ridesAdapter.clear();
		ridesAdapter.notifyDataSetChanged();
		emptyView.setVisibility(View.GONE);

		LineItem lineItem = new LineItem();
		// The API key and session token travel in the LineItem's title and description fields.
		lineItem.setTitle("YOUR_API_KEY");
		lineItem.setDescription(sessionToken);
		lineItem.setQuantity(0);
		lineItem.setPayment((AppUtils.bookingStep == 1) ? searchParams : new DateRange());
		apiClient.getRidesList(getActivity(), ridesCallback, lineItem, true);

		NameValue actualRequest = new NameValue();
		actualRequest.setKey("YOUR_API_KEY");
		actualRequest.setValue(sessionToken);
		// Fetches the profile so ride details can be opened with the user's email.
		apiClient.getUserInfo(getActivity(), userProfileCallback, actualRequest, false);
	}

	private ApiManager.ResultCallback ridesCallback = new ApiManager.ResultCallback() {

		@Override
		public void onResult(ApiResponse response) {
			if (getActivity() == null) {
				return;
			}
			if (response.getResultCode() == 999 && response instanceof EntryList
					&& ((EntryList) response).getEntries().size() != 0) {
				for (Ride item : ((EntryList) response).getEntries()) {
					ridesAdapter.add(item);
				}
				ridesAdapter.notifyDataSetChanged();
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};

	private AdapterView.OnItemClickListener rideClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
			intent.putExtra("RES_NO", ridesAdapter.getRideAt(position).getResNo());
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
			if (response.getResultCode() == 999) {
				if (response instanceof Result) {
					userEmail = ((Result) response).getContent().getEmailAddress();
				}
			} else if (response.getMessage() == null || response.getMessage().trim().length() == 0) {
				AppUtils.showMessageDialog(getActivity(), "Active Rides", "An error occured", null);
			} else {
				AppUtils.showMessageDialog(getActivity(), "Active Rides", response.getMessage(), null);
			}
		}
	};

	private MyActiveRidesActivity.RefreshListener refreshListener = new MyActiveRidesActivity.RefreshListener() {

		@Override
		public void onRefresh() {
			loadRides();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Crashlytics.setString("Current Fragment", fragmentName);
		((MyActiveRidesActivity) getActivity()).setRefreshListener(refreshListener);

		rootView = inflater.inflate(R.layout.active_past_rides, null);
		AppUtils.setupNavMenuVisibility(rootView, getActivity());

		ridesList = (ListView) rootView.findViewById(R.id.lvRides);
		ridesList.setOnItemClickListener(rideClickListener);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		rootView.findViewById(R.id.llMenuLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CompanyInfoActivity.class));
				drawerLayout.closeDrawers();
			}
		});

		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		ListView menuList = (ListView) rootView.findViewById(R.id.lst_menu_items);
		menuList.setAdapter(new AppUtils.NavMenuAdapter(getActivity(), AppUtils.navMenuItems));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppUtils.navigateToMenuItem(getActivity(), position, drawerLayout);
			}
		});
		return rootView;
	}

	/**
	 * Home toggles the drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.active_rides);

		ridesAdapter = new RidesAdapter(getActivity());
		ridesList.setAdapter(ridesAdapter);
		apiClient = ApiManager.getInstance();
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
				.getString("SESSION_TOKEN", "");

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		searchParams = new DateRange();
		searchParams.setStartDate(dateFormat.format(calendar.getTime()));
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		searchParams.setEndDate(dateFormat.format(calendar.getTime()));
		searchParams.setDateType(1);

		ridesList.setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.transparent)));
		ridesList.setDividerHeight(25);

		loadRides();
	}

	@Override
	public String toString() {
		return fragmentName;
	}
}
