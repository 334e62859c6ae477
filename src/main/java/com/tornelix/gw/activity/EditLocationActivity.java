/*
 * Hosts the location-editing fragment and forwards two kinds of result to listeners set through
 * its setters. A contact's postal address picked under request 1000 goes to the details listener,
 * and an airport picked under request 2102 goes to the route listener. Only RESULT_OK results are
 * handled. The home button finishes the activity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.EditLocationFragment;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.utils.AppUtils;

public class EditLocationActivity extends DrawerActivity {
	
	/**
	 * Both fields start as null and are called without a check, so the matching setter must run
	 * before its result arrives.
	 */
	private MyMapActivity.DetailsListener locationListener = null;
    private MyMapActivity.RouteListener airportListener = null;

    public void setAirportListener(MyMapActivity.RouteListener _airportListener)
    {
        airportListener = _airportListener;
    }
	public void setLocationListener(MyMapActivity.DetailsListener _locationListener)
	{
		locationListener = _locationListener;
	}

	@Override
	protected Fragment createContentFragment() {
		return new EditLocationFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( resultCode == RESULT_OK ){
			switch ( requestCode ) {
				case 1000:
					Uri contactData = data.getData();
					// managedQuery ties the cursor to this activity's lifecycle, which is why it
					// is not closed here. A null projection returns every column of the picked
					// URI.
					Cursor c =  managedQuery(contactData, null, null, null, null);
					// Only the first row is read. An empty cursor produces no callback.
					if (c.moveToFirst()) {                
						// getColumnIndexOrThrow throws if the picked row has no structured-postal
						// columns.
						String city = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.CITY));
						String street = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.STREET));
						String postcode = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.POSTCODE));
						String country = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.COUNTRY));
						String region = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.REGION));
						// The first argument is always an empty string here. The rest follow the
						// order city, street, postcode, country, region.
						locationListener.onDetailsSubmitted("", city, street, postcode, country, region);
					}
					break;
				case 2102:
					String airportName = data.getExtras().getString("AIRPORT_NAME_ON_MAP");
					String airportCode = data.getExtras().getString("AIRPORT_CODE_ON_MAP");
					// Uses the untyped get and casts, so a non-GeoPoint value under COORDINATE
					// throws ClassCastException.
					GeoPoint coordinate = (GeoPoint) data.getExtras().get("COORDINATE");
					airportListener.onAirportSelected(airportName, airportCode, coordinate);
			}
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Enables home-as-up; the tap on it is handled in onOptionsItemSelected below.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setActionBarColor(this,getSupportActionBar());
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button closes this screen instead of opening the drawer.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
