/*
 * Shows the payment info fragment in the drawer shell and passes every activity result unchanged
 * to a single listener set by the fragment. The action bar's up arrow closes the screen.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.utils.AppUtils;

public class PaymentInfoActivity extends DrawerActivity {
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }
    /**
     * Only the most recently set listener is kept; it may be null, in which case results are
     * discarded.
     */
    private ActivityResultListener resultListener=null;
	@Override
	protected Fragment createContentFragment() {
		return new PaymentInfoFragment2();
	}

    public void setResultListener(ActivityResultListener resultListener){
        this.resultListener=resultListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded whatever its code, so the listener must check resultCode itself;
        // the base implementation is not called.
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
			// Closes this screen and returns to the caller, because the up arrow is handled here
			// rather than by the drawer.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
