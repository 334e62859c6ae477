package com.tornelix.gw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.LoginFragment;
import com.tornelix.gw.utils.AppUtils;

/**
 * Sign-in and registration screen, hosting LoginFragment. It is a first screen, so the home
 * button is off as on the main menu.
 */
public class LoginActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new LoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(false);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }
}
