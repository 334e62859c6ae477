/*
 * Collects a new password twice, plus the current password in change mode, checks them and sends
 * an UpdatePasswordRequest through the ApiManager singleton. The shared AppUtils.retryCount
 * chooses the mode: 1 turns on the live rule checklist and the current-password field, and the
 * Done item sends 0 to resetPassword and any other value to changePassword. onCreateView binds the
 * views, but passwordApi and sessionToken are only set in onActivityCreated, so the menu actions
 * rely on that method having run. The text watcher keeps passwordValid up to date, and
 * validateCurrentPassword reads it before a change is sent. One resultCallback handles the reply
 * in both modes.
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.UpdatePasswordRequest;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

public class ChangePasswordFragment extends Fragment{
	
	private View rootView;
	private EditText newPasswordField;
	private EditText reEnterPasswordField;
	private TextView newPasscodeLabel;
	private TextView reNewPasscodeLabel;
	private LinearLayout currentPasswordLayout;
	private EditText currentPasswordField;
	/**
	 * Returned by toString in place of the default class-and-hash text.
	 */
	private final String tag = "ChangePasswordFragment";
	LinearLayout validationLayout;
	TextView specialCharacterIcon;
	TextView upperCaseIcon;
	TextView digitIcon;
	TextView lengthIcon;
	private ApiManager passwordApi;
    private String sessionToken;
    /**
     * True only while the new password text passes all four checklist rules. The text watcher
     * attached in onCreateView writes it, and validateCurrentPassword reads it. It stays false if
     * that watcher is never attached.
     */
    boolean passwordValid;
    
    public ChangePasswordFragment() {
	    rootView = null;
	    newPasswordField = null;
	    reEnterPasswordField = null;
	    newPasscodeLabel = null;
	    reNewPasscodeLabel = null;
	    currentPasswordLayout = null;
	    currentPasswordField = null;
	    validationLayout = null;
	    specialCharacterIcon = null;
	    passwordApi = null;
	    sessionToken = null;
	    passwordValid = false;
    }
 
    /**
     * Reset-mode check that stops at the first failing rule and shows that rule's message in a
     * dialog. The rules, in order, are: new password shorter than 4 characters, re-entered
     * password shorter than 4, the two differ, and AppUtils.isStrongPassword rejects it. For
     * example "abc" fails the first rule even when both fields match, and "abcd" with "abce" fails
     * on the mismatch. Returns true only when all rules pass; every failure returns false after
     * the dialog.
     */
    private boolean validateNewPassword(String nPass, String aPass) {
		int messageId = 0;
		FragmentActivity sourceActvity = null;
		String contextTitle = "Change Password";
		
		if (nPass.length() >= 0 && nPass.length() < 4) {
			sourceActvity = getActivity();
			messageId = R.string.enter_new_password;
		} else if (aPass.length() >= 0 && aPass.length() < 4) {
			sourceActvity = getActivity();
			messageId = R.string.enter_re_new_password;
		} else if(!nPass.equals(aPass)){
			sourceActvity = getActivity();
			messageId = R.string.equals_password;
		} else {
			if(AppUtils.isStrongPassword(nPass)){
				return true;
			}
			else{
				sourceActvity = getActivity();
				messageId = R.string.enter_stronger_password;
				// Only the strength failure uses the host activity's title for its dialog; the
				// other failures keep the fixed "Change Password" title.
				contextTitle = getActivity().getTitle().toString();
			}
		}

		DialogInterface.OnClickListener actionMessageClickListener = null;
		AppUtils.showMessageDialog(sourceActvity, contextTitle, getString(messageId), actionMessageClickListener);
		return false;
	}
    
    
    /**
     * Change-mode check, also stopping at the first failure. The two new entries must match, the
     * current-password field must not be empty, and passwordValid must be true. No minimum length
     * is checked here; length is covered only through the checklist's more-than-6 rule folded into
     * passwordValid.
     */
    private boolean validateCurrentPassword(String etNPass, String etAPass) {
		int messageId = 0;
		FragmentActivity sourceActvity = null;
		String contextTitle = "Change Password";
		if (!etNPass.equals(etAPass)) {
			sourceActvity = getActivity();
			messageId = R.string.equals_password;
		} else if (currentPasswordField.length()==0) {
			sourceActvity = getActivity();
			messageId = R.string.enter_current_password;
		} else {
			if(passwordValid)
				return true;
			else {
				sourceActvity = getActivity();
				messageId = R.string.new_pass_does_not_meet_requirements;
			}
		}

		DialogInterface.OnClickListener actionMessageClickListener = null;
		AppUtils.showMessageDialog(sourceActvity, contextTitle, getString(messageId), actionMessageClickListener);
		return false;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Crashlytics.setString("Current Fragment", "ChangePasswordFragment");

        // Inflated with no parent, so the layout root's own layout parameters are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.change_password, null);
        AppUtils.attachHideKeyboardListener(rootView, getActivity());
		AppUtils.setupNavMenuVisibility(rootView, getActivity());
            
        newPasswordField = (EditText) rootView.findViewById(R.id.etNewPassword);

        // The checklist exists only in change mode (retryCount 1). These listeners use
        // validationLayout and the icon fields, which are assigned further down this method, so
        // those assignments must stay here, before any focus or text event can reach the
        // listeners.
        if(AppUtils.retryCount == 1) {
	        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The rule checklist is visible only while the new password field has focus.
					validationLayout.setVisibility(hasFocus?View.VISIBLE:View.GONE);
				}
	        });

	        newPasswordField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// The length rule runs first and is the only rule that can set passwordValid
					// to true; each later rule that fails sets it back to false, so the flag ends
					// true only when all four pass. For example "Abc12!x" (7 characters) passes
					// every rule, while "abc12!xy" fails only the uppercase rule and leaves the
					// flag false.
					String text = s.toString();
					// The password is valid only when every rule below passes
					if(text.length() > 6) {
						// More than 6 means at least 7 characters.
						lengthIcon.setText(getString(R.string.validation_checkmark));
						lengthIcon.setTextColor(Color.WHITE);
						passwordValid = true;
					}
					else {
						lengthIcon.setText(getString(R.string.validation_x));
						lengthIcon.setTextColor(Color.RED);
						passwordValid = false;
					}
                      
					// Passes when at least one digit appears anywhere in the text.
					if(text.matches(".*\\d+.*")) {
						digitIcon.setText(getString(R.string.validation_checkmark));
						digitIcon.setTextColor(Color.WHITE);
					}
					else {
						digitIcon.setText(getString(R.string.validation_x));
						digitIcon.setTextColor(Color.RED);
						passwordValid = false;
					}
                      
					// Passes when lowercasing changes the text, that is, when it holds at least
					// one character with a lowercase form, such as an uppercase letter.
					if(!text.equals(text.toLowerCase())) {
						upperCaseIcon.setText(getString(R.string.validation_checkmark));
						upperCaseIcon.setTextColor(Color.WHITE);
					}
					else {
						upperCaseIcon.setText(getString(R.string.validation_x));
						upperCaseIcon.setTextColor(Color.RED);
						passwordValid = false;
					}
                      
					// Passes when any character is outside ASCII letters, digits and space, so a
					// space alone does not count as special but an accented letter does.
					if(!text.matches("[A-Za-z0-9 ]*")) {
						specialCharacterIcon.setText(getString(R.string.validation_checkmark));
						specialCharacterIcon.setTextColor(Color.WHITE);
					}
					else {
						specialCharacterIcon.setText(getString(R.string.validation_x));
						specialCharacterIcon.setTextColor(Color.RED);
						passwordValid = false;
					}
				}
	
	        });
		}
            
        reEnterPasswordField = (EditText) rootView.findViewById(R.id.etReEnterPswd);
        currentPasswordLayout = (LinearLayout) rootView.findViewById(R.id.llCurrentPassword);
        currentPasswordField = (EditText) rootView.findViewById(R.id.etCurrentPassword);
        reNewPasscodeLabel = (TextView) rootView.findViewById(R.id.tvReNewPasscode);
        newPasscodeLabel = (TextView) rootView.findViewById(R.id.tvNewPasscode);
        validationLayout = (LinearLayout) rootView.findViewById(R.id.llPasswordValidationView);
        specialCharacterIcon = (TextView) rootView.findViewById(R.id.tvValidationSpecialCharacterIcon);
        upperCaseIcon = (TextView) rootView.findViewById(R.id.tvValidationUppercaseIcon);
        digitIcon = (TextView) rootView.findViewById(R.id.tvValidationDigitIcon);
        lengthIcon = (TextView) rootView.findViewById(R.id.tvValidationLengthIcon);
        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.reset_password_menu, menu);

	    super.onCreateOptionsMenu(menu, inflater);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
	        // Any retryCount other than 0, not only 1, goes to changePassword.
	        case R.id.menu_done:
	        	if(AppUtils.retryCount == 0)      //Its Reset Password case, not Change Password case
	        		resetPassword();
	        	else
	        		changePassword();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(menuItem);
	    }
	}

	/**
	 * Sends the new and current passwords together with retryCount and the stored session token;
	 * the reply arrives in resultCallback. passwordApi and sessionToken are null until
	 * onActivityCreated has run.
	 */
	public void changePassword() {
		
		String newPass = newPasswordField.getText().toString();
		String reNewPass = reEnterPasswordField.getText().toString();
		String currentPass = currentPasswordField.getText().toString();
		
		if (!validateCurrentPassword(newPass, reNewPass)) {
			return;
		}
		
		SharedPreferences previousCredentials = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), Context.MODE_PRIVATE);
    	
    	UpdatePasswordRequest updatePassRequest = new UpdatePasswordRequest();
    	updatePassRequest.setApiKey("API_KEY_PLACEHOLDER");
    	updatePassRequest.setSessionToken(sessionToken);
    	updatePassRequest.setNewPassword(newPass);
    	updatePassRequest.setRetryCount(AppUtils.retryCount);
    	updatePassRequest.setCurrentPassword(currentPass);
    	passwordApi.updateUserPassword(getActivity(), resultCallback, updatePassRequest);
	}
	
	
	/**
	 * Builds the same request as changePassword but leaves out the current password and the retry
	 * count, and it is gated by validateNewPassword instead of validateCurrentPassword.
	 */
	public void resetPassword() {
		
		String newPass = newPasswordField.getText().toString();
		String reNewPass = reEnterPasswordField.getText().toString();
		if (!validateNewPassword(newPass, reNewPass)) {
			return;
		}

		SharedPreferences previousCredentials = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), Context.MODE_PRIVATE);
    	
    	UpdatePasswordRequest updatePassRequest = new UpdatePasswordRequest();
    	updatePassRequest.setApiKey("API_KEY_PLACEHOLDER");
    	updatePassRequest.setSessionToken(sessionToken);
    	updatePassRequest.setNewPassword(newPass);
    	passwordApi.updateUserPassword(getActivity(), resultCallback, updatePassRequest);
	}
	
	/**
	 * Shared reply handler for both modes. A result code of 999 shows the password_change message
	 * and finishes the host activity when the dialog button is clicked. Any other code shows
	 * password_not_change with no action, so the form stays open for another try.
	 */
	private ApiManager.ResultCallback resultCallback = new ApiManager.ResultCallback() {
		
		@Override
		public void onResult(ApiResponse apiResponse) {
			int i = apiResponse.getResultCode();
            if (i == 999)
            	AppUtils.showMessageDialog(getActivity(), 
    					   "Change Password",
    					   getString(R.string.password_change),
    					   new DialogInterface.OnClickListener() {
    									@Override
    							public void onClick(DialogInterface dialog, int which) {
    								
    								getActivity().finish();
    							}
    					   });
            else
            	AppUtils.showMessageDialog(getActivity(), 
  					   "Change Password",
    					   getString(R.string.password_not_change),
    					   null);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().setTitle(R.string.change_password);
		// Without this call onCreateOptionsMenu is never invoked, and the Done item does not
		// appear.
		setHasOptionsMenu(true);
		
		// The menu actions need this to be assigned before they can send a request.
		passwordApi = ApiManager.getInstance();
		
		if(AppUtils.retryCount == 1) {
	        currentPasswordLayout.setVisibility(View.VISIBLE);
	        
			// A single LengthFilter of Integer.MAX_VALUE replaces any filters set by the layout,
			// so in change mode both new-password fields accept any length.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
			newPasswordField.setFilters(FilterArray);
			reEnterPasswordField.setFilters(FilterArray);
			
			// Input type: TYPE_TEXT_VARIATION_PASSWORD
			newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			reEnterPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			newPasswordField.setHint(getString(R.string.required));
			reEnterPasswordField.setHint(getString(R.string.re_required));
			
			newPasscodeLabel.setText(getString(R.string.new_password));
			reNewPasscodeLabel.setText(getString(R.string.new_password));
		}
		
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				"PREFS_FILE"+getString(R.string.app_name), Context.MODE_PRIVATE);
		// Holds an empty string when no token was saved, and that empty value is sent with the
		// request as is.
		sessionToken = sharedPref.getString("SESSION_TOKEN", "");
			
			// When AppUtils.isRequestInProgress is set, the forced-reset notice is shown once, and
			// the flag is then cleared so a later onActivityCreated does not show it again.
			if(AppUtils.isRequestInProgress){
				AppUtils.showMessageDialog(
						getActivity(), 
						getString(R.string.app_name), 
						getString(R.string.force_reset_password_message), 
						null);
				
				AppUtils.isRequestInProgress = false;
			}
	}
	
	@Override
    public String toString(){
    	return tag;
    }
	
}
