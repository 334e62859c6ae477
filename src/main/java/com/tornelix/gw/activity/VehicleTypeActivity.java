package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.utils.AppUtils;

/**
 * Hosts VehicleTypeFragment. The fragment returns the choice through setResult (request 2105 at
 * the caller).
 */
public class VehicleTypeActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new VehicleTypeFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vehicle_types);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; close the activity
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
