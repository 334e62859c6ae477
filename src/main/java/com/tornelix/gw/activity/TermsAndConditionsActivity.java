/*
 * Shows the terms page and routes both the back key and the home arrow through close. close
 * finishes at once unless the showDialog flag is set. With the flag set, an OK/Cancel question
 * decides, and only OK sets the flag before finishing.
 */
package com.tornelix.gw.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.WebViewFragment;
import com.tornelix.gw.utils.AppUtils;

/**
 * Shows the terms page of the "url" extra in WebViewFragment. With "showDialog" set (the user is
 * registering), leaving the page asks whether the terms are accepted; acceptance is kept in
 * AppUtils.isFirstLaunch, which the sign-in screen reads when it resumes.
 */
public class TermsAndConditionsActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new WebViewFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    /**
     * Both ways out pass through here, so neither can skip the question.
     */
    private void close() {
        if (!getIntent().getBooleanExtra("showDialog", false)) {
            finish();
            return;
        }
        // Dismissing the dialog with the back key leaves the terms page open, since neither button
        // has run.
        new AlertDialog.Builder(this)
                .setMessage("Do you accept the Terms & Conditions?")
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before finish so it is in place when the previous screen resumes;
                        // Cancel finishes without touching it.
                        AppUtils.isFirstLaunch = true;
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Replaces the default finish, so the system back key also asks the question.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
