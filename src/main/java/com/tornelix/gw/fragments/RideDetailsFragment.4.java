package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.PickupDropoffLocationActivity;
import com.tornelix.gw.format.AddressFormatter;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment {

	private TextView bookerNameText;
	private TextView vehicleTypeText;
	private GregorianCalendar pickupTime;
	public View altDivider;
	public View authorizedWaitDividerEdit;
	public EditText authorizedWaitMinutesEdit;

	static String defaultText = "";
	/**
	 * Static, so one stop list is shared by every instance of this fragment and outlives any
	 * single one.
	 */
	private static List<Location2> stops;
	boolean editingStops;

	/**
	 * isAlternate selects which of these maps receives markers and camera moves.
	 */
	private GoogleMap editMap, secondaryMap;
	String label;
	Marker pickupMarker, dropoffMarker, finalMarker;
	ArrayList<Marker> mapMarkers;
	private VehicleType booking;
	private String vehicleTypeName;
	private Location2 pickupStop;
	private Location2 dropoffStop;

	int passengerCount, maxPassengers;
	int minPassengers;
	private boolean isAlternate;
	private PaymentMethod paymentInfo;
	ArrayList<PaymentMethodConfig> availableVehicles;
	public ArrayList<RideField> extras;
	public ProviderSettings options;
	public ArrayList<RequiredField> addressList;

	/**
	 * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
	 * time.
	 */
	private boolean validateReservation() {
		if (bookerNameText.getText().toString().isEmpty()
				|| bookerNameText.getText().toString() == null) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_first_name), null);
			return false;
		} else if (bookerNameText.getText().toString().trim().isEmpty()) {
			AppUtils.showMessageDialog(getActivity(), getString(R.string.new_res), getActivity()
					.getString(R.string.enter_passenger_name), null);
			return false;
		} else if (vehicleTypeName == ""|| vehicleTypeName == null) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_vehicle_type), null);
			return false;
		} else if (vehicleTypeText.getText().toString().equals("")) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					"Select a Vehicle Type", null);
			return false;
		}

		// Card number and expiry are checked only when the payment type is credit card.
		if (paymentInfo.getPaymentTypeId() == PaymentLookup.getCreditCardId(getActivity())) {
			if (paymentInfo.getCardNumber() == "" || paymentInfo.getCardNumber() == null) {

				AppUtils.showMessageDialog(getActivity(),
						getActivity().getTitle().toString(),
						getString(R.string.enter_payment_info), null);

				return false;
			} else if (paymentInfo.getExpiryYear() < Calendar.getInstance().get(
					Calendar.YEAR)) {
				
				AppUtils.showMessageDialog(getActivity(),
						getString(R.string.new_res),
						getString(R.string.credit_card_expired), null);

				return false;
			} else if (paymentInfo.getExpiryYear() == Calendar.getInstance()
					.get(Calendar.YEAR)
					&& paymentInfo.getExpiryMonth() < Calendar.getInstance().get(
							Calendar.MONTH)) {
				
				AppUtils.showMessageDialog(getActivity(),
						getString(R.string.new_res),
						getString(R.string.credit_card_expired), null);

				return false;
			}
		}

		// Address type -1 marks a location that has not been set.
		if (pickupStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_pickup_location), null);
			return false;
		} else if (dropoffStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_dropoff_location), null);
			return false;

		} else {
			for (int i = 0; i < stops.size(); i++) {

				if (stops.get(i).getAddressType() == -1) {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_stop_location)+" for Stop #"+(i+1), null);
					return false;

				}

			}
		}
		
		// Only an empty string is rejected. The text is not trimmed or parsed here.
		if(authorizedWaitMinutesEdit.getText().toString().equals("")){
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "Enter an Authorized Wait time", null);
			return false;
			
		}

		for (RequiredField rf : addressList) {
			if (rf.isRequired()) {
				// With no extras at all, the first required field fails at once.
				if (extras.isEmpty()) {
					AppUtils.showMessageDialog(
							getActivity(),
							getActivity().getTitle().toString(),
							"Please fill in the required field: " + rf.getFieldName(),
							null);
					return false;
				} else {

					// Only extras whose id matches the required field are checked.
					for (RideField rideField : extras) {
						if (rf.getFieldId().equals(rideField.getFieldId())) {
							try {
								if (rideField.getValue().equals("")) {
									AppUtils.showMessageDialog(
											getActivity(),
											getActivity().getTitle().toString(),
											"Please fill in the required field: "
													+ rf.getFieldName(), null);
									return false;

								}
							} catch (NullPointerException e) {
								AppUtils.showMessageDialog(
										getActivity(),
										getActivity().getTitle().toString(),
										"Please fill in the required field: "
												+ rf.getFieldName(), null);
								return false;

							}
						}

					}

				}

			}

		}

		// The passenger count is checked only when the provider settings require it.
		if (options.getPassengerCountRequired() != 0){
			// Shuttle/Share, or a vehicle with capacity 0, is limited by maxPassengers. Every
			// other vehicle is limited by its own passengerCapacity.
			if(vehicleTypeName.equals("Shuttle/Share")|| booking.passengerCapacity == 0){
				
				// Zero is always rejected, even when minPassengers is 0. For example, with min 1
				// and max 4, counts 1 to 4 pass and 5 fails.
				if(passengerCount == 0 || passengerCount < minPassengers || passengerCount >maxPassengers ){
					AppUtils.showMessageDialog(RideDetailsFragment.this.getActivity(),
							getString(R.string.new_res), "Number of Passengers for "+booking.getName()+ " must be from 1 to "+maxPassengers+".", null);

					return false;
				}
			}else{
				if(passengerCount == 0 || passengerCount < minPassengers || passengerCount > booking.passengerCapacity){
					AppUtils.showMessageDialog(RideDetailsFragment.this.getActivity(),
							getString(R.string.new_res), "Number of Passengers for "+booking.getName()+ " must be from 1 to "+maxPassengers+".", null);

					return false;
				}
			}
		}
		
		return true;

	}

	/**
	 * These are the same location checks and messages as in validateReservation, so changes to one
	 * should be matched in the other.
	 */
	private boolean validateLocations() {
		
		if (pickupStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_pickup_location), null);
			return false;
		}else if (dropoffStop.getAddressType() == -1) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
					getString(R.string.enter_dropoff_location), null);
			return false;
		}else {
			for (int i = 0; i < stops.size(); i++) {
				
				if (stops.get(i).getAddressType() == -1) {
					AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(),
							getString(R.string.enter_stop_location)+" for Stop #"+(i+1), null);
					return false;
				}
				
			}
		}
		
		return true;
	}

	/**
	 * Downloads on a background thread and hands the result to RouteFetchTask on the main thread.
	 * Any exception leaves the result as "", and that empty string is still passed on to the route
	 * task.
	 */
	private class DataFetchTask extends AsyncTask<String, Void, String> {

		// Downloads the response of the given URL
		@Override
		protected String doInBackground(String... url) {
			String data = "";

			try {
				data = AppUtils.downloadUrl(url[0]);
				Log.d("Background Task data", data.toString());
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		// Hands the downloaded data on to the route task
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			RouteFetchTask routeFecthTask = new RouteFetchTask();

			routeFecthTask.execute(result);
		}

	}

	private void fitMapBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (pickupMarker != null) {
			builder.include(pickupMarker.getPosition());
		}
		if (dropoffMarker != null) {
			builder.include(dropoffMarker.getPosition());
		}
		
		for(Marker marker : mapMarkers){
			builder.include(marker.getPosition());
		}
		
		if(finalMarker!= null){
			builder.include(finalMarker.getPosition());
		}
		// build() throws if nothing was included, so at least one marker must exist by now. This
		// call sits outside the try below.
		LatLngBounds bounds = builder.build();
		// Keeps 150 pixels between the outermost markers and the map edge.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);

		// This runs on every fit, so each placeMarkers call starts a new route download. No route
		// is requested unless both pickup and dropoff markers exist.
		requestRoute();

		try {
			if(isAlternate){
				secondaryMap.b(cu);
			}else{
			editMap.b(cu);
			}
		} catch (Exception e) {
			// newLatLngBounds with only a padding needs the map's own size. If applying that
			// update throws, this retries with a fixed 250 by 250 area and no padding.
			CameraUpdate cu1 = CameraUpdateFactory.newLatLngBounds(bounds, 250, 250, 0);
			if(isAlternate){
				secondaryMap.b(cu1);
			}else{
			editMap.b(cu1);
			}
		}
	}

	private void requestRoute() {
		// Builds the route request URL from the markers
		if (pickupMarker != null && dropoffMarker != null) {
			String url = AppUtils.buildDirectionsUrl(pickupMarker.getPosition(), dropoffMarker.getPosition(), mapMarkers, options);

			DataFetchTask downloadTask = new DataFetchTask();

			downloadTask.execute(url);

		}

	}

	/**
	 * Each group is placed in its own try, so a pickup failure does not stop the dropoff or the
	 * stops. Stop markers are appended to mapMarkers without clearing it, so callers must empty it
	 * first.
	 */
	private void placeMarkers() {
		try {
			// Removes the old marker before replacing it, so repeated calls leave one pickup
			// marker on the map.
			if (pickupMarker != null)
				pickupMarker.remove();
			pickupMarker = isAlternate ? secondaryMap
					.addMarker(new MarkerOptions()
							.a("Pickup")
							.a(AppUtils.getMarkerIcon(5000))
							.position(new LatLng(pickupStop.getCoordinate().getLatitude(),
									pickupStop.getCoordinate().getLongitude()))) : editMap
					.addMarker(new MarkerOptions()
							.a("Pickup")
							.a(AppUtils.getMarkerIcon(5000))
							.position(new LatLng(pickupStop.getCoordinate().getLatitude(),
									pickupStop.getCoordinate().getLongitude())));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		try {
			if (dropoffMarker != null)
				dropoffMarker.remove();
			dropoffMarker = isAlternate ? secondaryMap
					.addMarker(new MarkerOptions().a("Dropoff")
							.a(AppUtils.getMarkerIcon(5001))
							.position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
									dropoffStop.getCoordinate().getLongitude()))) : editMap
					.addMarker(new MarkerOptions().a("Dropoff")
							.a(AppUtils.getMarkerIcon(5001))
							.position(new LatLng(dropoffStop.getCoordinate().getLatitude(),
									dropoffStop.getCoordinate().getLongitude())));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		// One try covers every stop, so a stop with a bad coordinate skips all the stops after it.
		try {
			// Stop labels count from 1, matching the "Stop #" numbers in the validation messages.
			int x = 1;
			if(isAlternate){

			for(Location2 location : stops){
				mapMarkers.add(secondaryMap.addMarker(new MarkerOptions().b(String.valueOf(x))
	                    .a(AppUtils.getMarkerIcon(5004))
	                    .a("Stop " + x)
	                    .position(new LatLng(location.getCoordinate().getLatitude(),
								location.getCoordinate().getLongitude()))
	                    ));
	    		x++;
				
			}
			}else{
				for(Location2 location : stops){
					mapMarkers.add(editMap.addMarker(new MarkerOptions().b(String.valueOf(x))
		                    .a(AppUtils.getMarkerIcon(5004))
		                    .a("Stop " + x)
		                    .position(new LatLng(location.getCoordinate().getLatitude(),
									location.getCoordinate().getLongitude()))
		                    ));
		    		x++;
					
				}

			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		fitMapBounds();

	}

	/**
	 * The old stop markers are removed and the list cleared before placeMarkers, because
	 * placeMarkers only appends.
	 */
	private void refreshStops(){
		for (Marker marker : mapMarkers) {
			marker.remove();
		}
		mapMarkers.clear();
		placeMarkers();
		// Address type 0 is shown as a street address, any other type as an airport
		for(int i = 0; i < stops.size(); i++){
			showStopAddress(stops.get(i).getAddressType() == 0 ? Location2.formatAddress(stops.get(i).getLocationName(), stops.get(i).getBuildingNumber(), stops.get(i).getStreet(), stops.get(i).getCity(), stops.get(i).getState(), stops.get(i).getPostalCode()) : 
				AddressFormatter.formatAirportAddress(getActivity(), stops.get(i).getAirportName(), stops.get(i).getAirportCode(), stops.get(i).getAirlineCode(), stops.get(i).getAirlineName(),
						stops.get(i).getFlightNumber()), i);

		}
	}

	/**
	 * Every branch opens the same editor through the activity. Results therefore arrive in the
	 * activity's onActivityResult, not in this fragment's.
	 */
	private void openLocationEditor(int viewId) {

		if (viewId == R.id.llPickupLocationEdit) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			// Pickup uses TYPE_MAP 1100 with request code 1001. Dropoff uses TYPE_MAP 1101 with
			// request code 1002.
			i.putExtra("TYPE_MAP", 1100);
			i.putExtra("TYPE_ADDRESS_ON_MAP", pickupStop.getAddressType());
			i.putExtra("STREET_ON_MAP", pickupStop.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", pickupStop.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", pickupStop.getCity());
			i.putExtra("STATE_ON_MAP", pickupStop.getState());
			i.putExtra("POSTAL_CODE_ON_MAP", pickupStop.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", pickupStop.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", pickupStop.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", pickupStop.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", pickupStop.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", pickupStop.getFlightNumber());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", pickupStop.getNotes());
			i.putExtra("MEET_POINT", pickupStop.getMeetPoint());
			i.putExtra("COUNTRY_CODE", pickupStop.getCountryCode());
			i.putExtra("COORDINATE", pickupStop.getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1001);
		} else if (viewId == R.id.llDropoffLocationEdit) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1101);
			i.putExtra("TYPE_ADDRESS_ON_MAP", dropoffStop.getAddressType());
			i.putExtra("STREET_ON_MAP", dropoffStop.getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", dropoffStop.getBuildingNumber());
			i.putExtra("CITY_ON_MAP", dropoffStop.getCity());
			i.putExtra("STATE_ON_MAP", dropoffStop.getState());
			i.putExtra("POSTAL_CODE_ON_MAP", dropoffStop.getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", dropoffStop.getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", dropoffStop.getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", dropoffStop.getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", dropoffStop.getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", dropoffStop.getFlightNumber());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", dropoffStop.getNotes());
			i.putExtra("MEET_POINT", dropoffStop.getMeetPoint());
			i.putExtra("COUNTRY_CODE", dropoffStop.getCountryCode());
			i.putExtra("COORDINATE", dropoffStop.getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1002);
		} else if (viewId == R.id.ivAddStop) {
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			// A new stop opens with address type -1 and every field blank. Adding and editing a
			// stop both use TYPE_MAP 1003 and request code 1003.
			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", -1);
			i.putExtra("STREET_ON_MAP", "");
			i.putExtra("BUILDING_NUMBER_ON_MAP", "");
			i.putExtra("CITY_ON_MAP", "");
			i.putExtra("STATE_ON_MAP", "");
			i.putExtra("POSTAL_CODE_ON_MAP", "");
			i.putExtra("AIRPORT_NAME_ON_MAP", "");
			i.putExtra("AIRPORT_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_CODE_ON_MAP", "");
			i.putExtra("AIRLINE_NAME_ON_MAP", "");
			i.putExtra("FLIGHT_NUMBER_ON_MAP", "");
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("NOTES", "");
			i.putExtra("MEET_POINT","");
			i.putExtra("COUNTRY_CODE", "");
			i.putExtra("COORDINATE", "");
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1003);
		} else {
			// Any other id is the one-based position of an existing stop
			final int stopPos = viewId - 1;
			Intent i = new Intent();
			i.setClass(getActivity(), PickupDropoffLocationActivity.class);

			i.putExtra("TYPE_MAP", 1003);
			i.putExtra("TYPE_ADDRESS_ON_MAP", stops.get(stopPos).getAddressType());
			i.putExtra("STREET_ON_MAP", stops.get(stopPos).getStreet());
			i.putExtra("BUILDING_NUMBER_ON_MAP", stops.get(stopPos).getBuildingNumber());
			i.putExtra("CITY_ON_MAP", stops.get(stopPos).getCity());
			i.putExtra("STATE_ON_MAP", stops.get(stopPos).getState());
			i.putExtra("POSTAL_CODE_ON_MAP", stops.get(stopPos).getPostalCode());
			i.putExtra("AIRPORT_NAME_ON_MAP", stops.get(stopPos).getAirportName());
			i.putExtra("AIRPORT_CODE_ON_MAP", stops.get(stopPos).getAirportCode());
			i.putExtra("AIRLINE_CODE_ON_MAP", stops.get(stopPos).getAirlineCode());
			i.putExtra("AIRLINE_NAME_ON_MAP", stops.get(stopPos).getAirlineName());
			i.putExtra("FLIGHT_NUMBER_ON_MAP", stops.get(stopPos).getFlightNumber());
			i.putExtra("NOTES", stops.get(stopPos).getNotes());
			i.putExtra("TYPE_SCREEN", 4002);
			i.putExtra("MEET_POINT", stops.get(stopPos).getMeetPoint());
			i.putExtra("COUNTRY_CODE", stops.get(stopPos).getCountryCode());
			i.putExtra("COORDINATE", stops.get(stopPos).getCoordinate());
			i.putExtra("PICKUP_DATE_TIME", pickupTime);
			getActivity().startActivityForResult(i,
					1003);

		}
	}
	
}
