/*
 * Restores a stored session without asking for credentials: a tap on the message view sends the
 * saved session token and PIN to ApiManager, and loginCallback handles the reply. On success it
 * saves the new token, fills shared AppUtils state and passes the runtime permission check before
 * proceedAfterLogin loads reference lists and opens the start screen. On failure, or when
 * permissions are denied and the following logout succeeds, the stored token and PIN are removed
 * and LoginActivity takes over. apiClient and settings are assigned in onActivityCreated and
 * sessionResult in loginCallback, so the later steps depend on both having run.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.AutoLoginRequest;
import com.tornelix.gw.model.EmailVerificationRequest;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

@SuppressLint("SimpleDateFormat")
public class AutoLoginFragment extends android.support.v4.app.Fragment {
	/**
	 * Sent with every request this fragment builds, and passed to the list and logout calls.
	 */
	private static final String API_KEY = "YOUR_API_KEY";

	private final String tag = "AutoLoginFragment";
	private View rootView = null;
	TextView messageView = null;
	/**
	 * Holds the last successful login reply; proceedAfterLogin reads its token, so it must run
	 * only after loginCallback has set this field.
	 */
	LoginResult sessionResult;

	/**
	 * Assigned in onActivityCreated, not at construction, so the click handler and the callbacks
	 * need that method to have run first.
	 */
	private ApiManager apiClient = null;
	private AppState settings = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "AutoLoginFragment");

		rootView = inflater.inflate(R.layout.auto_login, null);

		messageView = (TextView) rootView.findViewById(R.id.tvAutoLoginMessage);
		// The sign-in bar comes with the login mask, which covers this screen until the login.
		rootView.findViewById(R.id.rlLoginMask).setVisibility(View.VISIBLE);
		// Login starts only on a tap, not when the view is created.
		messageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same preferences file as the callbacks below; a missing token or PIN reads as an
				// empty string.
				SharedPreferences sPref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
				String sessionToken = sPref.getString("SESSION_TOKEN", "");
				String pin = sPref.getString("PIN", "");

				AutoLoginRequest loginData = new AutoLoginRequest();
				loginData.setApiKey(API_KEY);
				loginData.setLoginType(4);
				loginData.setDeviceId(AppUtils.getDeviceId(getActivity()));
				loginData.setPin(pin);
				loginData.setAppVersion(AppUtils.getAppVersion(getActivity()));
				loginData.setProviderId(getResources().getString(R.string.PROVIDER_ID));
				loginData.setSessionToken(sessionToken);
				loginData.setRetryCount(AppUtils.retryCount);
				// The reply arrives in loginCallback, which decides between the start screen and
				// the login page.
				apiClient.userLoginWithDeviceId(getActivity(), loginCallback, loginData);

			}
		});

		return rootView;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "AutoLoginFragment");
		apiClient = ApiManager.getInstance();
		settings = AppState.getInstance(getActivity());

	}
	/**
	 * The request code is not checked, so every permission result this fragment receives leads
	 * either to proceedAfterLogin or to the error dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// One denied result fails the whole request. An empty grantResults array (interrupted or
		// cancelled request) counts as not accepted.
		boolean allAccepted = grantResults.length > 0;

		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				allAccepted = false;
				break;
			}
		}

		if(allAccepted){
			proceedAfterLogin();
		}else{
			showPermissionsError();
		}
	}

	/**
	 * Skips the system prompt when all of AppConstants.PERMISSIONS are already granted; otherwise
	 * the answer comes back through onRequestPermissionsResult with request code 1.
	 */
	void checkPermissionsAndProceed(){
		if(!hasPermissions(getActivity(), AppConstants.PERMISSIONS)){
			requestPermissions(AppConstants.PERMISSIONS, 1);
		}else{
			proceedAfterLogin();
		}
	}

	// Loads the lists enabled in the settings, then opens the start screen
	void proceedAfterLogin(){
		// Each list is fetched with the token from the login reply; the request helpers send
		// nothing when that token is empty.
		if(settings.getAirlinesMode() == 1) requestAirlines(getActivity(), API_KEY, sessionResult.getSessionToken());

		// Mode 1 fetches airports from the server. Mode 0 runs both tasks on the serial executor
		// with the list from loadAirports, so the sync task ends before the cache task starts. Any
		// other mode loads nothing.
		if(settings.getAirportsMode() == 1){
			requestAirports(getActivity(), API_KEY, sessionResult.getSessionToken());
		}else if(settings.getAirportsMode() == 0){
			apiClient.new LoadAirportsByDistanceTask(getActivity()).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()) );
			apiClient.new LoadAirportsByCityTask().executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()) );
		}

		if(settings.getMeetPointMode() == 1) requestMeetPoints(getActivity(), API_KEY, sessionResult.getSessionToken());

		Intent intent = null;
		// A boolean resource picks the start screen: true opens FindACarActivity, false opens
		// BookRideActivity.
		if(getResources().getBoolean(R.bool.FindACar_OnLaunch)){
			intent = new Intent(getActivity(), FindACarActivity.class);
		}else{
			intent = new Intent(getActivity(), BookRideActivity.class);
		}
		getActivity().startActivity(intent);
		// Finishing here removes this screen from the back stack once the start screen is
		// launched.
		getActivity().finish();
	}

	private ApiManager.ResultCallback loginCallback = new ApiManager.ResultCallback(){
		@Override
		public void onResult(ApiResponse response) {
			// Only result code 999 continues the login; any other code shows the failure dialog.
			if (response.getResultCode() == 999) {
				if (response instanceof LoginResult) {
					// When the Play Services check fails, nothing else is done in this callback.
					if(AppUtils.checkPlayServices(getActivity())){
						AppUtils.lastSelectedAirport = getActivity().getPackageName();

						LoginResult result = (LoginResult) response;
						sessionResult = result;

						SharedPreferences sharedPref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						// The token from the reply replaces the stored one, so the next tap sends
						// it; commit writes it synchronously before moving on.
						editor.putString("SESSION_TOKEN", sessionResult.getSessionToken());
						editor.commit();

						// Copies booking step, booker id and linked profiles into static AppUtils
						// fields for other screens, before the menu is built.
						AppUtils.bookingStep = result.getBookingStep();
						AppUtils.bookerId = result.getBookerId();
						AppUtils.linkedProfiles = result.getLinkedProfiles();
						AppUtils.buildNavMenu(getActivity());

						checkPermissionsAndProceed();
					}
				}
			}else{
				// Tapping the dialog button removes the stored token and PIN, so a later read here
				// gets empty strings, then replaces this screen with LoginActivity.
				AppUtils.showMessageDialog(getActivity(), "Error", "Sorry, automatic login failed.\n"+response.getMessage(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						//redirect to login page
						SharedPreferences sPref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
						sPref.edit().remove("SESSION_TOKEN").commit();
						sPref.edit().remove("PIN").commit();

						getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
						getActivity().finish();
					}
				});
			}
		}
	};

	/**
	 * Logs out with the stored token once the dialog button is tapped; loginRedirectCallback
	 * handles the reply.
	 */
	public void showPermissionsError(){
		final ApiManager apiClient = ApiManager.getInstance();
		SharedPreferences sPref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
		final String sessionToken = sPref.getString("SESSION_TOKEN", "");

		AppUtils.showMessageDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						apiClient.userLogout(getActivity(), loginRedirectCallback, API_KEY, sessionToken);
					}
				});
	}

	/**
	 * Clears stored credentials and opens the login page only when logout returns code 999 and the
	 * user cannot log in without a PIN; in every other case it does nothing.
	 */
	private ApiManager.ResultCallback loginRedirectCallback = new ApiManager.ResultCallback(){
		@Override
		public void onResult(ApiResponse response) {
			if (response.getResultCode() == 999) {
				if(!settings.getUser().canLoginWithoutPin()){
					SharedPreferences sPref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
					sPref.edit().remove("SESSION_TOKEN").commit();
					sPref.edit().remove("PIN").commit();
					redirectToLogin();
				}
			}
		}
	};

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity in the task, and
	 * finish closes the current one.
	 */
	public void redirectToLogin(){
		Intent i = new Intent(getActivity(), LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(i);
		getActivity().finish();
	}

	/**
	 * Each request helper sets API_KEY and the token on its request object but passes the apiKey
	 * argument separately to the ApiManager call; an empty token skips the call.
	 */
	public void requestMeetPoints(Context context, String apiKey, String sessionToken) {
		EmailVerificationRequest emailData = new EmailVerificationRequest();
		emailData.setApiKey(API_KEY);
		emailData.setSessionToken(sessionToken);
		if(!sessionToken.equals("")) apiClient.getMeetPointsList(getActivity(), apiKey, sessionToken, emailData);
	}

	public void requestAirlines(Context context, String apiKey, String sessionToken) {
		AirlinesListRequest airlinesData = new AirlinesListRequest();
		airlinesData.setApiKey(API_KEY);
		airlinesData.setSessionToken(sessionToken);

		if(!sessionToken.equals("")) apiClient.getAirlinesList(getActivity(), apiKey, sessionToken, airlinesData);
	}

	public void requestAirports(Context context, String apiKey, String sessionToken) {

		AirportsListRequest airportsData = new AirportsListRequest();
		airportsData.setApiKey(API_KEY);
		airportsData.setSessionToken(sessionToken);

		if(!sessionToken.equals("")) apiClient.getAirportsList(getActivity(), airportsData, null);
	}

	/**
	 * Returns false at the first permission not granted. A null context or null array skips the
	 * loop and counts as granted, as does an empty array.
	 */
	boolean hasPermissions(Context context, String...permssions) {
		if (context != null && permssions != null) {
			for (String permission : permssions) {
				if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
}
