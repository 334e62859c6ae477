/*
 * Hosts the favorite locations fragment and forwards every activity result, with its request code,
 * result code and data, to an optional ResultListener. The listener decides what each result
 * means; when none is set, this activity's onActivityResult does nothing. The home button finishes
 * the activity.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.MyFavoriteLocationsFragment;
import com.tornelix.gw.utils.AppUtils;

public class MyFavoriteLocationsActivity extends DrawerActivity {

    /**
     * null until setResultListener is called. A second call replaces the first listener.
     */
    private ResultListener resultListener = null;
    public void setResultListener(ResultListener listener)
    {
        resultListener = listener;
    }
    @Override
    protected Fragment createContentFragment() {
        return new MyFavoriteLocationsFragment ();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No filtering on resultCode or requestCode: cancelled results are forwarded too.
        if ( resultListener != null ) {
            resultListener.onResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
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
                // Home closes this screen instead of opening the drawer.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Gets the raw result triple, so an implementation must check resultCode itself before reading
     * data.
     */
    public interface  ResultListener {
        public void		onResult(int requestCode, int resultCode, Intent data);
    }
}
