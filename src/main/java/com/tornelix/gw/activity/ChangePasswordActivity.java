/*
 * Supplies the password change fragment through createContentFragment. After the base onCreate it
 * shows the up arrow and applies the app's action bar colour. Pressing the home item just finishes
 * the screen; any other menu item falls through to the base class.
 */
package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.ChangePasswordFragment;
import com.tornelix.gw.utils.AppUtils;

/**
 * Hosts ChangePasswordFragment.
 */
public class ChangePasswordActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new ChangePasswordFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
