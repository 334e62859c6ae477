/*
 * Shows the main menu as up to eight tiles or as a list, chosen by the isTilesMenu boolean
 * resource, and runs start-up and sign-out work around it. onCreateView keeps the views.
 * onActivityCreated then loads the API client, the stored session token and AppState, which the
 * menu builders, callbacks and requests all read, so it must come first. Each onResume checks
 * permissions and, once they are held, runs the start-up tasks, whose replies reach the callback
 * fields. Logout either shows a login mask for one-tap re-login or clears the stored credentials
 * and returns to the login screen.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.adapter.MainMenuAdapter;
import com.tornelix.gw.entity.MainMenuEntry;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.AutoLoginRequest;
import com.tornelix.gw.model.EmailVerificationRequest;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends Fragment {

    /**
     * Tag written to Crashlytics as the current fragment and returned by toString.
     */
    final private String fragmentTag = "MainMenuFragment";
    /**
     * Number of tile slots, matching the eight rows of tileViewIds. setupTiles can add at most
     * eight tiles, so addTile never indexes past the last row.
     */
    final private int maxTiles = 8;

    ListView menuList;
    /**
     * Static, so the list outlives this fragment. buildMenuItems fills it only while it is empty,
     * and every later instance in the process reuses the entries already built.
     */
    public static ArrayList<MainMenuEntry> menuItems = new ArrayList<>();
    MainMenuAdapter adapter;

    // Container, icon and title view ids of each tile slot
    private int[][] tileViewIds = new int[][] {
            {R.id.rlElement1, R.id.ivIconElement1, R.id.tvTitleElement1},
            {R.id.rlElement2, R.id.ivIconElement2, R.id.tvTitleElement2},
            {R.id.rlElement3, R.id.ivIconElement3, R.id.tvTitleElement3},
            {R.id.rlElement4, R.id.ivIconElement4, R.id.tvTitleElement4},
            {R.id.rlElement5, R.id.ivIconElement5, R.id.tvTitleElement5},
            {R.id.rlElement6, R.id.ivIconElement6, R.id.tvTitleElement6},
            {R.id.rlElement7, R.id.ivIconElement7, R.id.tvTitleElement7},
            {R.id.rlElement8, R.id.ivIconElement8, R.id.tvTitleElement8},
    };
    /**
     * Root of the inflated layout. Tile slots, the login mask and the list are all looked up under
     * it, so onCreateView must set it before setupTiles, addTile or showListMenu run.
     */
    private RelativeLayout rootView = null;
    /**
     * Holder found by the id llElements78. setupTiles makes it visible first and sets it to GONE
     * when fewer than seven tiles were added.
     */
    private LinearLayout elementsLayout = null;
    private ApiManager apiClient = null;
    /**
     * Read once from shared preferences in onActivityCreated. An empty value means no stored
     * session, and the refresh and list requests are then skipped.
     */
    private String sessionToken = "";
    /**
     * Set in onActivityCreated. Its mode flags decide which tiles and list entries appear and
     * which start-up requests are sent.
     */
    private AppState config = null;
    /**
     * Index of the next free tile slot, as a row of tileViewIds. setupTiles resets it to 0 and
     * each addTile call advances it by one, so after setup it equals the number of tiles shown.
     */
    private int tileIndex = 0;
    /**
     * True until the first runStartupTasks call ends. onResume runs the tasks again each time, but
     * this flag limits the meet point, airport and airline requests to one time per fragment
     * instance.
     */
    private boolean initialLoad = true;

    ImageView providerInfoButton = null;
    /**
     * Overlay shown after a logout when the user may sign in without a PIN. While it is shown, the
     * logout menu item is hidden.
     */
    RelativeLayout loginMask = null;
    /**
     * Tapping it signs in again with the token and PIN kept in shared preferences.
     */
    TextView autoLoginMessage = null;
    final int loginMode = 1;

    /**
     * Handles the reply to the device-id login request sent when autoLoginMessage is tapped.
     */
    private ApiManager.ResultCallback loginCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(final ApiResponse response) {
            // 999 is the success code throughout this file. On success nothing happens unless the
            // reply is a LoginResult and the Play services check passes.
            if (response.getResultCode() == 999) {
                if (response instanceof LoginResult) {
                    if (AppUtils.checkPlayServices(getActivity())) {
                        AppUtils.lastSelectedAirport = getActivity().getPackageName();
                        LoginResult loginResponse = (LoginResult)response;
                        // Each pref.edit() call opens a new editor and commit() writes it
                        // synchronously, so the token and both flags are stored before the
                        // activity is restarted.
                        SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                        pref.edit().putString("SESSION_TOKEN", loginResponse.getSessionToken()).commit();
                        pref.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", config.getUser().canLoginWithoutPin()).commit();
                        pref.edit().putBoolean("SHOW_RECENT_LOCATIONS", config.getUser().getShowRecentLocations()).commit();
                        // Login details go into static AppUtils fields.
                        AppUtils.bookingStep = loginResponse.getBookingStep();
                        AppUtils.bookerId = loginResponse.getBookerId();
                        AppUtils.linkedProfiles = loginResponse.getLinkedProfiles();
                        // A fresh MainMenuActivity is started and this one is finished, so the
                        // menu is rebuilt from scratch with the new session.
                        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
            } else {
                // For any other result code, pressing the dialog button removes the stored token
                // and PIN, so later auto-login attempts find empty values, and then the login
                // screen opens.
                AppUtils.showMessageDialog(getActivity(), "Error", "Sorry, automatic login failed.\n"+response.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                        pref.edit().remove("SESSION_TOKEN").commit();
                        pref.edit().remove("PIN").commit();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });
            }
        }
    };

    /**
     * Handles the reply to userLogout, which is sent from the logout menu item and from the
     * permissions error dialog.
     */
    private ApiManager.ResultCallback logoutCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(final ApiResponse response) {
            // On success, a user allowed to sign in without a PIN keeps the token and PIN and sees
            // the login mask. invalidateOptionsMenu makes onCreateOptionsMenu run again, so the
            // logout item is hidden behind the mask.
            if (response.getResultCode() == 999) {
                if (config.getUser().canLoginWithoutPin()) {
                    loginMask.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                } else {
                    // Otherwise the stored credentials are cleared before returning to the login
                    // screen.
                    SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                    pref.edit().remove("SESSION_TOKEN").commit();
                    pref.edit().remove("PIN").commit();
                    returnToLogin();
                }
            } else {
                // On failure the credentials are cleared in every case. Code -400 goes straight to
                // login; other codes show the server message, or a fixed text when that message is
                // null or only spaces.
                SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                pref.edit().remove("SESSION_TOKEN").commit();
                pref.edit().remove("PIN").commit();
                if (response.getResultCode() == -400)
                    returnToLogin();
                else {
                    if (response.getMessage() != null && response.getMessage().trim().length() != 0)
                        AppUtils.showMessageDialog(getActivity(), "Login", response.getMessage(), null);
                    else
                        AppUtils.showMessageDialog(getActivity(), "Login", "An error occured", null);
                }
            }
        }
    };

    /**
     * The session's provider settings have arrived: the tiles and the drawer are built from them,
     * as at sign-in (after a cold start the first build had none).
     */
    private ApiManager.ResultCallback sessionCallback = new ApiManager.ResultCallback() {
        // The null check skips a reply that arrives after the fragment has been detached, when
        // there is no activity for building the menu or reading resources.
        @Override
        public void onResult(ApiResponse response) {
            if (response.getResultCode() == 999 && getActivity() != null) {
                AppUtils.buildNavMenu(getActivity());
                if (getResources().getBoolean(R.bool.isTilesMenu))
                    setupTiles();
            }
        }
    };

    /**
     * Runs on every resume once permissions are held, in this order: first-run dialog, session
     * refresh, then the one-time requests. For example, airports mode 0 queues two local airport
     * tasks, mode 1 asks the server for the list, and any other value sends nothing.
     */
    private void runStartupTasks() {
        showFirstRunDialog();
        // A failure to start the refresh is logged and swallowed, so the one-time requests below
        // still go out.
        try {
            if (!sessionToken.equals(""))
                apiClient.refreshSession(getActivity(), "YOUR_API_KEY", sessionToken, sessionCallback);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        if (initialLoad) {
            boolean isEmailNeeded = (config.getMeetPointMode() == 1);
            // Meet point mode 1 asks for the meet point list.
            if (isEmailNeeded)
                sendSessionRequest(getActivity(), "YOUR_API_KEY", sessionToken);
        }
        if (initialLoad) {
            boolean isLocationRequestNeeded = (config.getAirportsMode() == 1);
            if (isLocationRequestNeeded)
                sendLocationRequest(getActivity(), "YOUR_API_KEY", sessionToken);
            else if (config.getAirportsMode() == 0) {
                // Both tasks run on SERIAL_EXECUTOR, so they execute one at a time in the order
                // submitted, the distance task first. Each gets the result of its own loadAirports
                // call.
                apiClient.new LoadAirportsByDistanceTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        new List[]{AppUtils.loadAirports(getActivity())});
                apiClient.new LoadAirportsByCityTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        new List[]{AppUtils.loadAirports(getActivity())});
            }
        }
        if (initialLoad) {
            // Airlines mode 1 asks for the airline list.
            boolean isProfileUpdateNeeded = (config.getAirlinesMode() == 1);
            if (isProfileUpdateNeeded)
                sendProfileRequest(getActivity(), "YOUR_API_KEY", sessionToken);
        }
        // Cleared even when the requests above were skipped for an empty token, so they are not
        // retried on a later resume.
        initialLoad = false;
    }

    /**
     * Uses request code 1. The outcome comes back through onRequestPermissionsResult rather than
     * as a return value.
     */
    void checkPermissions() {
        if (!hasPermissions(getActivity(), AppConstants.PERMISSIONS)) {
            requestPermissions(AppConstants.PERMISSIONS, 1);
        } else {
            runStartupTasks();
        }
    }

    /**
     * Returns false at the first permission not granted. A null context or null array skips the
     * check and returns true, as does an empty array.
     */
    boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Decides by checking the whole permission set again, so a grant made outside this request
        // also counts.
        if (hasPermissions(getActivity(), AppConstants.PERMISSIONS)) {
            runStartupTasks();
        } else {
            showPermissionsError();
        }
    }

    private void showPermissionsError() {
        // Pressing the dialog button logs the user out on the server; logoutCallback then chooses
        // between the login mask and the login screen.
        AppUtils.showMessageDialog(getActivity(), "Permissions Error",
                "You must grant the required permissions. Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apiClient.userLogout(getActivity(), logoutCallback, "YOUR_API_KEY", sessionToken);
                    }
                });
    }

    private void showListMenu() {
        // Builds entries only when the shared static list is empty, so a list already filled by an
        // earlier instance is shown unchanged.
        if (menuItems.size() == 0) {
            buildMenuItems();
        }
        Resources resources = getResources();
        menuList = (ListView) rootView.findViewById(R.id.main_menu_list);
        adapter = new MainMenuAdapter(getActivity(), menuItems, resources);
        menuList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this fragment under a Crashlytics key so crash reports show which screen was
        // open.
        Crashlytics.setString("Current Fragment", fragmentTag);

        // Inflated without a parent; the fragment framework adds the returned view to its
        // container.
        rootView = (RelativeLayout) inflater.inflate(R.layout.auto_login, null);
        elementsLayout = (LinearLayout) rootView.findViewById(R.id.llElements78);
        providerInfoButton = (ImageView) rootView.findViewById(R.id.ivProviderInfoButton);
        loginMask = (RelativeLayout) rootView.findViewById(R.id.rlLoginMask);
        autoLoginMessage = (TextView) rootView.findViewById(R.id.tvAutoLoginMessage);
        // The tap reads the token and PIN from shared preferences rather than the sessionToken
        // field, so it uses whatever the logout path left stored.
        autoLoginMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                String sessionToken = pref.getString("SESSION_TOKEN", "");
                String pin = pref.getString("PIN", "");
                AutoLoginRequest request = new AutoLoginRequest();
                request.setApiKey("YOUR_API_KEY");
                // Login type 4 and the retry count from AppUtils are sent with the device id, PIN,
                // app version, provider id and stored token in one request. loginCallback handles
                // the reply.
                request.setLoginType(4);
                request.setDeviceId(AppUtils.getDeviceId(getActivity()));
                request.setPin(pin);
                request.setAppVersion(AppUtils.getAppVersion(getActivity()));
                request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                request.setSessionToken(sessionToken);
                request.setRetryCount(AppUtils.retryCount);
                apiClient.userLoginWithDeviceId(getActivity(), loginCallback, request);
            }
        });
        return rootView;
    }

    /**
     * Fills the tile slots in order, showing each optional tile only when its AppState flag
     * allows. For example, locate mode 0, find-car mode 0, rate type 2 and contact off give four
     * tiles: book, past, active and my info. tileIndex ends at 4, slots 4 to 7 are made invisible,
     * and since 4 is below 7 the elements holder becomes GONE.
     */
    public void setupTiles() {
        int locateFlag = config.getLocateDriverMode();
        // Reset so that a repeated call, such as from sessionCallback, refills the slots from the
        // first one instead of running past the array.
        tileIndex = 0;
        // Made visible first so a rebuild with more tiles can bring back a holder that an earlier
        // call set to GONE.
        elementsLayout.setVisibility(View.VISIBLE);
        // The first addTile argument is the tile type, stored as the slot's tag, which decides the
        // click target and background. It differs from slot position: past rides (type 2) is
        // placed before active rides (type 1).
        addTile(0, BitmapFactory.decodeResource(getResources(), R.drawable.book_ride), getString(R.string.book_ride));
        if (locateFlag == 1)
            addTile(4, BitmapFactory.decodeResource(getResources(), R.drawable.locate_my_driver), getString(R.string.locate_my_driver));
        addTile(2, BitmapFactory.decodeResource(getResources(), R.drawable.past_rides), getString(R.string.past_rides));
        addTile(1, BitmapFactory.decodeResource(getResources(), R.drawable.active_rides), getString(R.string.active_rides));
        if (config.getFindCarMode() == 1)
            addTile(7, BitmapFactory.decodeResource(getResources(), R.drawable.find_a_car), getString(R.string.find_a_car));
        if (config.getRateType() != 2)
            addTile(3, BitmapFactory.decodeResource(getResources(), R.drawable.get_rate), getString(R.string.rates));
        addTile(5, BitmapFactory.decodeResource(getResources(), R.drawable.settings), getString(R.string.my_info));
        // The contact tile needs both the mode flag and a phone number, because its click opens a
        // call dialog with that number. The provider info button is shown along with it.
        if (config.getContactUsMode() == 1 && config.getContactPhone() != null) {
            addTile(6, BitmapFactory.decodeResource(getResources(), R.drawable.contact_us), getString(R.string.contact_us));
            if (providerInfoButton != null)
                providerInfoButton.setVisibility(View.VISIBLE);
        }
        // Hide the slots left unused
        if (tileIndex < maxTiles)
            for (int i = tileIndex; i < maxTiles; i++)
                ((RelativeLayout) rootView.findViewById(tileViewIds[i][0])).setVisibility(View.INVISIBLE);
        // With seven tiles only the eighth slot is invisible and the holder stays; with six or
        // fewer the holder becomes GONE.
        if (tileIndex < (maxTiles - 1))
            elementsLayout.setVisibility(View.GONE);
    }

    /**
     * Shared by every tile; the Integer tag set in addTile selects the action.
     */
    private View.OnClickListener tileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch ((Integer)v.getTag()) {
                case 0: {
                    Intent intent = new Intent(getActivity(), BookRideActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
                case 1: {
                    Intent intent = new Intent(getActivity(), MyActiveRidesActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
                case 2: {
                    Intent intent = new Intent(getActivity(), MyPastRidesActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
                case 3: {
                    Intent intent = new Intent(getActivity(), MyRateActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
                case 4: {
                    // When location is off, the dialog's two listeners open either the system
                    // location settings or the driver map anyway.
                    if (!AppUtils.isLocationDisabled(getActivity())) {
                        Intent intent = new Intent(getActivity(), LocateMyDriverOnMapActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        AppUtils.showAirportNearbyDialog(getActivity(),
                                getString(R.string.confirm_about_location_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(getActivity(), LocateMyDriverOnMapActivity.class));
                                    }
                                }
                        );
                    }
                }
                break;
                case 5: {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
                case 6: {
                    // Uses the contact name and phone from AppState; setupTiles adds this tile
                    // only when the phone is non-null.
                    AppUtils.showCallDialog(getActivity(), config.getContactName(), config.getContactPhone());
                }
                break;
                case 7: {
                    // Same location check as type 4, leading to the find-a-car screen.
                    if (!AppUtils.isLocationDisabled(getActivity())) {
                        Intent intent = new Intent(getActivity(), FindACarActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        AppUtils.showAirportNearbyDialog(getActivity(),
                                getString(R.string.confirm_about_location_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().startActivity(new Intent(getActivity(), FindACarActivity.class));
                                    }
                                }
                        );
                    }

                }
                break;
                case 8: {
                    Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                    getActivity().startActivity(intent);
                }
                break;
            }
        }
    };

    /**
     * Fills the slot at tileIndex with the icon, a white label, the click listener, the type tag
     * and a background chosen by type, then advances tileIndex. tileIndex must be below maxTiles,
     * or the tileViewIds lookup throws.
     */
    @SuppressLint("UseValueOf")
    public void addTile(int type, Bitmap icon, String label) {
        RelativeLayout container = (RelativeLayout)rootView.findViewById(tileViewIds[tileIndex][0]);
        ImageView iconView = (ImageView)container.findViewById(tileViewIds[tileIndex][1]);
        TextView labelView = (TextView)container.findViewById(tileViewIds[tileIndex][2]);
        container.setOnClickListener(tileClickListener);
        container.setVisibility(View.VISIBLE);
        // Boxed as an Integer because tileClickListener reads the tag back with an Integer cast.
        container.setTag(new Integer(type));
        iconView.setImageBitmap(icon);
        labelView.setText(label);
        labelView.setTextColor(getResources().getColor(R.color.white));
        switch (type) {
            case 0: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_new_res_button));
            }
            break;
            case 1: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_active_res_button));
            }
            break;
            case 2: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_past_res_button));
            }
            break;
            case 3: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_rates_button));
            }
            break;
            case 4: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_locate_my_driver_button));
            }
            break;
            case 5: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_settings_button));
            }
            break;
            case 6: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_contact_us_button));
            }
            break;
            case 7: {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_find_a_car_button));
            }
            break;
            case 8: {
                // Type 8 gets a flat colour instead of a drawable.
                container.setBackgroundColor(Color.parseColor("#FB6B07"));
            }
            break;
        }
        tileIndex++;
    }

    /**
     * Puts the token into the request and asks for the meet point list only when the token is
     * non-empty.
     */
    public void sendSessionRequest(Context context, String key, String token) {
        EmailVerificationRequest request = new EmailVerificationRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);
        if (!token.equals(""))
            apiClient.getMeetPointsList(getActivity(), key, token, request);
    }

    /**
     * Sent with a null callback, so no reply is handled in this class.
     */
    public void sendLocationRequest(Context context, String key, String token) {
        AirportsListRequest request = new AirportsListRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);
        if (!token.equals(""))
            apiClient.getAirportsList(getActivity(), request, null);
    }

    /**
     * Same pattern as the meet point request, for the airline list.
     */
    public void sendProfileRequest(Context context, String key, String token) {
        AirlinesListRequest request = new AirlinesListRequest();
        request.setApiKey("YOUR_API_KEY");
        request.setSessionToken(token);
        if (!token.equals(""))
            apiClient.getAirlinesList(getActivity(), key, token, request);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in the task,
     * and finish() also closes the current activity so Back does not return to the menu.
     */
    public void returnToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * IS_FIRST_RUN defaults to true and is set to false only in the dialog button's listener, so
     * the notice appears on each resume until that button is pressed.
     */
    public void showFirstRunDialog() {
        SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
        boolean firstRun = pref.getBoolean("IS_FIRST_RUN", true);
        if (firstRun) {
            AppUtils.showMessageDialog(getActivity(),
                    getString(R.string.information),
                    getString(R.string.confirm_about_location_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences pref = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0);
                            pref.edit().putBoolean("IS_FIRST_RUN", false).commit();
                        }
                    }
            );
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        // isShown is true only when the mask and all its ancestors are visible, the state
        // logoutCallback sets before invalidating the menu.
        if (loginMask.isShown())
            menu.findItem(R.id.menu_logout).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_logout) {
            // Uses the token read in onActivityCreated.
            apiClient.userLogout(getActivity(), logoutCallback, "YOUR_API_KEY", sessionToken);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.title_town_car));
        AppUtils.checkPlayServices(getActivity());
        // These three must be set before the menu is built below, because setupTiles and
        // buildMenuItems read config.
        apiClient = ApiManager.getInstance();
        sessionToken = getActivity().getSharedPreferences("PREFS_FILE"+getString(R.string.app_name), 0).getString("SESSION_TOKEN", "");
        config = AppState.getInstance(getActivity());
        if (providerInfoButton != null) {
            providerInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        if (getResources().getBoolean(R.bool.isTilesMenu)) {
            setupTiles();
        } else {
            showListMenu();
        }
    }

    /**
     * Appends entries to the static list in a fixed order: book, active, past, rates unless rate
     * type is 2, locate driver when its mode is 1, my info, contact us always, and find a car when
     * its mode is 1, giving five to eight entries. It never clears the list, so showListMenu calls
     * it only when the list is empty.
     */
    public void buildMenuItems() {
        MainMenuEntry item = null;
        int locateFlag = config.getLocateDriverMode();
        int ratesFlag = config.getRateType();
        int findCarFlag = config.getFindCarMode();

        item = new MainMenuEntry();
        item.setTitle(getString(R.string.book_ride));
        item.setIconName("book_ride");
        item.setFontColor(getResources().getString(R.string.app_font_color));
        menuItems.add(item);
        item = new MainMenuEntry();
        item.setTitle(getString(R.string.active_rides));
        item.setIconName("active_rides");
        item.setFontColor(getResources().getString(R.string.app_font_color));
        menuItems.add(item);
        item = new MainMenuEntry();
        item.setTitle(getString(R.string.past_rides));
        item.setFontColor(getResources().getString(R.string.app_font_color));
        item.setIconName("past_rides");
        menuItems.add(item);
        if (ratesFlag != 2) {
            item = new MainMenuEntry();
            item.setTitle(getString(R.string.rates));
            item.setIconName("get_rate");
            item.setFontColor(getResources().getString(R.string.app_font_color));
            menuItems.add(item);
        }
        if (locateFlag == 1) {
            item = new MainMenuEntry();
            item.setTitle(getString(R.string.locate_my_driver));
            item.setIconName("locate_my_driver");
            item.setFontColor(getResources().getString(R.string.app_font_color));
            menuItems.add(item);
        }
        item = new MainMenuEntry();
        item.setTitle(getString(R.string.my_info));
        item.setIconName("settings");
        item.setFontColor(getResources().getString(R.string.app_font_color));
        menuItems.add(item);
        item = new MainMenuEntry();
        item.setTitle(getString(R.string.contact_us));
        item.setIconName("contact_us");
        item.setFontColor(getResources().getString(R.string.app_font_color));
        menuItems.add(item);
        if (findCarFlag == 1) {
            item = new MainMenuEntry();
            item.setTitle(getString(R.string.find_a_car));
            item.setIconName("find_a_car");
            item.setFontColor(getResources().getString(R.string.app_font_color));
            menuItems.add(item);
        }
    }

    @Override
    public String toString() {
        return fragmentTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen re-checks permissions and repeats
        // the first-run dialog check and the session refresh.
        checkPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
