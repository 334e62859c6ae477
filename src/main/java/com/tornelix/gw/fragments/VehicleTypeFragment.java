/*
 * Shows the available vehicle types for a ride and returns the chosen vehicle id to the calling
 * activity, plus passenger counts when the shuttle/share row is chosen. onActivityCreated copies
 * the types from AppState, creates a new VehicleTypeAdapter in the shared AppUtils.session field,
 * fills it and attaches it to the main list. When the shuttle-share status is nonzero, a second
 * list gets one built option. Tapping a main row finishes with VEHICLE_ID. Tapping the shuttle row
 * opens a dialog with spinners for adults, children and bags, and its Save button finishes with
 * all four extras. onCreateView must run before onActivityCreated, which uses the lists it finds.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.adapter.ShuttleOptionAdapter;
import com.tornelix.gw.adapter.VehicleTypeAdapter;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.ShuttleShareSettings;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class VehicleTypeFragment extends Fragment {
	private final String tag = "VehicleTypeFragment";
	public VehicleTypeFragment() {}
	
	private ArrayList<VehicleType> vehicleTypes = null;
	ListView mainList = null;
	ListView shareOptionsList = null;
	private View rootView = null;
	private TextView emptyView = null;
	IntentFilter intentFilter = null;

	private String vehicleId = null;
	private RateRequest rateInput = null;
	
	private AppState dataManager = null;
	private ApiManager appHelper = null;
	
	@Override
	public String toString() {
		return tag;
	}
	
	public interface VehicleSelectedListener {
		public void onVehicleSelected(String vehicleId, int adults, int children, int bags);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "VehicleTypeFragment");
		
		rootView = inflater.inflate(R.layout.list_view_2_sections, null);

		mainList = (ListView) rootView.findViewById(android.R.id.list);
		shareOptionsList = (ListView) rootView.findViewById(R.id.lvShuttleShareOptions);

		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		// emptyView is shown in place of the main list whenever its adapter has no rows.
		mainList.setEmptyView(emptyView);
		
        AppUtils.attachHideKeyboardListener(rootView, getActivity());
        AppUtils.setupNavMenuVisibility(rootView, getActivity());
				
		return rootView;
	}
	
	private AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads from AppUtils.session, the adapter that onActivityCreated() attaches to mainList, so click
            // positions match the rows shown.
            VehicleType vehicleType = AppUtils.session.getOption(position);

        	// A main-list choice returns only the vehicle id, without passenger counts.
        	Intent intent = new Intent();
        	intent.putExtra("VEHICLE_ID", vehicleType.getId());
        	getActivity().setResult(Activity.RESULT_OK, intent);

    		getActivity().finish();	
		}
	};
	
	private AdapterView.OnItemClickListener shareOptionsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // vehicleAdapter holds the single shuttle/share option, so the only row tapped here is
            // position 0.
            VehicleType vehicleType = vehicleAdapter.getOption(position);
            
            showOptionsDialog(vehicleType);
		}
	};

	/**
	 * This stays null unless showShuttleShareOptions finds a nonzero status, which is also the
	 * only case where the click listener that reads it is attached.
	 */
	ShuttleOptionAdapter vehicleAdapter = null;

	private void showOptionsDialog(final VehicleType vehicleType) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_shuttleshare_options);
		dialog.setCanceledOnTouchOutside(false);
		
		// Adult choices start at 1, while bag and child choices start at 0. That is why the adults
		// selection below is count minus one and the others use the count itself.
		final Integer[] adultsList = {1,2,3,4,5,6,7,8,9,10};
		final Integer[] bagsList = {0,1,2,3,4,5,6,7,8,9,10};
		final Integer[] childrenList = {0,1,2,3,4,5,6,7,8,9};

		ArrayAdapter<Integer> adultAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, adultsList);
		ArrayAdapter<Integer> bagAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, bagsList);
		ArrayAdapter<Integer> childAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_white_item, childrenList);

		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;

		int adults = rateInput.getRideDetails().getNumberOfAdults();
		int children = rateInput.getRideDetails().getNumberOfChildren();
		int bags = rateInput.getRideDetails().getNumberOfBags();
		
		final Spinner adultsSpinner = (Spinner) dialog.findViewById(R.id.spinnerAdults);
		adultsSpinner.setAdapter(adultAdapter);
		// For example, 3 adults selects index 2, which shows 3.
		adultsSpinner.setSelection(adults - 1);
		
		final Spinner bagsSpinner = (Spinner) dialog.findViewById(R.id.spinnerBags);
		bagsSpinner.setAdapter(bagAdapter);
		// With 2 bags, index 2 is selected and shows 2, because the bag list starts at 0.
		bagsSpinner.setSelection(bags);

		final Spinner childrenSpinner = (Spinner) dialog.findViewById(R.id.spinnerChildren);
		childrenSpinner.setAdapter(childAdapter);
		childrenSpinner.setSelection(children);

		Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button save = (Button) dialog.findViewById(R.id.btnSave);
		save.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
	        	Intent intent = new Intent();
	        	// Save returns the shuttle option's id together with the counts picked in the
	        	// spinners, which may differ from the ride details used to preset them.
	        	intent.putExtra("VEHICLE_ID", vehicleType.getId());
	        	intent.putExtra("ADULTS", (Integer) adultsSpinner.getSelectedItem());
	        	intent.putExtra("CHILDREN", (Integer) childrenSpinner.getSelectedItem());
	        	intent.putExtra("BAGS", (Integer) bagsSpinner.getSelectedItem());

	        	getActivity().setResult(Activity.RESULT_OK, intent);

	    		getActivity().finish();	
			}
		});
		
		dialog.show();
	}

	/**
	 * Copies vehicleTypes into AppUtils.session. It must run after onActivityCreated() replaces that adapter, or
	 * the options land in the previous one.
	 */
	private void addVehicles() {
		for (VehicleType vehicleType : vehicleTypes)
			AppUtils.session.addOption(vehicleType);
	}
	
	public void showShuttleShareOptions() {
        try {
			ShuttleShareSettings shuttleShareInfo = dataManager.getShuttleShareInfo();

			// When the status is 0, nothing in the share list is set up here.
			if (shuttleShareInfo.getStatus() != 0) {
				shareOptionsList.setVisibility(View.VISIBLE);
				
				vehicleAdapter = new ShuttleOptionAdapter(getActivity(), vehicleId);
				VehicleType type = new VehicleType();
				type.typeCode = 0;
				type.setName("Shuttle/Share");
				type.setVehicleTypeId("Shuttle/Share");
				type.setDescription(shuttleShareInfo.getDescription());
				
				int adults = rateInput.getRideDetails().getNumberOfAdults();
				int children = rateInput.getRideDetails().getNumberOfChildren();
				int bags = rateInput.getRideDetails().getNumberOfBags();

				// For example, 2 adults, 1 child and 0 bags builds "2 Adults , 1 Child ". A zero
				// count of children or bags is left out entirely.
				String text = adults + (adults > 1? " Adults " : " Adult ");
				if (children > 0) 
					text += ", " + children + (children > 1? " Children " : " Child ");
				
				if (bags > 0)
					text += ", " + bags + (bags > 1? " Bags " : " Bag ");

				type.setPassengerSummary(text);
				
				vehicleAdapter.addOption(type);
				shareOptionsList.setAdapter(vehicleAdapter);

				shareOptionsList.setOnItemClickListener(shareOptionsClickListener);
				shareOptionsList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
				shareOptionsList.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
				shareOptionsList.setDividerHeight(3);
			}        	
        }
        catch(Exception ex) {
            // Any failure is logged and swallowed, so onActivityCreated still goes on to set up
            // the main list.
            AppUtils.logException(ex);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		appHelper = ApiManager.getInstance();
		dataManager = AppState.getInstance(getActivity());

		vehicleTypes = new ArrayList<VehicleType>();
        // addAll copies the element references into a list this fragment owns.
        vehicleTypes.addAll(dataManager.getVehicleTypes());
        vehicleId = getActivity().getIntent().getExtras().getString("VEHICLE_ID");

        try {
        	// If reading or casting the extra fails, the exception is ignored and rateInput stays
        	// null.
        	rateInput = (RateRequest) getActivity().getIntent().getExtras().get("GetRateInput");
        }
        catch(Exception ex){}
        
    	// A new adapter replaces whatever AppUtils.session held before, so options from an earlier
    	// screen do not carry over.
    	AppUtils.session = new VehicleTypeAdapter(getActivity(), vehicleId, rateInput);
		
		addVehicles();

		// Shuttle/Share Options
		showShuttleShareOptions();

		// The list is attached only after addVehicles has filled the adapter.
		mainList.setAdapter(AppUtils.session);
		mainList.setOnItemClickListener(mainItemClickListener);
		mainList.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
		mainList.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
		mainList.setDividerHeight(3);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
