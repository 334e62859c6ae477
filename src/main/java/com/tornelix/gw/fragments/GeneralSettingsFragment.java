/*
 * Shows the signed-in user's profile for editing and saves it back through ApiManager.
 * onActivityCreated reads the session token from the app's private SharedPreferences and requests
 * the profile; profileListener fills the fields and restores both switches from the same
 * preferences file. Saving from the options menu runs saveSettings, which validates the input,
 * copies it into the loaded profile and sends an update; saveListener then writes the two switch
 * preferences and closes the activity from a dialog. Saving is a silent no-op until the profile
 * response has arrived.
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.NameValue;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UserProfile2;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

public class GeneralSettingsFragment extends Fragment {

	private final String tag = "GeneralSettingsFragment";
	private ApiManager apiClient = null;
	/**
	 * Filled from the "SESSION_TOKEN" preference in onActivityCreated; it stays empty until then
	 * and is sent with both the load and the update requests.
	 */
	private String sessionToken = "";
	
	private View rootView = null;
	private EditText firstNameInput = null;
	private EditText lastNameInput = null;
	private EditText phoneInput = null;
	private EditText altPhoneInput = null;
	private TextView emailText = null;
	/**
	 * Null until profileListener gets a 999 Result; saveSettings edits and sends this same object,
	 * so it must be loaded before any save can proceed.
	 */
	private UserProfile2 userProfile = null;
	private Switch autoLoginSwitch = null;
	private Switch showRecentSwitch = null;
	private RelativeLayout autoLoginRow = null;
	private RelativeLayout recentLocationsRow = null;
	
	/**
	 * Checks the fields in a fixed order (first name, last name, phone, email) and reports only
	 * the first empty one, so two blank fields give a single dialog. The callers pass trimmed
	 * text, so a field holding only spaces counts as empty.
	 */
	private boolean validateFields(String firstName, String lastName,  
			String phoneNumber, String altPhoneNumber, String email){
		if (firstName.length() == 0){
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_first_name), null);
			return false;	
		} else if (lastName.length() == 0){
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_last_name), null);
			return false;
		} else if (phoneNumber.length() == 0){
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_phone_number), null);
			return false;
		} else if (email.length() == 0){
			AppUtils.showMessageDialog(getActivity(), "Settings", getString(R.string.enter_email), null);
			return false;
		} else {		
			return true;
		}
	}

	/**
	 * Reads the trimmed field text, validates it, copies it into userProfile and builds an
	 * UpdateUserInfoRequest; the outcome arrives asynchronously in saveListener.
	 */
	private void saveSettings(){		
		String firstName = firstNameInput.getText().toString().trim();
		String lastName = lastNameInput.getText().toString().trim();
		String phoneNumber = phoneInput.getText().toString().trim();	
		String email = emailText.getText().toString().trim();
		String altPhoneNumber = altPhoneInput.getText().toString().trim();
		// The null check comes first, so while the profile is still loading the short-circuit
		// skips validation and no dialog appears.
		if (userProfile == null || !validateFields(firstName, lastName, phoneNumber, altPhoneNumber, email)){
			return;
		} else {
			userProfile.setFirstName(firstName);
			userProfile.setLastName(lastName);
			userProfile.setEmailAddress(email);
			userProfile.setUserPhoneNumber(phoneNumber);
			userProfile.setDevicePhoneNumber(altPhoneNumber);
			// The switch states are written both onto the profile and directly onto the request.
			userProfile.setCanLoginWithoutPin(autoLoginSwitch.isChecked());
			userProfile.setShowRecentLocations(showRecentSwitch.isChecked());
			UpdateUserInfoRequest infoRequest = new UpdateUserInfoRequest();
			infoRequest.setApiKey("YOUR_API_KEY");
			infoRequest.setSessionToken(sessionToken);
			infoRequest.setUserProfile(userProfile);
			infoRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
			infoRequest.setCanLoginWithoutPin(autoLoginSwitch.isChecked());
			infoRequest.setShowRecentLocations(showRecentSwitch.isChecked());
			apiClient.updateUserInfo(getActivity(), saveListener, infoRequest, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.crashlytics.android.Crashlytics.setString("Current Fragment", "GeneralSettingsFragment");
		//Pan the window so the focused field stays visible above the keyboard
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The whole screen is inflated here; the views it holds are filled later by
		// profileListener.
		rootView = inflater.inflate(R.layout.general_settings, null);
		firstNameInput = (EditText)rootView.findViewById(R.id.etFirstNameInfo);
		lastNameInput = (EditText)rootView.findViewById(R.id.etLastNameInfo);
		phoneInput = (EditText)rootView.findViewById(R.id.etPhoneInfo);
		emailText = (TextView)rootView.findViewById(R.id.tvEmailUserInfo);
		emailText.setEnabled(true);
		emailText.setTextColor(Color.parseColor("#646464"));
		altPhoneInput = (EditText)rootView.findViewById(R.id.etAltPhoneInfo);
		autoLoginSwitch = (Switch)rootView.findViewById(R.id.switchAutoLogin);
		showRecentSwitch = (Switch)rootView.findViewById(R.id.switchShowRecentLocations);
		autoLoginRow = (RelativeLayout)rootView.findViewById(R.id.rlAutomaticLogin);
		recentLocationsRow = (RelativeLayout)rootView.findViewById(R.id.rlShowRecentLocations);
		
		// The auto-login row is always shown, while the recent-locations row changes only when the
		// flag is 1; otherwise it keeps the visibility given in the layout.
		autoLoginRow.setVisibility(View.VISIBLE);
		//Recent locations option is only shown when the app state enables it
		if (AppState.getInstance(getContext()).getRecentLocationsFlag() == 1){
			recentLocationsRow.setVisibility(View.VISIBLE);
		}
		
		AppUtils.attachHideKeyboardListener(rootView, getActivity());	
		AppUtils.setupNavMenuVisibility(rootView, getActivity());
		// Lets an email address longer than the view scroll inside the TextView.
		emailText.setMovementMethod(new ScrollingMovementMethod());
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the save item that onOptionsItemSelected maps to saveSettings.
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			saveSettings();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so the save item would not
		// appear.
		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.info_general));
		//Get user info from the API
		apiClient = ApiManager.getInstance();
		// The file name is built from app_name; both listeners rebuild the same name, so the keys
		// read here and written on save refer to one file.
		final String PREFS_FILE = "PREFS_FILE" + getString(R.string.app_name);
		SharedPreferences settings = 
				getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		sessionToken = settings.getString("SESSION_TOKEN", "");
		NameValue nameValue = new NameValue();
		nameValue.setKey("YOUR_API_KEY");
		nameValue.setValue(sessionToken);
		// The response is delivered to profileListener.
		apiClient.getUserInfo(getActivity(), profileListener, nameValue, true);
	}
	
	/**
	 * On code 999 with a Result, stores the content as userProfile and fills the text fields from
	 * it. A 999 response that is not a Result changes nothing, and any other code shows the server
	 * message or a generic error when the message is null or blank.
	 */
	private ApiManager.ResultCallback profileListener = new ApiManager.ResultCallback(){
		@Override
		public void onResult(ApiResponse result) {
			// Successful response
			if (result.getResultCode() == 999) {			
				if(result instanceof Result){
					Result response = 
							(Result)result;	
					GeneralSettingsFragment.this.userProfile = response.getContent();
					firstNameInput.setText(response.getContent().getFirstName());
					lastNameInput.setText(response.getContent().getLastName());
					phoneInput.setText(response.getContent().getUserPhoneNumber());
					altPhoneInput.setText(response.getContent().getDevicePhoneNumber());
					emailText.setText(response.getContent().getEmailAddress());
					SharedPreferences settings = getActivity().getSharedPreferences
							("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
					// The switch states come from local preferences, not from the loaded profile;
					// absent keys default to false, so on a first run both switches start off.
					boolean autoLogin = settings.getBoolean("CAN_LOGIN_WIHOUT_PIN", false);
					boolean showRecent = settings.getBoolean("SHOW_RECENT_LOCATIONS", false);
					//Auto login switch settings
					if (autoLogin){
						autoLoginSwitch.setChecked(true);
					} else {
						autoLoginSwitch.setChecked(false);
					}
					//Recent locations switch settings
					if (showRecent){
						showRecentSwitch.setChecked(true);
					} else {
						showRecentSwitch.setChecked(false);
					}
				}
			} else {
				if (result.getMessage() == null || result.getMessage().trim().length() == 0){
					AppUtils.showMessageDialog(getActivity(),"Settings", "An error occured", null);
				} else {
					AppUtils.showMessageDialog(getActivity(),"Settings", result.getMessage(), null);
				}
			}
		}

	};
		
	/**
	 * Runs after updateUserInfo; on success it mirrors the two switch settings into local
	 * preferences, then shows a dialog either way.
	 */
	private ApiManager.ResultCallback saveListener = new ApiManager.ResultCallback(){
		@Override
		public void onResult(ApiResponse result) {
			if (result.getResultCode() == 999){
				AppState currentState = AppState.getInstance(getActivity());
				//Save settings into the apps shared preferences file too
				final String PREFS_FILE = "PREFS_FILE" + getString(R.string.app_name);
				SharedPreferences settings = 
						getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				
				// These values are taken from AppState's current user, not from the switches or
				// from userProfile.
				boolean autoLogin = currentState.getUser().canLoginWithoutPin();
				boolean showRecent = currentState.getUser().getShowRecentLocations();
				// Each preference is written in its own edit and committed synchronously before
				// the dialog is shown.
				settings.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", autoLogin).commit();
				settings.edit().putBoolean("SHOW_RECENT_LOCATIONS", showRecent).commit();

				// Success and failure both call finish() on getActivity() when the dialog button is pressed.
				AppUtils.showMessageDialog(getActivity(),"Settings", "Settings successfully saved.", 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//Close the activity
						getActivity().finish();	
					}			
				});
			} else {
				AppUtils.showMessageDialog(getActivity(),"Settings", "Settings did not save.", 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						//Close the activity
						getActivity().finish();	
					}			
				});
			}
		}
		
	};
	
	@Override
	public String toString(){
		// Returns the fixed tag string rather than the default object description.
		return tag;
	}

}
