/*
 * Runs the sign-in and new-user registration screen. When the host activity is created, it loads
 * provider settings; `loginCallback` uses that response to show the terms row and, when
 * `AppUtils.retryCount` is 1, to switch both password fields into rule-checked mode. The sign-in,
 * registration, verification-code and profile-choice actions build requests from the form fields
 * and send them through `ApiManager`. Their results reach `verifyCallback` or `registerCallback`,
 * which route each result code to a follow-up dialog or an error message. On success, the session
 * token is stored in shared preferences, user info is pushed back, and `AppUtils` statics are
 * filled. Runtime permissions are then checked before `launchHomeScreen` requests lists according
 * to the `AppState` modes and starts the next activity.
 */
package com.tornelix.gw.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailProfileChoiceRequest;
import com.tornelix.gw.model.EmailVerificationRequest;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.NewUserLoginRequest;
import com.tornelix.gw.model.NewUserProfileChoiceRequest;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UserProfile;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.CardTypeCode;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class LoginFragment extends Fragment {
	/**
	 * Returned by `toString`.
	 */
	private final String tag = "LoginFragment";

	private RelativeLayout rootView = null;
	private ApiManager apiClient = null;
	private String deviceId = null;

	private EditText emailField = null;
	private EditText passwordField = null;
	private TextView forgotPasswordView = null;
	private Button signInButton = null;
	private LinearLayout emailLoginLayout = null;
	private final int visibleCode = 0;
	private final int requestCode = 1;

	/**
	 * `AppState` singleton fetched in `onCreateView`. `sendSessionRequest`, `logoutCallback` and
	 * `launchHomeScreen` read its user and mode values, so it must be set before any API response
	 * arrives.
	 */
	AppState settings = null;

	/**
	 * Holds the dialog most recently opened by `showCustomDialog`; each call replaces it. The
	 * profile-choice listeners dismiss it only if it is still showing.
	 */
	private Dialog dialog = null;

	private LinearLayout newUserLayout = null;
	private Button registerButton = null;
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private EditText emailRegField = null;
	private EditText passwordRegField = null;
	private EditText phoneField = null;

	private LinearLayout autoLoginLayout = null;
	private CheckBox autoLoginCheckbox = null;

    private RelativeLayout termsLayout = null;
	private TextView termsText = null;
	/**
	 * Filled by `loginCallback` from the provider settings. It stays empty when the response
	 * carries a null URL, and both terms screens receive it as the "url" extra.
	 */
	String termsUrl = "";
	boolean termsRequired = false;

	/**
	 * Copied from the provider settings response (`getTotal`) in `loginCallback`.
	 */
	int providerType = 0;
	/**
	 * Default payment method built in `onActivityCreated` and attached to every
	 * `NewUserLoginRequest`, both the first registration and the one re-sent with a verification
	 * code.
	 */
	private PaymentMethod paymentInfo = null;
	private String pendingText = "";
	private DateTimePickerDialog componentHelper = null;

	private Button aboutButton = null;
	private Button newUserAboutButton = null;
	private Button registerNewUserButton= null;
	private Button alreadyRegisteredButton = null;

	LinearLayout passwordRulesLayout = null;

	// Password validation views
	TextView specialCharIcon;
	TextView uppercaseIcon;
	TextView digitIcon;
	TextView lengthIcon;
	/**
	 * Recomputed on every edit of the registration password by the watcher installed in
	 * `loginCallback`. `validateRegistration` reads it only when `AppUtils.retryCount` is 1.
	 */
	boolean passwordValid = false;
	/**
	 * Set from the first success response of either callback. `launchHomeScreen` reads its session
	 * token and web auth URL, so it must be assigned before permissions are checked.
	 */
	LoginResult session;

 	/**
 	 * Inflates the login layout and binds every view this fragment touches. Most clicks go to
 	 * `mainClickListener`, which dispatches on view id. The register button calls
 	 * `onRegisterClicked` directly so the terms gate is applied first. API-dependent fields are
 	 * set later, in `onActivityCreated`.
 	 */
 	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.login, null);

		// Sets up UI elements to hide keyboard when clicked outside of input
		AppUtils.attachHideKeyboardListener(rootView, getActivity());
		AppUtils.setupNavMenuVisibility(rootView, getActivity());

		// Initialize app state
		this.settings = AppState.getInstance(getActivity());

		// Initialize UI elements
		this.emailField = (EditText) rootView.findViewById(R.id.etEmailUser);
		this.passwordField = (EditText) rootView.findViewById(R.id.etPasswordUser);

		this.forgotPasswordView = (TextView) rootView.findViewById(R.id.tvForgot);
		this.aboutButton = (Button) rootView.findViewById(R.id.btnAbout);
		this.newUserAboutButton = (Button) rootView.findViewById(R.id.btnNewUserAbout);
		this.signInButton = (Button) rootView.findViewById(R.id.btnSignIn);

		this.forgotPasswordView.setOnClickListener(mainClickListener);
		this.aboutButton.setOnClickListener(mainClickListener);
		this.newUserAboutButton.setOnClickListener(mainClickListener);
		this.signInButton.setOnClickListener(mainClickListener);

		emailLoginLayout = (LinearLayout) rootView.findViewById(R.id.llEmailLogin);
		newUserLayout = (LinearLayout) rootView.findViewById(R.id.llNewUser);
		registerNewUserButton = (Button) rootView.findViewById(R.id.btnRegisterNewUser);
		registerNewUserButton.setOnClickListener(mainClickListener);
		registerButton = (Button) rootView.findViewById(R.id.btnRegister);
		// Routed through `onRegisterClicked` rather than `mainClickListener` so that unaccepted
		// terms redirect to the terms screen instead of registering.
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onRegisterClicked();
			}
		});

		alreadyRegisteredButton = (Button) rootView.findViewById(R.id.btnAlreadyRegistered);
		alreadyRegisteredButton.setOnClickListener(mainClickListener);

		termsLayout = (RelativeLayout) rootView.findViewById(R.id.llTermsAndConditions);
		autoLoginLayout = (LinearLayout) rootView.findViewById(R.id.llAutoLoginOption);
		autoLoginCheckbox = (CheckBox) rootView.findViewById(R.id.cbAutoLoginCheckbox);

		firstNameField = (EditText) rootView.findViewById(R.id.etFirstNameReg);
		lastNameField = (EditText) rootView.findViewById(R.id.etLastNameReg);
		emailRegField = (EditText) rootView.findViewById(R.id.etEmailUserReg);
		passwordRegField = (EditText) rootView.findViewById(R.id.etPasswordUserReg);
		phoneField = (EditText) rootView.findViewById(R.id.etPhoneReg);

		termsText = (TextView) rootView.findViewById(R.id.tvTermsAndConditions);
		// Opens the terms page for reading only (`showDialog` false); `onRegisterClicked` opens
		// the same activity with `showDialog` true.
		this.termsLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(getActivity(), TermsAndConditionsActivity.class);
				i.putExtra("url", termsUrl);
				i.putExtra("showDialog", false);
				getActivity().startActivity(i);
			}
		});

		// Password validation views
		passwordRulesLayout = (LinearLayout) rootView.findViewById(R.id.llPasswordValidationView);
		specialCharIcon = (TextView) rootView.findViewById(R.id.tvValidationSpecialCharacterIcon);
		uppercaseIcon = (TextView) rootView.findViewById(R.id.tvValidationUppercaseIcon);
		digitIcon = (TextView) rootView.findViewById(R.id.tvValidationDigitIcon);
		lengthIcon = (TextView) rootView.findViewById(R.id.tvValidationLengthIcon);

		return rootView;
	}


	/**
	 * Builds a one-field code-entry dialog for sign-in. OK re-sends the email login request, with
	 * the typed code added, to `verifyCallback`, so another -1200 or -1210 response reopens this
	 * dialog. The message is chosen in order: the server detail if it is non-blank; else a
	 * code-emailed notice if the email field is visible and filled; else an error with the input
	 * hidden.
	 */
	protected void showPinDialog(int responseCode, String responseDetail) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		final EditText pinInput = new EditText(getActivity());
		pinInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		pinInput.setInputType(InputType.TYPE_CLASS_TEXT);
		alertDialog.setView(pinInput);
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Email and password are re-read from the fields when OK is pressed, so the
				// request uses whatever they hold at that moment.
				String deviceCode = pinInput.getText().toString();
				EmailLoginRequest elr = new EmailLoginRequest();
				elr.setApiKey("YOUR_WEBAPI_KEY");
				elr.setEmail(LoginFragment.this.emailField.getText().toString());
				elr.setPassword(LoginFragment.this.passwordField.getText().toString());
				elr.setClientType(4);
				elr.setDeviceId(LoginFragment.this.deviceId);
				elr.setClientVersion(AppUtils.getAppVersion(getActivity()));
				elr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
				elr.setVerificationCode(deviceCode);
				elr.setRetryCount(AppUtils.retryCount);

				// The password is written under "PIN" before sending; `commit` writes
				// synchronously, so the value is stored even if the request fails.
				getActivity().getSharedPreferences(
						"PREFS_FILE" + getString(R.string.app_name), 0)
						.edit()
						.putString("PIN", LoginFragment.this.passwordField.getText().toString()).commit();

				LoginFragment.this.apiClient.sendRequest(getActivity(), LoginFragment.this.verifyCallback, elr);
			}
		});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		);

		AlertDialog d = alertDialog.create();
		d.setView(pinInput);

		// True only in the final branch, where no detail and no usable email exist; the code input
		// is then hidden and only a dismiss button remains.
		boolean pinInputError = false;
		if (responseDetail != null && responseDetail.trim().length() != 0) {
			d.setMessage(responseDetail);
		}
		else if (
				emailField.isShown() && emailField.getText().toString().trim().length() > 0
		) {
			d.setMessage(
					"Your identity has not been verified with this device. \n\n" +
							"A verification code has been emailed to " + emailField.getText().toString().trim());
		} else {
			pinInputError = true;
			d.setMessage("Device not registered.\nUse 'With Email' instead.");
			pinInput.setVisibility(View.GONE);
		}

		TextView textView = new TextView(getActivity());
		textView.setText("Verification Code");
		textView.setPadding(10, 10, 10, 10);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));
		d.setCustomTitle(textView);

		// The dialog must be shown before the button and message views can be found; before `show`
		// the `AlertDialog` content is not yet created and `findViewById` returns null.
		d.show();

		Button positiveButton = (Button) d.findViewById(android.R.id.button1);
		Button negativeButton = (Button) d.findViewById(android.R.id.button2);
		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

		// In the error case, OK is hidden and Cancel is relabelled so that one button simply
		// closes the dialog.
		if (pinInputError) {
			positiveButton.setVisibility(View.GONE);
			negativeButton.setText(getResources().getString(R.string.dialog_ok));
		}

		TextView messageText = (TextView) d.findViewById(android.R.id.message);
		messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Receives the result of `checkPermissions` without looking at the request code. Starting from
	 * `grantResults.length > 0` makes an empty result, as from a cancelled request, count as
	 * denied. For example, [GRANTED, DENIED] stops at the second entry and shows the error instead
	 * of launching.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults
	) {
		boolean allPermissionsGranted = grantResults.length > 0;
		for (int result: grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allPermissionsGranted = false;
				break;
			}
		}

		if (allPermissionsGranted) {
			launchHomeScreen();
		} else {
			showPermissionsError();
		}
	}

	/**
	 * Shows the three-button bottom dialog used when the server reports no profile with this
	 * provider. Callers pass the listeners for each button, and the dialog is kept in `dialog` so
	 * those listeners can dismiss it.
	 */
	public void showCustomDialog(
			Context context,
			String message,
			View.OnClickListener cancelListener,
			View.OnClickListener createListener,
			View.OnClickListener guestListener
	) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		// Anchors the dialog to the bottom centre with no offset.
		wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wmlp.x = 0;
		wmlp.y = 0;

		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
		cancelButton.setOnClickListener(cancelListener);
		Button createButton = (Button) dialog.findViewById(R.id.dialog_btn_create);
		createButton.setOnClickListener(createListener);
		Button guestButton = (Button) dialog.findViewById(R.id.dialog_btn_guest);
		guestButton.setOnClickListener(guestListener);

		TextView messageView = (TextView) dialog.findViewById(R.id.dialog_msg);
		messageView.setText(message);

		dialog.show();
	}


	/**
	 * Builds an `EmailVerificationRequest` carrying the session token and passes it to
	 * `ApiManager.getMeetPointsList`. `launchHomeScreen` calls it when the meet point mode is 1.
	 * An empty token sends nothing; a null token throws `NullPointerException` at the `equals`
	 * call.
	 */
	public void sendEmailVerification(Context context, String apiKey, String sessionToken) {
		EmailVerificationRequest evr = new EmailVerificationRequest();
		evr.setApiKey("YOUR_WEBAPI_KEY");
		evr.setSessionToken(sessionToken);

		if (!sessionToken.equals("")) {
			apiClient.getMeetPointsList(getActivity(), apiKey, sessionToken, evr);
		}
	}

    /**
     * Called when the fragment is first created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags crash reports with the fragment that was on screen.
        Crashlytics.setString("Current Fragment", "LoginFragment");
    }

	/**
	 * Returns false at the first permission not granted and true otherwise. A null context or a
	 * null array skips the check entirely and also yields true.
	 */
	boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission: permissions) {
				if (
						ActivityCompat
								.checkSelfPermission(context, permission)
								!= PackageManager.PERMISSION_GRANTED
				) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * If any permission in `AppConstants.PERMISSIONS` is missing, requests them and leaves the
	 * launch to `onRequestPermissionsResult`; otherwise launches immediately.
	 */
	void checkPermissions() {
		if (!hasPermissions(getActivity(), AppConstants.PERMISSIONS)) {
			requestPermissions(
					AppConstants.PERMISSIONS,
					1
			);
		} else {
			launchHomeScreen();
		}
	}

	/**
	 * The dialog's button does nothing, so after a refusal the user stays on the login screen with
	 * the session already stored.
	 */
	public void showPermissionsError() {
		ApiManager.getInstance();
		getActivity().getSharedPreferences(
				"PREFS_FILE" + getString(R.string.app_name), 0).getString("SESSION_TOKEN", "");
		AppUtils.showMessageDialog(getActivity(), "Permissions Error", "Please go to Settings to review and accept the required permissions. " +
				"Once accepted, please login again.", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * `FLAG_ACTIVITY_CLEAR_TOP` reuses an existing `LoginActivity` in the task and removes the
	 * activities above it; the host is then finished so Back does not return to it.
	 */
	public void returnToLogin() {
		// Explicit intent
		Intent i = new Intent(getActivity(), LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(i);
		getActivity().finish();
	}

	/**
	 * `onResume` treats `AppUtils.isFirstLaunch` as "terms accepted". While terms are required and
	 * not accepted, this opens the terms screen with `showDialog` true and does not register; the
	 * user must press Register again after returning.
	 */
	public void onRegisterClicked() {
        if (termsRequired && !AppUtils.isFirstLaunch) {
            Intent i = new Intent(getActivity(), TermsAndConditionsActivity.class);
            i.putExtra("url", termsUrl);
            i.putExtra("showDialog", true);
            getActivity().startActivity(i);
        }
        else {
            registerUser();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// `apiClient` and `deviceId` are first set here, so every click handler that sends a
		// request depends on this running first. The provider settings result is handled by
		// `loginCallback`.
		super.onActivityCreated(savedInstanceState);

		apiClient = ApiManager.getInstance();
		deviceId = AppUtils.getDeviceId((Context) getActivity());

		apiClient.loadProviderSettings(getActivity(), "YOUR_WEBAPI_KEY", getResources().getString(R.string.PROVIDER_ID), loginCallback);

		AppUtils.lastSelectedAirport = getActivity().getPackageName();

		// Set payment info
		paymentInfo = new PaymentMethod();
		paymentInfo.setPaymentMethodId(0);
		paymentInfo.setDefault(true);
		paymentInfo.setCreditCardType(CardTypeCode.getCardTypeCode("AmericanExpress"));
		paymentInfo.setCreditCardNumber("");
		paymentInfo.setCreditCardHolderName("");
		paymentInfo.setCreditCardExpMonth(0);
		paymentInfo.setCreditCardExpYear(0);
		paymentInfo.setSecurityCode("");
		paymentInfo.setPaymentMethodType(PaymentLookup.getCreditCardId(getActivity()));

		Calendar.getInstance();
	}

	@Override public void onStart() {
		super.onStart();
	}

	public String toString() {
		return tag;
	}

	// HANDLE LOGIN RESPONSES FROM API

	private ApiManager.ResultCallback verifyCallback = new ApiManager.ResultCallback() {
		// Handles results of sign-in, the PIN dialog and the profile-choice listeners. Codes 999,
		// -1100, -1200/-1210 and -607/-608 return early. Every other code shows a message and then
		// clears the password field: for example, -600 shows the invalid-credentials text and
		// empties the password box.
		@Override public void onResult(ApiResponse response) {
			if (
					response.getResultCode() == 999
			) {
				if (response instanceof LoginResult) {
					// Ignores a success that arrives after the activity is gone, since the code
					// below needs its preferences and views.
					if (AppUtils.isActivityActive(getActivity())) {
						session = (LoginResult) response;
						SharedPreferences preferences = getActivity()
								.getSharedPreferences("PREFS_FILE"
										+ getString(R.string.app_name), 0);
						// Token and auto-login flag are saved in two separate commits; later
						// logins read "SESSION_TOKEN" and the flag written from the checkbox.
						preferences.edit().putString("SESSION_TOKEN", session.getSessionToken()).commit();
						boolean checked = autoLoginCheckbox.isChecked();
						preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", checked).commit();
						sendSessionRequest(session.getSessionToken());

						AppUtils.bookingStep = session.getBookingStep();
						AppUtils.bookerId = session.getBookerId();
						AppUtils.linkedProfiles = session.getLinkedProfiles();
						// A null list is replaced by an empty one so `buildNavMenu` and later
						// readers can iterate without a check.
						if(AppUtils.linkedProfiles == null) {
							AppUtils.linkedProfiles = new ArrayList<>();
						}
						AppUtils.buildNavMenu(getActivity());
						checkPermissions();
					}
				}
				return;
			} else if (
					response.getResultCode() == -1100
			) {
				// Offers profile choice: the dialog's create button sends choice 0 through
				// `emailVerifyListener`, and its guest button sends choice 1 through
				// `phoneVerifyListener`.
				showCustomDialog(getActivity(), getResources().getString(R.string.no_profile_with_company), cancelClickListener, emailVerifyListener, phoneVerifyListener);
				return;
			} else if (
                    response.getResultCode() == -1200 ||
					response.getResultCode() == -1210
            ) {
				// Passes the server message as the dialog detail, so a non-blank message replaces
				// the default code-emailed text.
				showPinDialog(requestCode, response.getMessage());
				return;
            } else if (
					response.getResultCode() == -1
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
			} else if (
					response.getResultCode() == -500
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
			} else if (
					response.getResultCode() == -600
			) {
				AppUtils.showMessageDialog(getActivity(),
						"Login",
						"Email Address and/or Passcode are invalid. If you are not registered yet, please go to 'New User'.", null);
			} else if (
					response.getResultCode() == -602
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
			} else if (
					response.getResultCode() == -603
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
			} else if (
					response.getResultCode() == -604
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
			} else if (
				response.getResultCode() == -607 || response.getResultCode() == -608
			) {
				// Shows the server's own message; pressing OK recreates the activity, which resets
				// this fragment and its form.
				AppUtils.showMessageDialog(getActivity(), "Login", response.getMessage(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().recreate();
							}
						});
				return;
			} else if (
					response.getResultCode() == -700
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
			} else if (
					response.getResultCode() == -801
			) {
				// Prompts for an update; OK goes to `marketDialogListener`, which opens the store
				// page for this package.
				AppUtils.showAirportNearbyDialog(getActivity(),
						"Client version " + AppUtils.getAppVersion(getActivity()) + " is not supported.\n" +
								"Press OK to update.", marketDialogListener, null);
			} else if (response.getResultCode() == -1102) {
				AppUtils.showMessageDialog(
						getActivity(), "Login",
						"Sorry, login could not be done. Please contact the provider.", null
				);
			} else if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
				AppUtils.showMessageDialog(
						getActivity(), "Login",
						"Sorry, login failed. " + response.getMessage(), null
				);
			} else {
				AppUtils.showMessageDialog(
						getActivity(), "Login",
						"Sorry, login failed (" + response.getResultCode() + ")", null
				);
			}

			passwordField.getText().clear();
		}
	};



	// HANDLE LOGOUT REQUEST RESPONSE

	private ApiManager.ResultCallback logoutCallback = new ApiManager.ResultCallback() {
		// Only acts on success when the stored user may not log in without a PIN; then it removes
		// the token and stored password and reopens the login activity.
		@Override public void onResult(ApiResponse response) {
			if (
					response.getResultCode() == 999 &&
					!settings.getUser().canLoginWithoutPin()
			) {
				// Remove the stored session and return to the login screen
				SharedPreferences sp = getActivity().getSharedPreferences(
						"PREFS_FILE" + getString(R.string.app_name), 0);

				sp.edit().remove("SESSION_TOKEN").commit();
				sp.edit().remove("PIN").commit();

				returnToLogin();
			}
		}
	};

	// PASSES THROUGH UNNECESSARY RESPONSES FROM API

	private ApiManager.ResultCallback noopCallback = new ApiManager.ResultCallback() {
		// Used by `sendSessionRequest`, whose result needs no handling.
		@Override public void onResult(ApiResponse response) { }
	};

	// SEND UPDATED USER INFO TO API

	private void sendSessionRequest(String sessionToken) {
		UpdateUserInfoRequest uuir = new UpdateUserInfoRequest();
		uuir.setApiKey("YOUR_WEBAPI_KEY");
		uuir.setSessionToken(sessionToken);
		uuir.setUserProfile(settings.getUser());
		uuir.setAppVersion(AppUtils.getAppVersion(getActivity()));
		uuir.setCanLoginWithoutPin(autoLoginCheckbox.isChecked());

		apiClient.updateUserInfo(getActivity(), noopCallback, uuir, false);
	}

	// HANDLE USER INTERACTIONS AND SWITCHES BETWEEN VIEWS

	private View.OnClickListener mainClickListener = new View.OnClickListener() {
		// Dispatches on the clicked view id; ids not listed return without action.
		@Override public void onClick(View v) {
			Intent i;
			FragmentActivity activity;

			switch(v.getId()) {
				case R.id.btnAbout:
					activity = getActivity();
					i = new Intent(getActivity(), CompanyInfoActivity.class);
					activity.startActivity(i);

					break;
				case R.id.btnNewUserAbout:
                    activity = getActivity();
                    i = new Intent(getActivity(), CompanyInfoActivity.class);
                    activity.startActivity(i);

                    break;
				case R.id.btnSignIn:
					// Both values are trimmed, so the stored "PIN" and the sent password have no
					// leading or trailing spaces.
					String userEmail = emailField.getText().toString().trim();
					String userPassword = passwordField.getText().toString().trim();

					// `validateCredentials` shows its own message, so a failed check only needs to
					// stop here.
					if (!validateCredentials(userEmail, userPassword)) { return; }

					// Send email login request
					EmailLoginRequest elr = new EmailLoginRequest();
					elr.setApiKey("YOUR_WEBAPI_KEY");
					elr.setEmail(userEmail);
					elr.setPassword(userPassword);
					elr.setClientType(4);
					elr.setDeviceId(deviceId);
					elr.setClientVersion(AppUtils.getAppVersion(getActivity()));
					elr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
					elr.setRetryCount(AppUtils.retryCount);

					// Stored before the request is sent, so the value persists even if the login
					// then fails.
					getActivity().getSharedPreferences(
							"PREFS_FILE" + getString(R.string.app_name), 0)
							.edit()
							.putString("PIN", userPassword).commit();

					apiClient.sendRequest(getActivity(), verifyCallback, elr);

					break;
				case R.id.tvForgot:
					// Do A Simple Screen Switch
					activity = getActivity();
					// Passes the typed email, or an empty string, to prefill the reset screen.
					String email = "";
					try {
						email = emailField.getText().toString();
					}
					catch (Exception ex) {
					}
					i = new Intent(getActivity(), ResetPasswordActivity.class);
					i.putExtra("USER_EMAIL", email);
					activity.startActivity(i);
					break;
				case R.id.btnRegisterNewUser:
					// Swaps the sign-in form for the registration form; exactly one of the two is
					// visible after either button.
					newUserLayout.setVisibility(View.VISIBLE);
					emailLoginLayout.setVisibility(View.GONE);
					firstNameField.requestFocus();
					break;
				case R.id.btnAlreadyRegistered:
					newUserLayout.setVisibility(View.GONE);
					emailLoginLayout.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					break;
				default:
					return;
			}
		}
	};

	/**
	 * Checks the email first, then the password, and only while each field is visible on screen.
	 * The email must be non-empty and pass `AppUtils.isValidEmail`, and the password must be
	 * non-empty; the first failure shows its message and returns false.
	 */
	private boolean validateCredentials(String userEmail, String userPassword) {

		if (emailField.isShown() && (userEmail.isEmpty() || !AppUtils.isValidEmail(userEmail))) {
			AppUtils.showMessageDialog(getActivity(), "Login", getString(R.string.enter_email), null);
			return false;
		}
		else if (passwordField.isShown() && userPassword.isEmpty()){
			AppUtils.showMessageDialog(getActivity(), "Login", getString(R.string.enter_password), null);
			return false;
		}

		return true;
	}

	/**
	 * Checks first name, last name, email, password, then phone; the first failure shows its
	 * message and returns false. Callers pass trimmed text, so whitespace-only names count as
	 * empty.
	 */
	private boolean validateRegistration(String firstName, String lastName, String email, String password, String phoneNumber) {

		if (firstName.length() == 0) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);
			return false;
		}
		else if (lastName.length() == 0) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);
			return false;
		}
		else if (email.length() == 0 || !AppUtils.isValidEmail(email)) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_email), null);
			return false;
		}

		// With `retryCount` 1, the live rule check in `passwordValid` decides; otherwise the
		// password needs at least 4 characters and must pass `AppUtils.isStrongPassword`. For
		// example, "abc" has 3 characters and shows the enter-password message.
		if (AppUtils.retryCount == 1) {
			if (passwordValid == false) {
				AppUtils.showMessageDialog(getActivity(), "Change Password", getString(R.string.new_pass_does_not_meet_requirements), null);
				return false;
			}
		}
		else {
			if (password.length() >= 0 && password.length() < 4) {
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_password), null);
				return false;
			} else if (!AppUtils.isStrongPassword(password)) {
				AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stronger_password), null);
				return false;
			}
		}

		if (phoneNumber.length() == 0) {
			AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_phone_number), null);
			return false;
		}

		return true;
	}

	/**
	 * Reads the trimmed registration fields, validates them, and sends a `NewUserLoginRequest`
	 * with the default payment method; the reply goes to `registerCallback`.
	 */
	private void registerUser() {
		String firstName = firstNameField.getText().toString().trim();
		String lastName = lastNameField.getText().toString().trim();
		String email = emailRegField.getText().toString().trim();
		String password = passwordRegField.getText().toString().trim();
		String phoneNumber = phoneField.getText().toString().trim();

		if (!validateRegistration(firstName, lastName, email, password, phoneNumber)) { return; }

		// Send new user registration request
		NewUserLoginRequest nulr = new NewUserLoginRequest();
		nulr.setApiKey("YOUR_WEBAPI_KEY");
		nulr.setEmail(email);
		nulr.setFirstName(firstName);
		nulr.setLastName(lastName);
		nulr.setPhone(phoneNumber);
		nulr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
		nulr.setPaymentMethod(paymentInfo);
		nulr.setRetryCount(AppUtils.retryCount);
		nulr.setPassword(password);
		nulr.setClientType(4);
		nulr.setDeviceId(deviceId);
		nulr.setClientVersion(AppUtils.getAppVersion(getActivity()));

		apiClient.sendRequest(getActivity(), registerCallback, nulr);
	}

	/**
	 * Closes the profile-choice dialog without sending anything.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Sends profile choice 0 for the sign-in credentials; the reply returns to `verifyCallback`.
	 * Unlike the sign-in button, this reads the fields untrimmed, and it dismisses the dialog only
	 * after the request is queued.
	 */
	private View.OnClickListener emailVerifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String email = emailField.getText().toString();
			String password = passwordField.getText().toString();

			// Send profile choice request
			EmailProfileChoiceRequest epcr = new EmailProfileChoiceRequest();
			epcr.setProfileChoice(0);
			epcr.setApiKey("YOUR_WEBAPI_KEY");
			epcr.setClientType(4);
			epcr.setDeviceId(deviceId);
			epcr.setEmail(email);
			epcr.setPassword(password);
			epcr.setClientVersion(AppUtils.getAppVersion(getActivity()));
			epcr.setProviderId(getResources().getString(R.string.PROVIDER_ID));

			getActivity().getSharedPreferences(
					"PREFS_FILE" + getString(R.string.app_name), 0)
					.edit()
					.putString("PIN", password).commit();

			apiClient.sendRequest(getActivity(), verifyCallback, epcr);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

    /**
     * Same as `emailVerifyListener` but sends profile choice 1.
     */
    private View.OnClickListener phoneVerifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // Send profile choice request
            EmailProfileChoiceRequest epcr = new EmailProfileChoiceRequest();
            epcr.setProfileChoice(1);
            epcr.setApiKey("YOUR_WEBAPI_KEY");
            epcr.setClientType(4);
            epcr.setDeviceId(deviceId);
            epcr.setEmail(email);
            epcr.setPassword(password);
            epcr.setClientVersion(AppUtils.getAppVersion(getActivity()));
            epcr.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            getActivity().getSharedPreferences(
                    "PREFS_FILE" + getString(R.string.app_name), 0)
                    .edit()
                    .putString("PIN", password).commit();

            apiClient.sendRequest(getActivity(), verifyCallback, epcr);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

	/**
	 * Wired to the create button by `registerCallback`. It sends `NewUserProfileChoiceRequest`
	 * choice 0 built from the untrimmed registration fields, without a payment method, and the
	 * reply returns to `registerCallback`.
	 */
	private View.OnClickListener createProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String firstName = firstNameField.getText().toString();
			String lastName = lastNameField.getText().toString();
			String email = emailRegField.getText().toString();
			String password = passwordRegField.getText().toString();
			String phone = phoneField.getText().toString();

			// Send new user profile choice request
			NewUserProfileChoiceRequest nupcr = new NewUserProfileChoiceRequest();
			nupcr.setProfileChoice(0);
			nupcr.setApiKey("YOUR_WEBAPI_KEY");
			nupcr.setEmail(email);
			nupcr.setFirstName(firstName);
			nupcr.setLastName(lastName);
			nupcr.setPhone(phone);
			nupcr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
			nupcr.setPassword(password);
			nupcr.setClientType(4);
			nupcr.setDeviceId(deviceId);
			nupcr.setClientVersion(AppUtils.getAppVersion(getActivity()));

			apiClient.sendRequest(getActivity(), registerCallback, nupcr);


			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Wired to the guest button by `registerCallback`; identical to `createProfileListener` except
	 * that it sends profile choice 1.
	 */
	private View.OnClickListener guestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String firstName = firstNameField.getText().toString();
			String lastName = lastNameField.getText().toString();
			String email = emailRegField.getText().toString();
			String password = passwordRegField.getText().toString();
			String phone = phoneField.getText().toString();

			// Send new user profile choice request
			NewUserProfileChoiceRequest nupcr = new NewUserProfileChoiceRequest();
			nupcr.setProfileChoice(1);
			nupcr.setApiKey("YOUR_WEBAPI_KEY");
			nupcr.setEmail(email);
			nupcr.setFirstName(firstName);
			nupcr.setLastName(lastName);
			nupcr.setPhone(phone);
			nupcr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
			nupcr.setPassword(password);
			nupcr.setClientType(4);
			nupcr.setDeviceId(deviceId);
			nupcr.setClientVersion(AppUtils.getAppVersion(getActivity()));

			apiClient.sendRequest(getActivity(), registerCallback, nupcr);


			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	private ApiManager.ResultCallback registerCallback = new ApiManager.ResultCallback() {
		// Handles results of registration, the registration code dialog and the new-user profile
		// choice. Success follows the same steps as in `verifyCallback`, but without the
		// activity-alive check. Code -1100 offers create or guest, -1200/-1210 opens
		// `showVerificationDialog`, and other codes show messages; the password is never cleared
		// here.
		@Override public void onResult(ApiResponse response) {
			if (
					response.getResultCode() == 999
			) {
				if (response instanceof LoginResult) {
					session = (LoginResult) response;
					SharedPreferences preferences = getActivity()
							.getSharedPreferences("PREFS_FILE"
									+ getString(R.string.app_name), 0);
					preferences.edit().putString("SESSION_TOKEN", session.getSessionToken()).commit();
					boolean checked = autoLoginCheckbox.isChecked();
					preferences.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", checked).commit();
					sendSessionRequest(session.getSessionToken());

					AppUtils.bookingStep = session.getBookingStep();
					AppUtils.bookerId = session.getBookerId();
					AppUtils.linkedProfiles = session.getLinkedProfiles();
					if(AppUtils.linkedProfiles == null) {
						AppUtils.linkedProfiles = new ArrayList<>();
					}
					AppUtils.buildNavMenu(getActivity());
					checkPermissions();
				}
			} else if (
					response.getResultCode() == -1100
			) {
			    try {
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:", cancelClickListener, createProfileListener, guestListener);
                }
                catch (Exception ex) {
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:", cancelClickListener, createProfileListener, guestListener);
                }
            } else if (
                    response.getResultCode() == -1200 ||
                            response.getResultCode() == -1210
            ) {
				// Asks for the emailed code; the dialog re-sends the whole registration with the
				// code added.
				showVerificationDialog();

			} else if (
					response.getResultCode() == -1
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
				}
			} else if (
					response.getResultCode() == -500
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
				}
			} else if (
					response.getResultCode() == -600
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.", null);
				}

			} else if (
					response.getResultCode() == -602
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
				}
			} else if (
					response.getResultCode() == -603
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
				}

			} else if (
					response.getResultCode() == -604
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
				}

			} else if (
					response.getResultCode() == -700
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
				}

			} else if (
					response.getResultCode() == -801
			) {
				try {
					AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity()) +
							" is not supported.", null);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity()) +
							" is not supported.", null);
				}

			} else if (
					response.getResultCode() == -1100
			) {
				AppUtils.showMessageDialog(getActivity(), "Login", "You do not currently have a profile with our company. Please sign up as a new user", null);

			} else if (response.getResultCode() == -1102) {
				try {
					AppUtils.showMessageDialog(
							getActivity(), "Login",
							"Sorry, login could not be done. Please contact the provider.", null
					);
				}
				catch (Exception ex) {
					AppUtils.showMessageDialog(
							getActivity(), "Login",
							"Sorry, login could not be done. Please contact the provider.", null
					);
				}
			} else {
				// Same fallback rule as in `verifyCallback`: the server message if it is
				// non-blank, otherwise the numeric code.
				try {
					if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
						AppUtils.showMessageDialog(
								getActivity(), "Login",
								"Sorry, login failed. " + response.getMessage(), null
						);
					} else {
						AppUtils.showMessageDialog(
								getActivity(), "Login",
								"Sorry, login failed (" + response.getResultCode() + ")", null
						);
					}
				}
				catch (Exception ex) {
					if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
						AppUtils.showMessageDialog(
								getActivity(), "Login",
								"Sorry, login failed. " + response.getMessage(), null
						);
					} else {
						AppUtils.showMessageDialog(
								getActivity(), "Login",
								"Sorry, login failed (" + response.getResultCode() + ")", null
						);
					}
				}
			}
		}
	};

	private ApiManager.ResultCallback loginCallback = new ApiManager.ResultCallback() {
		// Applies the provider settings requested in `onActivityCreated`; responses that are not a
		// 999 `UserProfile` are ignored. It sets the terms state, `mapZoomLevel` from `getCount`
		// and `retryCount` from `getScore`. When `retryCount` is 1, it also reconfigures both
		// password fields and installs the live rule check used by `validateRegistration`.
		@Override public void onResult(ApiResponse response) {
			if (
					response.getResultCode() == 999 &&
							response instanceof UserProfile
			) {
				UserProfile userProfile = (UserProfile) response;
				providerType = userProfile.getTotal();
				termsRequired = userProfile.isTermsRequired();
                if (termsRequired) {
                    // The terms row is only ever made visible here, never hidden.
                    termsLayout.setVisibility(View.VISIBLE);
                }
				if (userProfile.getTermsUrl() != null) { termsUrl = userProfile.getTermsUrl(); }
				AppUtils.mapZoomLevel = userProfile.getCount();
				AppUtils.retryCount = userProfile.getScore();

				try {
					if (AppUtils.retryCount == 1) {
						passwordField.setHint(getString(R.string.password));
						InputFilter[] FilterArray = new InputFilter[1];
						// `setFilters` replaces every existing filter, so any maxLength set in the
						// layout stops applying; `Integer.MAX_VALUE` leaves length effectively
						// unlimited.
						FilterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
						passwordField.setFilters(FilterArray);
						// Combining the text class with the password variation masks the typed
						// characters.
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

						// Password validation setting
						passwordRegField.setHint(getString(R.string.password));
						passwordRegField.setFilters(FilterArray);
						passwordRegField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						// Shows the rules panel only while the registration password has focus.
						passwordRegField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									passwordRulesLayout.setVisibility(View.VISIBLE);
								}
								else {
									passwordRulesLayout.setVisibility(View.GONE);
								}
							}
						});
						passwordRegField.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// Each change resets `passwordValid` to true, then each failed
								// rule sets it false and marks its icon red. For example,
								// "Passw0rd!" meets all four rules, while "password1" fails the
								// uppercase and special-character rules.
								String password = s.toString();
								// Valid only while every rule below is met
								passwordValid = true;
								// Strictly greater than 6, so seven characters is the minimum;
								// "abcdef" fails.
								if (password.length() > 6) {
									lengthIcon.setText(getString(R.string.validation_checkmark));
									lengthIcon.setTextColor(Color.WHITE);
								}
								else {
									lengthIcon.setText(getString(R.string.validation_x));
									lengthIcon.setTextColor(Color.RED);
									passwordValid = false;
								}
								if (password.matches(".*\\d+.*")) {
									digitIcon.setText(getString(R.string.validation_checkmark));
									digitIcon.setTextColor(Color.WHITE);

								}
								else {
									digitIcon.setText(getString(R.string.validation_x));
									digitIcon.setTextColor(Color.RED);
									passwordValid = false;
								}
								// A password counts as having an uppercase letter when lowercasing
								// changes it, so any character with a lowercase form, not just
								// A–Z, qualifies.
								if (!password.equals(password.toLowerCase())) {
									uppercaseIcon.setText(getString(R.string.validation_checkmark));
									uppercaseIcon.setTextColor(Color.WHITE);
								}
								else {
									uppercaseIcon.setText(getString(R.string.validation_x));
									uppercaseIcon.setTextColor(Color.RED);
									passwordValid = false;

								}
								// Any character other than an ASCII letter, digit or space counts
								// as special, so spaces alone never satisfy this rule.
								if (!password.matches("[A-Za-z0-9 ]*")) {
									specialCharIcon.setText(getString(R.string.validation_checkmark));
									specialCharIcon.setTextColor(Color.WHITE);

								}
								else {
									specialCharIcon.setText(getString(R.string.validation_x));
									specialCharIcon.setTextColor(
											Color.RED);
									passwordValid = false;

								}
							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});
					}
				} catch (Exception ex) { }

			}
		}
	};

	/**
	 * Code-entry dialog for registration. OK reads the untrimmed registration fields and sends a
	 * full `NewUserLoginRequest` with the code to `registerCallback`, so another -1200 or -1210
	 * reopens this dialog. Cancel only closes it.
	 */
	protected void showVerificationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		final EditText pinInput = new EditText(getActivity());
		alertDialog.setView(pinInput);
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String deviceCode = pinInput.getText().toString();
				String firstName = firstNameField.getText().toString();
				String lastName = lastNameField.getText().toString();
				String email = emailRegField.getText().toString();
				String password = passwordRegField.getText().toString();
				String phone = phoneField.getText().toString();

				// Send new user registration request with the verification code
				NewUserLoginRequest nulr = new NewUserLoginRequest();
				nulr.setApiKey("YOUR_WEBAPI_KEY");
				nulr.setEmail(email);
				nulr.setFirstName(firstName);
				nulr.setLastName(lastName);
				nulr.setPhone(phone);
				nulr.setProviderId(getResources().getString(R.string.PROVIDER_ID));
				nulr.setPaymentMethod(paymentInfo);
				nulr.setRetryCount(AppUtils.retryCount);
				nulr.setPassword(password);
				nulr.setClientType(4);
				nulr.setDeviceId(deviceId);
				nulr.setClientVersion(AppUtils.getAppVersion(getActivity()));
				nulr.setVerificationCode(deviceCode);

				apiClient.sendRequest(getActivity(), registerCallback, nulr);

			}
		});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog d = alertDialog.create();
		d.setView(pinInput);

		d.setMessage("Your identity has not been verified with this device. \n\n" + "A verification code has been emailed to " + emailRegField.getText().toString());

		TextView textView = new TextView(getActivity());
		textView.setText("Verification Code");
		textView.setPadding(10, 10, 10, 10);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));
		d.setCustomTitle(textView);

		// Shown before the message view is looked up, because it does not exist until the dialog
		// is created by `show`.
		d.show();

		TextView messageText = (TextView) d.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

    /**
     * Builds an `AirlinesListRequest` with the session token and hands it to
     * `ApiManager.getAirlinesList`; `launchHomeScreen` calls it when the airlines mode is 1. An
     * empty token sends nothing.
     */
    public void sendTextVerification(Context context, String apiKey, String sessionToken) {
        AirlinesListRequest alr = new AirlinesListRequest();
        alr.setApiKey("YOUR_WEBAPI_KEY");
        alr.setSessionToken(sessionToken);

        if (!sessionToken.equals("")) {
            apiClient.getAirlinesList(getActivity(), apiKey, sessionToken, alr);
        }
    }

	/**
	 * Runs once permissions are granted, using the session from a success response. It requests
	 * airlines, airports and meet points according to the `AppState` modes. It then opens the
	 * find-a-car or book-ride activity, chosen by a boolean resource, and finishes the host so
	 * Back does not return to login.
	 */
	void launchHomeScreen() {
		try {
			// Any exception while reading the web auth URL is swallowed, so launching goes on
			// without it.
			AppUtils.webAuthUrl = session.getWebAuthUrl();
		}
		catch (Exception ex) { }

		if (settings.getAirlinesMode() == 1) {
            sendTextVerification(getActivity(), "YOUR_WEBAPI_KEY", session.getSessionToken());
        }

		if (
				settings.getAirportsMode() == 1
		) {
		    sendSmsVerification(getActivity(), "YOUR_WEBAPI_KEY", session.getSessionToken());
		} else if (settings.getAirportsMode() == 0) {
			// With airports mode 0, both tasks run on the serial executor, so the city task starts
			// only after the distance task ends. Each task gets its own result from
			// `AppUtils.loadAirports`.
			apiClient.new LoadAirportsByDistanceTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()));
			apiClient.new LoadAirportsByCityTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, AppUtils.loadAirports(getActivity()));
		}

		if (
				settings.getMeetPointMode() == 1
		) {
			sendEmailVerification(getActivity(), "YOUR_WEBAPI_KEY", session.getSessionToken());
		}

        if (getResources().getBoolean(R.bool.FindACar_OnLaunch))
        {
            getActivity().startActivity((new Intent(getActivity(), FindACarActivity.class)));
        }
        else
        {
            getActivity().startActivity((new Intent(getActivity(), BookRideActivity.class)));
        }

		getActivity().finish();
	}

	/**
	 * Tries the store app's market link first; if no activity handles it, an
	 * `ActivityNotFoundException` triggers the fallback to the web store page for the same
	 * package.
	 */
	private DialogInterface.OnClickListener marketDialogListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String appPackageName = getActivity().getPackageName();
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + appPackageName))
						);
					} catch (ActivityNotFoundException anfe) {
						startActivity(
								new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName))
						);
					}
				}
			};



    /**
     * Builds an `AirportsListRequest` with the session token and sends it via `getAirportsList`
     * with no result callback; `launchHomeScreen` calls it when the airports mode is 1. An empty
     * token sends nothing.
     */
    public void sendSmsVerification(Context context, String apiKey, String sessionToken) {
        AirportsListRequest airListReq = new AirportsListRequest();
        airListReq.setApiKey("YOUR_WEBAPI_KEY");
        airListReq.setSessionToken(sessionToken);

        if (!sessionToken.equals("")) {
            apiClient.getAirportsList(getActivity(), airListReq, null);
        }
    }

    @Override
    public void onResume() {
		super.onResume();

		// Runs on every return from the terms screen, so the label reflects
		// `AppUtils.isFirstLaunch`, the same flag `onRegisterClicked` uses as the acceptance
		// check.
		if (AppUtils.isFirstLaunch) {
			termsText.setTextColor(getResources().getColor(R.color.green));
			termsText.setText("Terms & Conditions accepted");
		}
		else {
			termsText.setTextColor(getResources().getColor(R.color.red));
			termsText.setText("Please accept the Terms & Conditions...");
		}
	}

	@Override
	public void onPause() {
		// Remove keyboard.
		AppUtils.hideKeyboard(getActivity());
		super.onPause();
	}
}
