/*
 * Shows the rate lookup fragment and turns results from the screens it launched into typed
 * callback calls. A result is handled only when it comes back with RESULT_OK. The request code
 * then chooses both the listener and which extras are unpacked: 1001 to 1003 go to the booking
 * callback, and 2105 goes to the vehicle listener. Any fragment that starts those screens has to
 * register the matching listener through the setters first. Other request codes fall through the
 * switch untouched.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.RateLookupFragment;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.utils.AppUtils;

import java.util.Date;

public class MyRateActivity extends DrawerActivity {

    /**
     * Receives the vehicle id and passenger counts for request 2105; it stays null until
     * setPassengerListener is called.
     */
    private VehicleTypeFragment.VehicleSelectedListener passengerListener = null;
    /**
     * Receives the unpacked address fields for requests 1001, 1002 and 1003.
     */
    private MyMapActivity.BookingCallback addressListener = null;

    public void setAddressListener(MyMapActivity.BookingCallback addressListener) {
        this.addressListener = addressListener;
    }
    public void setPassengerListener(VehicleTypeFragment.VehicleSelectedListener passengerListener) { this.passengerListener = passengerListener; }
	@Override
	protected Fragment createContentFragment() {
		return new RateLookupFragment();

	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result before this class unpacks it, so the framework's own
        // result handling still runs.
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored entirely, so no listener hears about a screen
        // the user backed out of.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case (1001): {
                    // Reads seventeen values by key and passes them in order. A missing string key
                    // gives null and a missing int gives 0, following Bundle defaults. COORDINATE
                    // is cast to GeoPoint, and FLIGHT_TIME_LOCAL is read as a serializable extra
                    // and cast to Date.
                    addressListener.onBookingScheduled(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint) data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"), (Date) data.getSerializableExtra("FLIGHT_TIME_LOCAL"));
                    break;
                }
                case (1002): {
                    // Sends the same seventeen values in the same order as 1001, but to
                    // onBookingUpdated.
                    addressListener.onBookingUpdated(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint) data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"), (Date) data.getSerializableExtra("FLIGHT_TIME_LOCAL"));
                    break;
                }
                case (1003): {
                    // A confirmation has a different shape: STOP_ID is inserted after the flight
                    // number and no flight time is passed, so the count stays at seventeen.
                    addressListener.onBookingConfirmed(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getInt("STOP_ID"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint) data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"));
                    break;
                }

                // vehicle selected
                case (2105): {

                    // Absent counts default to one adult, no children and no bags; for example, a
                    // result carrying only VEHICLE_ID produces (id, 1, 0, 0).
                    passengerListener.onVehicleSelected(data.getExtras().getString("VEHICLE_ID"), data.getExtras().getInt("ADULTS", 1), data.getExtras().getInt("CHILDREN", 0), data.getExtras().getInt("BAGS", 0));

                    break;
                }
            }
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Swaps the default up arrow for the menu icon while keeping the home button enabled.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        AppUtils.setActionBarColor(this, getSupportActionBar());
	}

}
