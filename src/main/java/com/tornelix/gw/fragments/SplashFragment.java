package com.tornelix.gw.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.AutoLoginActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;

/**
 * Fades the splash screen in, then sends the user on from the saved session: with no session
 * token to the sign-in screen; with a token and PIN that may log in without the PIN to
 * auto-login, which logs in again with them; with a token alone to the main menu, whose session
 * was never logged out.
 */
public class SplashFragment extends Fragment {
    private static final long SPLASH_TIME = 2000;

    private Handler handler = new Handler();

    private Runnable nextScreen = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
            Class<?> next;
            if (pref.getString("SESSION_TOKEN", "").isEmpty()) {
                next = LoginActivity.class;
            } else if (pref.getBoolean("CAN_LOGIN_WIHOUT_PIN", false) && !pref.getString("PIN", "").isEmpty()) {
                next = AutoLoginActivity.class;
            } else {
                next = MainMenuActivity.class;
            }
            startActivity(new Intent(getActivity(), next));
            getActivity().finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.splash, null);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(SPLASH_TIME / 2);
        rootView.startAnimation(fadeIn);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.postDelayed(nextScreen, SPLASH_TIME);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(nextScreen);
        super.onDestroy();
    }
}
