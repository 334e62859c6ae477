/*
 * Shows the main menu fragment and launches the screen for a chosen item, picked by matching the
 * item's title text. onCreate stores the AppState instance and copies its contact phone into a
 * static field. startActivityForItem uses that store for Contact Us, so it has to run after
 * onCreate.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.MainMenuFragment;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

public class MainMenuActivity extends DrawerActivity {
	/**
	 * Static, so the value is shared by every instance of this class. onCreate fills it from
	 * AppState's contact phone.
	 */
	static String 	supportEmail = "";
	private AppState configStore = null;
	
	@Override
	protected Fragment createContentFragment() {
		return new MainMenuFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home button is switched off here, while the sub-screens enable home-as-up.
		getSupportActionBar().setHomeButtonEnabled(false);
		AppUtils.setActionBarColor(this,getSupportActionBar());
		configStore=AppState.getInstance(this);
		supportEmail = configStore.getContactPhone();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/**
	 * which is an index into MainMenuFragment.menuItems, so an out-of-range value throws. The
	 * title must equal one of the literal strings below exactly; any other title starts nothing.
	 */
	public void startActivityForItem(int which)
	{
		Intent intent = null;
		String title = MainMenuFragment.menuItems.get(which).getTitle();
		switch(title){
			case "New Reservation":
				intent = new Intent(this, BookRideActivity.class);
				startActivity(intent);
				break;
			case "Active Reservations":
				intent = new Intent(this, MyActiveRidesActivity.class);
				startActivity(intent);
				break;
			case "Past Reservations":
				intent = new Intent(this, MyPastRidesActivity.class);
				startActivity(intent);
				break;
			case "Rates":
				intent = new Intent(this, MyRateActivity.class);
				startActivity(intent);
				break;
			case "Locate My Driver":
				// The driver map opens only if the Play Services check passes; otherwise nothing
				// is started from this case.
				if ( AppUtils.checkPlayServices(this) ) {
					intent = new Intent(this, LocateMyDriverOnMapActivity.class);
					startActivity(intent);
				}
				break;
			case "Settings":
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			case "Contact Us":
				// Calls the contact as the main menu's Contact Us tile does.
				AppUtils.showCallDialog(this, configStore.getContactName(), configStore.getContactPhone());
				break;
			// On Demand opens FindACarActivity.
			case "On Demand":
				intent = new Intent(this, FindACarActivity.class);
				startActivity(intent);
		}
	}

}
