/*
 * Shows the pickup/drop-off fragment and routes results from the contact picker and the airline
 * and airport screens to two listeners the fragment registers. Only RESULT_OK results are handled.
 * Request 1000 reads one contact row through a cursor and passes it to the details listener.
 * Requests 2102 and 2103 unpack extras and pass them to the route listener, and any other code
 * hits the default branch and does nothing.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.PickupDropoffFragment;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.utils.AppUtils;

public class PickupDropoffLocationActivity extends DrawerActivity {

    public interface LocationPickerListener {
    }

    private LocationPickerListener resultListener = null;
    /**
     * Receives the contact details taken from the picker row in request 1000.
     */
    private MyMapActivity.DetailsListener locationListener = null;
    /**
     * Receives airline (2103) and airport (2102) selections.
     */
    private MyMapActivity.RouteListener mapListener = null;

	@Override
	protected Fragment createContentFragment() {
		return new PickupDropoffFragment();
	}

    public void setMapListener(MyMapActivity.RouteListener mapListener) {
        this.mapListener = mapListener;
    }

    public void setLocationListener(MyMapActivity.DetailsListener locationListener) {
        this.locationListener = locationListener;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			// These empty-string starting values are replaced only in the contact branch.
			String phoneNumber = "", countryCode = "", name = "";

			switch (requestCode) {

			// contact picked
			case (1000): {

				// Queries the URI returned by the picker with every column and no filter; only the
				// first row is used.
				Cursor contactsCursor = managedQuery(data.getData(), null, null, null, null);
				// If the cursor has no rows, no listener call is made at all.
				if (contactsCursor.moveToFirst()) {
					// Each column is located by its raw name with getColumnIndexOrThrow, so a row
					// lacking any of these columns throws IllegalArgumentException instead of
					// passing null.
					name = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow("data7"));
					countryCode = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow("data4"));
					phoneNumber = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow("data9"));
					String contactPhoneNumberVerified = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow("data10"));
					String contactPhoneType = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow("data8"));
					// The first argument is always an empty string in this path; the five values
					// read from the row follow in a fixed order.
					locationListener.onDetailsSubmitted("", name, countryCode, phoneNumber, contactPhoneNumberVerified, contactPhoneType);
				}

				break;
			}
            // airline selected
            case (2103): {
                // The airline code and name come from the same keys the booking results use;
                // either is null if its key is absent.
                String iata_code = data.getExtras().getString("AIRLINE_CODE_ON_MAP"), airline_name = data.getExtras().getString("AIRLINE_NAME_ON_MAP");
                mapListener.onAirlineSelected(iata_code, airline_name);

                break;
            }
            // airport selected
            case (2102): {
                String airport_name = data.getExtras().getString("AIRPORT_NAME_ON_MAP"), iata_code = data.getExtras().getString("AIRPORT_CODE_ON_MAP");
                // The coordinate is fetched as a plain object and cast to GeoPoint, so a value of
                // another type throws ClassCastException, while a missing one passes through as
                // null.
                GeoPoint geoPoint = (GeoPoint) data.getExtras().get("COORDINATE");
                mapListener.onAirportSelected(airport_name, iata_code, geoPoint);

                break;
            }
            default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// respond to menu item selections
		switch (item.getItemId()) {
		// app icon in action bar clicked; close the activity
		case android.R.id.home:
			// Closes the location screen and returns to the caller.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
