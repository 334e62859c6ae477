/*
 * Shows the settings list fragment, and showScreen maps a row index to the screen it opens.
 * Indexes 0 and 1 always start general settings and change password. Indexes 2 and 3 start
 * favorite locations and payment methods only while AppUtils.locationServicesChecked is false. Any
 * other index, or a blocked one, returns without starting anything.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.SettingsFragment;
import com.tornelix.gw.utils.AppUtils;

public class SettingsActivity extends DrawerActivity {
    /**
     * For example, showScreen(3) starts MyPaymentMethodsActivity when the flag is false and does
     * nothing when it is true.
     */
    public void showScreen(int index) {
        // launches the settings screen for the given index; some screens are skipped when the flag is set
        Intent i = null;

        switch (index) {
        case 0:
            // general settings
            i = new Intent(this, GeneralSettingsActivity.class);
            break;
        case 1:
            // request to change password
            i = new Intent(this, ChangePasswordActivity.class);
            break;
        case 2:
            // The static flag is read at the moment of each call, so the gate follows whatever
            // value other code last stored.
            if (AppUtils.locationServicesChecked == false) {
                // favorite locations
                i = new Intent(this, MyFavoriteLocationsActivity.class);
            } else {
                return;
            }
            break;
        case 3:
            if (AppUtils.locationServicesChecked == false) {
                // payment methods
                i = new Intent(this, MyPaymentMethodsActivity.class);
            } else {
                return;
            }
            break;
        default:
            // Negative indexes and anything above 3 leave silently.
            return;
        }

        // The intent is non-null here, because every branch that would leave it null returns
        // first.
        startActivity(i);
    }

    @Override
    protected Fragment createContentFragment() {
        return new SettingsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the menu icon in place of the up arrow, as the rate screen does.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
