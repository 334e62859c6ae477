/*
 * A picker screen that lets the user choose either an airport or an airline, then returns that
 * choice to the calling activity as a result intent. onActivityCreated reads the intent extras
 * (search type, shuttle flag, map type and current code), builds the matching adapter and fills
 * it. Airports are filled through two tab buttons that reload from cached AppUtils lists or from
 * the shuttle-share settings; airlines are loaded once and sorted by name. A tap on a row, or the
 * done button with a typed code, passes the item to selectAirport or selectAirline, which set
 * RESULT_OK and finish the activity. onActivityCreated depends on the views that onCreateView
 * looks up, so onCreateView must run first.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.adapter.AirlineAdapter;
import com.tornelix.gw.adapter.AirportAdapter;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class AirportsAirlinesFragment extends Fragment {
	private final String fragmentTag = "AirportsAirlinesFragment";
	public AirportsAirlinesFragment() {}
	
	private View rootView = null;
	private ListView resultsList = null;
	private EditText searchInput = null;
	private ArrayList<Airline> airlines = null;
	private ArrayList<AddressFormatter> airports = null;
	private AirportAdapter airportAdapter = null;
	private AirlineAdapter airlineAdapter = null;
	// 2100 = airports, anything else = airlines
	private int searchType = 2100;
	private String airportCode = null;
	private String airlineCode = null;
	/**
	 * Only 1100, 1101 and 1102 choose a title in onActivityCreated; any other value leaves the
	 * activity title empty.
	 */
	private int mapType = 1100;

	private Button doneButton = null;
	private Button byCityButton = null;
	private Button byDistanceButton = null;
	
	public static ProgressDialog progressDialog = null;
	AppState dataManager = null;
	private LinearLayout locationControls = null;
	private TextView captionView = null;
	
	/**
	 * When true, airports come from the shuttle-share settings instead of the cached lists, and no
	 * background load or retry is started.
	 */
	private boolean shuttleShare = false;
	
	@Override
	public String toString() {
		return fragmentTag;
	}
	
	private void populateAirlines(AirlineAdapter airlineAdapter) {
		// Uses dataManager's airlines when getAirlinesMode() is 1. Otherwise it loads them with
		// AppUtils.loadAirlines.
		if (dataManager.getAirlinesMode() == 1)
			airlines = dataManager.getAirlines();
		else
			airlines = AppUtils.loadAirlines(getActivity());

		// Sorting before the rows are added puts them in A to Z order regardless of case, so
		// "aegean" comes before "Delta".
		Collections.sort(airlines, new AirlineNameComparator());

		for (Airline airline : airlines)
			airlineAdapter.add(airline);
	}
	
	/**
	 * Rows always go into the airportAdapter field; both callers pass that same object. A true
	 * flag means the by-distance tab and reads AppUtils.airportList, while false means the by-city
	 * tab and reads AppUtils.nearbyAirportList.
	 */
	public void loadAirports(AirportAdapter airportAdapter, boolean fromAirportList) {
		
		if (shuttleShare == false) {
			if (fromAirportList == true) {
				if (AppUtils.airportList != null && AppUtils.airportList.isEmpty() == false) {
					for (AddressFormatter airport : AppUtils.airportList)
						this.airportAdapter.add(airport);
				} else {
					// With no cached list, this starts a load on the serial executor. After 500 ms
					// it clicks the tab again, which clears the adapter and rereads the list. This
					// repeats for as long as the list stays empty and the screen is still shown.
					ApiManager.getInstance().new LoadAirportsByDistanceTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()));
		        	Handler handler = new Handler();
		        	Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The isAdded check stops the retry once the fragment has left its
							// activity, because the click handler calls getResources(), which
							// needs an attached fragment.
							if (isAdded()) byDistanceButton.performClick();
						}
		        	};
		        	handler.postDelayed(runnable, 500);
				}
			} else {
				if (AppUtils.nearbyAirportList != null && AppUtils.nearbyAirportList.isEmpty() == false) {
					for (AddressFormatter airport : AppUtils.nearbyAirportList)
						this.airportAdapter.add(airport);
				} else {
					// This is the same start-and-retry loop as the by-distance branch, except that
					// it uses the city load task and clicks the by-city tab.
					ApiManager.getInstance().new LoadAirportsByCityTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()));
		        	Handler handler = new Handler();
		        	Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (isAdded()) byCityButton.performClick();								
						}
		        	};
		        	handler.postDelayed(runnable, 500);
				}
			}
		}
		else {
			// In shuttle-share mode the airport list is fixed by the settings, so neither tab
			// starts a load.
			for (AddressFormatter airport : dataManager.getShuttleShareInfo().getAirports())
				this.airportAdapter.add(airport);
		}
		
		// This also runs when only a load was started, so the list shows empty until the delayed
		// click refills it.
		this.airportAdapter.notifyDataSetChanged();
	}
	
	private void selectAirport(AddressFormatter airport)	{
		Intent intent = new Intent();
		intent.putExtra("AIRPORT_NAME_ON_MAP", airport.getName());
		intent.putExtra("AIRPORT_CODE_ON_MAP", airport.getCode());

		// When the airport has no coordinate, the result carries no "COORDINATE" extra at all, so
		// the caller must handle its absence.
		if (airport.getCoordinate() != null)
			intent.putExtra("COORDINATE", airport.getCoordinate());

		// finish() hands this intent back to the activity that started the picker.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	private void selectAirline(Airline airline) {
		Intent intent = new Intent();
		intent.putExtra("AIRLINE_CODE_ON_MAP", airline.getCode());
		intent.putExtra("AIRLINE_NAME_ON_MAP", airline.getName());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	/**
	 * Validates the user's search input before searching airports or airlines
	 * Input should not be empty
	 */
	public boolean validateSearch() {
		String searchString = searchInput.getText().toString();
		
		// Only the empty string fails. The message dialog follows searchType, so the airline
		// screen asks for an airline code.
		if (searchString.equals("")) {
	    	if (searchType == 2100)
	    		AppUtils.showMessageDialog(getActivity(), "Choose Airport", getString(R.string.enter_airport_code), null);
	    	else
	    		AppUtils.showMessageDialog(getActivity(), "Choose Airline", getString(R.string.enter_airline_code), null);  		

			return false;
		}
		
		return true;
	}
	
	private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener()	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)	{
	    	// The position indexes whichever adapter onActivityCreated attached for this
	    	// searchType, so the airport and airline lookups never mix.
	    	if (searchType == 2100) {
	    		selectAirport(airportAdapter.getAirportAt(position));
	    	}
	    	else
	    		selectAirline(airlineAdapter.getAirlineAt(position));
		}
	};
	
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (validateSearch() == false)
				return;

			// The lookup uses the typed text as is; because of the input filters it holds at most
			// three upper-case characters.
			final String query = searchInput.getText().toString();

	    	if (searchType == 2100) {
	    		AddressFormatter airport = airportAdapter.findByCode(query);
	    		selectAirport(airport);
	    	}
	    	else
	    		selectAirline(airlineAdapter.findByCode(query));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "AirportsAirlinesFragment");
		
		rootView = inflater.inflate(R.layout.airports_airlines_list, null);
		resultsList = (ListView) rootView.findViewById(R.id.lvAirportAirlines);
		resultsList.setOnItemClickListener(resultClickListener);

		searchInput = (EditText) rootView.findViewById(R.id.etSearch);
		// AllCaps runs before the three-character limit, so typing "lax1" leaves "LAX" in the
		// field.
		searchInput.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(3) });
		doneButton = (Button) rootView.findViewById(R.id.btnDone);
		doneButton.setOnClickListener(doneClickListener);
		
		byCityButton = (Button) rootView.findViewById(R.id.btnByCity);
		byDistanceButton = (Button) rootView.findViewById(R.id.btnByDistance);
		
		locationControls = (LinearLayout) rootView.findViewById(R.id.llControlChooseLocation);
		captionView = (TextView) rootView.findViewById(R.id.tvCaption);

        return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// dataManager must be set before the tab click and populateAirlines below, since both read
		// from it.
		dataManager = AppState.getInstance(getActivity());		

		Bundle b = getActivity().getIntent().getExtras();
		// When the extra is missing, the value defaults to 2100, so the screen opens in airport
		// mode.
		searchType = b.getInt("TYPE_AIRPORTS_OR_AIRLINES", 2100);
		
		shuttleShare = b.getBoolean("Shuttle/Share", false);

		mapType = b.getInt("TYPE_MAP", 1100);

		String title = "";
		int labelId;
		
		if (searchType == 2100) {
			airportCode = b.getString("AIRPORT_CODE_ON_MAP");
			airportAdapter = new AirportAdapter(getActivity(), airportCode);

			byDistanceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					byDistanceButton.setBackgroundColor(getResources().getColor(R.color.white));
					byDistanceButton.setTextColor(Color.parseColor("#787878"));
					byCityButton.setBackgroundResource(R.drawable.tabs_location_type_background);
					byCityButton.setTextColor(Color.parseColor("#ffffff"));
					
					airportAdapter.clear();
					loadAirports(airportAdapter, true);
				}
			});

			byCityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					byCityButton.setBackgroundColor(getResources().getColor(R.color.white));
					byCityButton.setTextColor(Color.parseColor("#787878"));
					byDistanceButton.setBackgroundResource(R.drawable.tabs_location_type_background);
					byDistanceButton.setTextColor(Color.parseColor("#ffffff"));

					airportAdapter.clear();
					loadAirports(airportAdapter, false);
				}
			});
			
			// performClick runs the by-distance handler at once. This highlights that tab and
			// fills the adapter before it is attached to the list.
			byDistanceButton.performClick();
			resultsList.setAdapter(airportAdapter);
			
			switch (mapType) {
			case 1100:
				labelId = R.string.pickup_airport;
				title = getString(labelId);
				break;

			case 1101:
				labelId = R.string.dropoff_airport;
				title = getString(labelId);
				break;
				
			case 1102:
				labelId = R.string.favorite_location_pickup;
				title = getString(labelId);
				break;
			}
			
			// Prefills the field with the caller's current airport code; the input filters also
			// apply to text set here.
			searchInput.setText(airportCode);
		} else {
    		airlineCode = b.getString("AIRLINE_CODE_ON_MAP");
    		
			// Airline mode hides the distance and city tabs, because airlines are shown as a
			// single sorted list.
			locationControls.setVisibility(View.GONE);			
			captionView.setText(getResources().getString(R.string.select_from_airline_list));
    		
    		airlineAdapter = new AirlineAdapter(getActivity(), airlineCode);
    		// The adapter is filled before it is attached on the next line.
    		populateAirlines(airlineAdapter);
    		
    		resultsList.setAdapter(airlineAdapter);
    		
    		switch (mapType) {
			case 1100:
				labelId = R.string.pickup_airline;
				title = getString(labelId);
				break;

			case 1101:
				labelId = R.string.dropoff_airline;
				title = getString(labelId);
				break;
				
			case 1102:
				labelId = R.string.favorite_location_dropoff;
				title = getString(labelId);
				break;
			}
    		searchInput.setText(airlineCode);
		}

		// The title stays "" when mapType matched no case in the switch.
		getActivity().setTitle(title);
	}
}
