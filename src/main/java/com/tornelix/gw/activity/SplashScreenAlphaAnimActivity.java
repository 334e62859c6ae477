/*
 * Shows the splash fragment inside the drawer shell and blocks the back button so the splash
 * cannot be dismissed early.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.SplashFragment;

public class SplashScreenAlphaAnimActivity extends DrawerActivity {

	@Override
	protected Fragment createContentFragment() {
		return new SplashFragment();
	}

	/**
	 * Left empty on purpose, so Back never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		// NO ACTION
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
