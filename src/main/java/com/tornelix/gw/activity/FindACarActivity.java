/*
 * Shows LocateMyDriverOnMapFragment in a DrawerActivity, with a menu icon in the action bar's home
 * slot and the app's action bar colour. It handles no results and registers no listeners.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.LocateMyDriverOnMapFragment;
import com.tornelix.gw.utils.AppUtils;

public class FindACarActivity extends DrawerActivity {


    @Override
    protected Fragment createContentFragment() {
        // Uses LocateMyDriverOnMapFragment, which is a different class from the
        // LocateMyDriverMapFragment shown by LocateMyDriverOnMapActivity.
        return new LocateMyDriverOnMapFragment ();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Home-as-up is drawn with the menu icon, and there is no onOptionsItemSelected here, so
        // taps go to the base handling.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        AppUtils.setActionBarColor(this,getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
