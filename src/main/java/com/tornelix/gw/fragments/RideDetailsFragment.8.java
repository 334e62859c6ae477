package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.model.Address2;
import com.tornelix.gw.model.Location;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RouteParser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends android.support.v4.app.g {

	public static Button doneButton;
	private ApiManager.ApiCallback apiCallback;
	private String rideId;

	private RideDetails profile;
	private LinearLayout pickupLayout;
	private LinearLayout chargesInfoViewContainer, addStopRow, extraLayout, bottomSection;
	private TextView dropoffLocationViewText;
	private TextView distanceView, dateView, timeView;
	private TextView driverNameView, vehicleTypeText, cardNumberText;
	private GoogleMap editMap, secondaryMap;
	Marker finalMarker;
	private Button bookButton;
	Polyline routePolyline;
	private AppState sessionManager;
	private ApiManager apiClient;
	private PaymentAdapter vehicleAdapter;
	int maxPassengers;
	private Location pickupStop, dropoffStop;
	private VehicleType booking;
	private GregorianCalendar pickupTime;
	private boolean isAlternate;
	boolean isDefaultPayment, autoRefresh;
	private ArrayList<VehicleType> vehicleTypes;
	private String vehicleTypeName;

	static String defaultText = "";
	static String customerId = "";
	private ProviderRideFieldActivity.FieldsSelectedListener fieldListener;
	private VehicleTypeFragment.VehicleSelectedListener dialogListener;
	private MyMapActivity.BookingCallback mapCallback;
	String label;
	private PaymentInfoFragment.PaymentSelectionCallback sessionCallback;
	private PaymentMethod paymentInfo;
	ArrayList<PaymentMethodConfig> availableVehicles;
	ArrayList<PaymentMethodConfig> editableStops;
	public ProviderSettings options;
	public ArrayList<RideField> extras;
	public ArrayList<RequiredField> addressList;
	private String notes;
	private View rootView;
	private View.OnClickListener providerFieldClickListener;
	private View.OnClickListener vehicleTypeClickListener;
	ArrayList<Object> extraValues;

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		m().setTitle(R.string.change_ride);
		((RideDetailsActivity) m()).setAddressListener(mapCallback);
		((RideDetailsActivity) m()).setPassengerListener(dialogListener);
		((RideDetailsActivity) m()).setPaymentListener(sessionCallback);
		((RideDetailsActivity) m()).setFieldsListener(fieldListener);
		apiClient = ApiManager.getInstance();
		sessionManager = AppState.getInstance(m());
		SharedPreferences sessionDetails = m().getSharedPreferences("PREFS_FILE" 
				+ a(R.string.app_name), Context.MODE_PRIVATE);
		rideId = sessionDetails.getString("SESSION_TOKEN", "");
		pickupTime = new GregorianCalendar();
		setStartLocationText(new SimpleDateFormat("MMM dd, yyyy hh:mm a")
				.format(pickupTime.getTime()));
		vehicleTypes = sessionManager.getVehicleTypes();
		vehicleTypeName = sessionManager.getVehicleTypeName();
		
		// An empty stored name falls back to the first vehicle type.
		try{			
			if(vehicleTypeName == null || vehicleTypeName.isEmpty())
			{
				vehicleTypeName = vehicleTypes.get(0).getName();
			}
		}catch(Exception e){
			// no vehicle types available, keep the stored name
		}
		
		booking =  AppUtils.findItemByName(vehicleTypes, vehicleTypeName);
		// After this, booking is never null, so the field reads below cannot hit a null booking.
		if(booking == null)
		{
			booking = new VehicleType();
		}
		// A zero maxPassengers leaves the earlier value in place.
		if(booking.maxPassengers != 0)
		{
			maxPassengers = booking.maxPassengers;	
		}
		String v = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
		if(v == "")
		{
			v = vehicleTypeName;
		}
		// Shows the generic vehicle types string when no display value or name is available.
		vehicleTypeText.setText( v == null || v.equals("")?
			a(R.string.vehicle_types) :  v);
		extraLayout.setOnClickListener(vehicleTypeClickListener);
		vehicleAdapter = new PaymentAdapter(m(),android.R.layout.simple_spinner_item);
		vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentInfo = new PaymentMethod();
		paymentInfo.setPaymentId(PaymentLookup.getCreditCardId(m()));
		paymentInfo.setMethodType(0);
		paymentInfo.setDefault(false);
		paymentInfo.setCardType(AppUtils.cardTypeFromCode("AmericanExpress"));
		paymentInfo.setCardNumber("");
		paymentInfo.setExpiry("");
		paymentInfo.setCardTypeId(0);
		paymentInfo.setBillingId(0);
		paymentInfo.setHolderName("");
		pickupStop = AppUtils.createEmptyBooking();
		dropoffStop = AppUtils.createEmptyBooking();
		// These two values live in static fields, so every instance of this fragment sees the last
		// values read.
		defaultText = m().getIntent().getExtras().getString("RES_NO");
		customerId = m().getIntent().getExtras().getString("USER_EMAIL");
		// This address object carries request values rather than a place. City holds the stored
		// session token, and postal code holds the RES_NO extra.
		Address2 address = new Address2();
		address.setStreet("YOUR_API_KEY");
		address.setCity(rideId);
		address.setPostalCode(defaultText);
		availableVehicles = sessionManager.getAvailableVehicles();
		options = sessionManager.getProviderSettings();
		apiClient.getRideDetails(m(), apiCallback, address);
		// For account type 2, the booking, pickup, charges, add-stop and bottom sections are all
		// hidden.
		if (sessionManager.getAccountType() == 2) {
			bookButton.setVisibility(View.GONE);
			pickupLayout.setVisibility(View.GONE);
			chargesInfoViewContainer.setVisibility(View.GONE);
			addStopRow.setVisibility(View.GONE);
			bottomSection.setVisibility(View.GONE);
		}
		addressList.addAll(sessionManager.getAddressList());
		if(addressList != null && !addressList.isEmpty())
		{
			// Label example: a field name "Provider" with required fields A and B and notes mode 1
			// gives "Provider (A, B, ), Notes".
			label = (options.getProviderFieldName()!=null && options.getProviderFieldName()!="")?
					options.getProviderFieldName()+" (":a(R.string.provider_field)+" (";
		}
		for(RequiredField reqField : addressList)
		{
			label +=  reqField.getName() + ", ";
		}
		if(!label.isEmpty())
		{
		   label += "), ";	
		}
		if(sessionManager.getProviderSettings().getNotesMode() == 1)
		{
		  label += "Notes";	
		}
		// isAlternate picks which set of views this fragment writes into. The same split is used
		// for notes text and for the map.
		if(isAlternate)
		{
		  dateView.setText(label);	
		}else
		{
		  driverNameView.setText(label);		
		}
		
	}
	/**
	 * Notes typed in the popup are copied back to the notes field only when the Done button is
	 * pressed.
	 */
	public void showOtherFieldsPopup(View v) {
		 // Inflate the custom layout/view
		 View customView = u().inflate(R.layout.other_fields_popup,null);
		 
		 final PopupWindow mPopupWindow = new PopupWindow(
		                customView, 
		                ViewGroup.LayoutParams.WRAP_CONTENT,  
		                ViewGroup.LayoutParams.WRAP_CONTENT,
		                true
		        );
		 Button btnDismiss = (Button)customView.findViewById(R.id.btnPopupDone);
		 LinearLayout providerFieldContainer = (LinearLayout)customView.findViewById(R.id.llProviderField);
		 providerFieldContainer.setOnClickListener(providerFieldClickListener);
		 LinearLayout generalNotesLayout = (LinearLayout)customView.findViewById(R.id.llGeneralNotesField);
		 TextView providerField = (TextView)customView.findViewById(R.id.tvProviderFieldTitle);
		 final EditText generalNotesField = (EditText)customView.findViewById(R.id.etGeneralNotes);
		 generalNotesField.setText(notes);
		  // If the settings lookup throws, the popup is still shown with the notes section left at
		  // its layout default.
		  try{
			   if(sessionManager.getProviderSettings().getNotesMode() == 1 ){
			     generalNotesLayout.setVisibility(View.VISIBLE);
			     }
			   }
			    catch(Exception e){
			    	AppUtils.logException(e);
			    }
		  if(options.getProviderFieldName()!=null && options.getProviderFieldName()!=""){
		    providerField.setText(options.getProviderFieldName());
		    }
		  updateFilterVisibility(providerFieldContainer);
		 btnDismiss.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	notes = generalNotesField.getText().toString();
		                mPopupWindow.dismiss();
		           }});
		 mPopupWindow.setFocusable(true);
		 int[] location = new int[2];
	     v.getLocationOnScreen(location);
	     // Shifts the popup below the screen centre by a sixth of the window height, e.g. 1200
	     // gives 200.
	     int verticalOffset = m().getWindow().getAttributes().height/6;
		 mPopupWindow.showAtLocation(rootView, Gravity.CENTER,0,verticalOffset);
		 
		}
	/**
	 * In the alternate layout this only sets the text. Otherwise it also resubmits the ride, but
	 * only when autoRefresh is already true and the card text is more than the blank placeholder.
	 * The first call after autoRefresh was false just updates the text.
	 */
	protected void setNotesText(String string) {
		if (isAlternate) {
			dropoffLocationViewText.setText(string);
		} else {
			distanceView.setText(string);
		        // The blank placeholder string is stripped first, so a card field showing only
		        // that placeholder counts as empty.
		        if(!cardNumberText.getText().toString().replace(a(R.string.blank),"").isEmpty() && autoRefresh){
		        	submitRide(true, true);
		        	}
		        autoRefresh = true;

		}

	}

	@Override
	public String toString() {
		return "RideDetailsFragment";
	}
	/**
	 * Row 0 shows the profile's full name instead of its item unless isDefaultPayment is set, so
	 * profile must be loaded before this adapter draws.
	 */
	public class PassengerAdapter extends ArrayAdapter {
		private Context context;
		private ArrayList<SpannableString> items;

		public PassengerAdapter(Context context, int layout,
				ArrayList<SpannableString> objects) {
			super(context, layout, objects);
			this.context = context;
			items = objects;
		}

		public SpannableString getSpannable(int index) {
			return items.get(index);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView view = (TextView) super.getDropDownView(position,
					convertView, parent);
			view.setText(items.get(position));
			return view;
		}

		@Override
		public Object getItem(int position) {
			return getSpannable(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, so they change whenever the list order changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super
					.getView(position, convertView, parent);
			view.setTextColor(Color.BLACK);
			if (!isDefaultPayment && position == 0) {
				view.setText(profile.getFirstName() + " " + profile.getLastName());
			} else {
				view.setText(items.get(position));
				if (isDefaultPayment) {
					notifyDataSetChanged();
				}
			}
			return view;
		}
	}
	/**
	 * Keeps only the last four characters, e.g. "4111111111111111" becomes " ***1111". Shorter
	 * input makes substring throw, which is logged, and the text is returned unchanged.
	 */
	public String maskAccount(String text) {
		try {
				String key = text.substring(text.length() - 4);
				text = " ***" + key;
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return text;
	}
	/**
	 * Downloads the route data in the background.
	 */
	private class DataFetchTask extends AsyncTask<String, Integer, String> {
		// Downloading data in non-ui thread
		@Override
		protected String doInBackground(String... url) {
			// On any failure this stays empty. The parser task then fails to build a JSONObject
			// and returns null routes, so nothing is drawn.
			String data = "";
			try {
				// Fetching the data from web service
				data = AppUtils.downloadUrl(url[0]);
				Log.d("Background Task data", data.toString());
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}
		// Executes in UI thread, after the execution of
		// doInBackground()
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Parsing runs in a second task so the JSON work also stays off the UI thread.
			RouteFetchTask parserTask = new RouteFetchTask();
			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);
		}
	}
	/**
	 * Parses the downloaded route JSON and draws the route on the map.
	 */
	private class RouteFetchTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		String routeSummary = "";
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {
			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;
			try {
				jObject = new JSONObject(jsonData[0]);
				Log.d("ParserTask", jsonData[0].toString());
				RouteParser parser = new RouteParser();
				Log.d("ParserTask", parser.toString());
				// Starts parsing data
				routes = parser.parse(jObject);
				extraValues = parser.getSummary(jObject);
				// The first summary entry is the text drawn into the route marker. If parsing
				// throws before this line, routeSummary stays empty.
				routeSummary = (String) extraValues.get(0);
			} catch (Exception e) {
				Log.d("ParserTask", e.toString());
				e.printStackTrace();
			}
			return routes;
		}
		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(
				List<List<HashMap<String, String>>> result) {
			PolylineOptions lineOptions = null;

			if (routePolyline != null) {
				routePolyline.a();
			}

			// Traversing through all the routes
			for (int i = 0; result != null && i < result.size(); i++) {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				lineOptions = new PolylineOptions();
				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);
				// Fetching all the points in i-th route
				for (int j = 0; j < path.size(); j++) {
					HashMap<String, String> point = path.get(j);
					// Each point map must hold parseable "lat" and "lng" entries.
					double lat = Double.parseDouble(point.get("lat"));
					double lng = Double.parseDouble(point.get("lng"));
					LatLng position = new LatLng(lat, lng);
					points.add(position);
				}
				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.a(10.0F);
				lineOptions.color(Color.BLUE);
				// Integer division picks the middle point, e.g. 7 points give index 3 and 6 points
				// give index 3. The path needs at least one point here.
				int middlePoint = (points.size() / 2);
				LatLng position = points.get(middlePoint);
				if (finalMarker != null) {
					finalMarker.a();
				}
				// The marker goes on the same map as the polyline, chosen by isAlternate.
				finalMarker = isAlternate ? secondaryMap
						.addMarker(new MarkerOptions().position(position)
								.icon(BitmapDescriptorFactory
										.fromBitmap(drawLabelBitmap(
												R.drawable.map_overlay,
												routeSummary))).a(10.0F)) : editMap
						.addMarker(new MarkerOptions().position(position)
								.icon(BitmapDescriptorFactory
										.fromBitmap(drawLabelBitmap(
												R.drawable.map_overlay,
												routeSummary))).a(10.0F));

			}
			// lineOptions is replaced on each loop pass, so only the last route is drawn. The
			// marker also ends up on the last route.
			if (lineOptions != null) {
				if (isAlternate) {
					routePolyline = secondaryMap.addPolyline(lineOptions);
				} else {
					routePolyline = editMap.addPolyline(lineOptions);
				}
			} else {
				Log.d("onPostExecute", "without Polylines drawn");
			}
		}
	}
}
