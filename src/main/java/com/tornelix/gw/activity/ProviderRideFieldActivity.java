/*
 * Shows the provider ride field fragment and forwards all activity results to one registered
 * listener. It also declares FieldsSelectedListener, which RideDetailsActivity uses to deliver the
 * chosen fields when request 2106 returns.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.ProviderRideFieldFragment;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class ProviderRideFieldActivity extends DrawerActivity {
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Callback for a finished field selection; RideDetailsActivity, not this class, invokes it
     * with the list it deserializes from the result.
     */
    public interface FieldsSelectedListener {
        void onFieldsSelected(ArrayList<RideField> _selectedFields);
    }

    /**
     * Only one listener is stored, and a later setResultListener call overwrites the earlier one.
     */
    private ActivityResultListener resultListener = null;

    @Override
    protected Fragment createContentFragment() {
        return new ProviderRideFieldFragment();
    }

    public void setResultListener(ActivityResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on without checking resultCode, so a cancelled result reaches the
        // listener too.
        if (resultListener != null) {
            resultListener.onResult(requestCode, resultCode, data);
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
                // Finishes this screen when the up arrow is pressed.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
