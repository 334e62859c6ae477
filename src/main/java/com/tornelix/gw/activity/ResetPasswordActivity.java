/*
 * Asks the server to reset a forgotten password. The nested fragment builds the form, pre-filled
 * from the intent, and checks the typed address. It fills a ResetPasswordRequest with the app and
 * device details and hands it to ApiManager together with resetCallback. The callback shows the
 * outcome in a dialog titled with the activity's title and, on success, finishes the activity once
 * that dialog is confirmed. The activity itself only supplies the fragment, sets the title and
 * action bar, and finishes on home.
 */
package com.tornelix.gw.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ResetPasswordRequest;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

/**
 * "Forgot password" screen. It sends ResetUserPassword for the e-mail address of the USER_EMAIL
 * extra, which the user may correct first.
 */
public class ResetPasswordActivity extends DrawerActivity {

    @Override
    protected Fragment createContentFragment() {
        return new ResetPasswordFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set here because the fragment reuses it as the heading of every dialog it
        // shows.
        setTitle(R.string.reset_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so the framework can recreate it without an enclosing activity instance; it reaches
     * the activity only through getActivity.
     */
    public static class ResetPasswordFragment extends Fragment {
        private EditText emailInput = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.reset_password, null);
            emailInput = (EditText) rootView.findViewById(R.id.etResetEmail);
            // A missing extra gives null, which leaves the field empty for the user to fill in.
            emailInput.setText(getActivity().getIntent().getStringExtra("USER_EMAIL"));
            rootView.findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPassword();
                }
            });
            return rootView;
        }

        private void resetPassword() {
            // Trimmed so stray spaces around a pasted address do not fail the check; an invalid
            // address shows a dialog and sends nothing.
            String email = emailInput.getText().toString().trim();
            if (!AppUtils.isValidEmail(email)) {
                AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_email), null);
                return;
            }
            // Filled as the sign-in request is (LoginFragment).
            ResetPasswordRequest request = new ResetPasswordRequest();
            request.setApiKey("YOUR_WEBAPI_KEY");
            request.setEmail(email);
            request.setClientType(4);
            request.setDeviceId(AppUtils.getDeviceId(getActivity()));
            request.setClientVersion(AppUtils.getAppVersion(getActivity()));
            request.setProviderId(getString(R.string.PROVIDER_ID));
            request.setRetryCount(AppUtils.retryCount);
            // The outcome is handled in resetCallback below, not here.
            ApiManager.getInstance().resetUserPassword(getActivity(), resetCallback, request);
        }

        private ApiManager.ResultCallback resetCallback = new ApiManager.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The reply can arrive after the user has left the screen; with no activity
                // attached every step below would fail, so the reply is dropped.
                if (getActivity() == null) {
                    return;
                }
                String title = getActivity().getTitle().toString();
                // Only result code 999 counts as success; the confirmation repeats the address
                // that is in the field at that moment.
                if (response.getResultCode() == 999) {
                    AppUtils.showMessageDialog(getActivity(), title,
                            "Instructions to reset your password have been e-mailed to " + emailInput.getText().toString().trim(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity closes only after the user confirms, so the
                                    // message is read before the screen goes away.
                                    getActivity().finish();
                                }
                            });
                } else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                    // A non-blank server message is shown as it is, otherwise a generic error; in
                    // both cases the form stays open for another try.
                    AppUtils.showMessageDialog(getActivity(), title, response.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), title, "An error occured", null);
                }
            }
        };
    }
}
