/*
 * Shows the user's saved locations and opens the editor from a row tap or the add menu item.
 * onActivityCreated wires things in order: it registers resultListener with the host activity,
 * reads the session token, attaches the adapter over the shared locations list, then starts the
 * first load. loadLocations empties the rows and asks ApiManager for the user's locations.
 * loadListener refills the adapter from the reply and shows or hides the empty text.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.EditLocationActivity;
import com.tornelix.gw.activity.MyFavoriteLocationsActivity;
import com.tornelix.gw.adapter.LocationAdapter;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ItemList;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.utils.ApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's favourite locations. A row opens EditLocationActivity on that location, the
 * add item opens it on a new one; when the editor saves or deletes (update_data), the list is
 * loaded again.
 */
public class MyFavoriteLocationsFragment extends Fragment {
	/**
	 * Kept so that onActivityCreated can find the list view inflated in onCreateView.
	 */
	private View rootView = null;
	private TextView emptyView = null;
	private LocationAdapter locationAdapter = null;
	/**
	 * Shared with the adapter and read by openEditor for the labels in use; it is never
	 * reassigned, only filled and cleared through the adapter.
	 */
	private List<Location2> locations = new ArrayList<>();
	private ApiManager apiClient = null;
	/**
	 * Empty until onActivityCreated reads it from the preferences, and sent as an empty string if
	 * no token was saved.
	 */
	private String sessionToken = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_view, null);
		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		((ListView) rootView.findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match the adapter's, so a tap edits the location drawn at that
				// row; locationAdapter is set in onActivityCreated, before any row exists to tap.
				openEditor(locationAdapter.getLocationAt(position));
			}
		});
		return rootView;
	}

	private void loadLocations() {
		// Clearing first keeps a reload from appending a second copy of every row; the list stays
		// empty until the reply comes.
		locationAdapter.clear();
		apiClient.getUserLocationsAll(getActivity(), loadListener, "YOUR_API_KEY", sessionToken);
	}

	private ApiManager.ResultCallback loadListener = new ApiManager.ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// A reply may arrive after the fragment has left its activity; it is then dropped
			// without touching the adapter or views.
			if (getActivity() == null) {
				return;
			}
			// Only result code 999 with an ItemList whose items are not null adds rows; any other
			// reply leaves the list empty, as loadLocations left it.
			if (response.getResultCode() == 999 && response instanceof ItemList && ((ItemList) response).getItems() != null) {
				for (Location2 location : ((ItemList) response).getItems()) {
					locationAdapter.add(location);
				}
			}
			// A reply with two locations gives a count of 2 and hides the empty text; a failed
			// reply gives 0 and shows it.
			emptyView.setVisibility(locationAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	};

	private MyFavoriteLocationsActivity.ResultListener resultListener = new MyFavoriteLocationsActivity.ResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			// The request code is not checked, so any OK result carrying update_data true reloads
			// the list.
			if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("update_data", false)) {
				loadLocations();
			}
		}
	};

	/**
	 * Opens the editor on the location, or on a new one when it is null. The labels in use go
	 * along so that the editor can refuse a label twice.
	 */
	private void openEditor(Location2 location) {
		Intent intent = new Intent(getActivity(), EditLocationActivity.class);
		// With rows labelled Home and Work, locationNames is {Home, Work}; a new location still
		// receives every label.
		String[] locationNames = new String[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			locationNames[i] = locations.get(i).getLabel();
		}
		intent.putExtra("locationNames", locationNames);
		intent.putExtra("is_new_location", location == null);
		if (location != null) {
			intent.putExtra("LABEL_LOCATION_ON_MAP", location.getLabel());
			intent.putExtra("TYPE_ADDRESS_ON_MAP", location.getAddressType());
			intent.putExtra("LANDMARK_NAME_ON_MAP", location.getLandmarkName());
			// The editor compares street and city of Home and Work with "", so they go as text.
			intent.putExtra("STREET_ON_MAP", location.getStreet() == null ? "" : location.getStreet());
			intent.putExtra("BUILDING_NUMBER_ON_MAP", location.getBuildingNumber());
			intent.putExtra("CITY_ON_MAP", location.getCity() == null ? "" : location.getCity());
			intent.putExtra("STATE_ON_MAP", location.getState());
			intent.putExtra("POSTAL_CODE_ON_MAP", location.getPostalCode());
			intent.putExtra("NOTES", location.getNotes());
			intent.putExtra("COUNTRY_CODE", location.getCountryCode());
			intent.putExtra("COORDINATE", location.getCoordinate());
			intent.putExtra("AIRPORT_NAME_ON_MAP", location.getAirportName());
			intent.putExtra("AIRPORT_CODE_ON_MAP", location.getAirportCode());
		}
		// Started on the activity, so the result reaches the activity's onActivityResult, not this
		// fragment; resultListener is how it comes back here.
		getActivity().startActivityForResult(intent, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorite_locations_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add_location) {
			openEditor(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, the fragment's menu callbacks are not called and the add item does not
		// appear.
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.favorite_locations);
		((MyFavoriteLocationsActivity) getActivity()).setResultListener(resultListener);
		apiClient = ApiManager.getInstance();
		// Same preferences file and key that SplashFragment reads; mode 0 is Context.MODE_PRIVATE.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
				.getString("SESSION_TOKEN", "");
		// The adapter keeps this list by reference, so locations always holds the rows shown.
		locationAdapter = new LocationAdapter(getActivity(), locations, false);
		((ListView) rootView.findViewById(android.R.id.list)).setAdapter(locationAdapter);
		// Runs last because it needs apiClient, sessionToken and the attached adapter.
		loadLocations();
	}
}
