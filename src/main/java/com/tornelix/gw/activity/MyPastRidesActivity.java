/*
 * Shows the past rides list and tells it to reload whenever an activity started from here returns
 * RESULT_OK, whatever the request code. setRefreshListener supplies the target, which is called
 * without a null check, so it must be set before an OK result. The action bar shows the menu icon
 * in its home slot.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.PastRidesFragment;
import com.tornelix.gw.utils.AppUtils;

public class MyPastRidesActivity extends DrawerActivity{

    private RefreshListener refreshListener = null;
    /**
     * Replaces any earlier listener; only the latest one is called.
     */
    public void setRefreshListener(RefreshListener _refreshListener) {
        refreshListener = _refreshListener;
    }
    @Override
    protected Fragment createContentFragment() {
        return new PastRidesFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( resultCode == RESULT_OK ) {
            // Any successful result, from any request code, reloads the list. Other result codes
            // are ignored.
            refreshListener.onRefresh();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Home-as-up is drawn with the menu icon. No option handler is defined here.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        AppUtils.setActionBarColor(this,getSupportActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implemented by the party that reloads past rides after a successful child activity.
     */
    public interface RefreshListener {
        public void onRefresh();
    }
}
