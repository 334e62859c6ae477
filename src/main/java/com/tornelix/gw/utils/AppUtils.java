/*
 * Static helpers and process-wide state shared by the ride-booking screens. buildNavMenu fills
 * navMenuItems, NavMenuAdapter draws those entries, and navigateToMenuItem opens the matching
 * screen, all keyed by each entry's icon name, so buildNavMenu must run before the menu shows
 * anything. The formatting helpers all go through join, which drops blank parts. Airports and
 * airlines are parsed from CSV assets by readAsset. The Google geocoding, directions and place
 * lookups build URLs on ApiManager.WEB_SERVICES_BASE and fetch them with downloadUrl, which blocks
 * and so must run off the main thread.
 */
package com.tornelix.gw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.BookRideActivity;
import com.tornelix.gw.activity.FindACarActivity;
import com.tornelix.gw.activity.LocateMyDriverOnMapActivity;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.activity.MyRateActivity;
import com.tornelix.gw.activity.SettingsActivity;
import com.tornelix.gw.adapter.VehicleTypeAdapter;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.MainMenuEntry;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.IdNameEntry;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.CardTypeCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * State shared between the screens (booking draft, lists, flags) and the helpers they use:
 * dialogs, keyboard, navigation drawer menu, formatting, card types, map pins and the Google
 * web services reached through ApiManager.WEB_SERVICES_BASE.
 */
public class AppUtils {
    /**
     * Log tag used by logException for every error this class logs.
     */
    private static final String TAG = "AppUtils";

    // Set by the screens and read by others

    /** Airports sorted by distance from the device (LoadAirportsByDistanceTask). */
    public static List<AddressFormatter> airportList = null;
    /** Airports sorted by city (LoadAirportsByCityTask); also searched for airports near a place. */
    public static List<AddressFormatter> nearbyAirportList = null;
    /**
     * These public static fields hold one value per process and are shared by every screen that
     * reads or writes them; nothing here resets them except the process restarting.
     */
    public static int appMode = 0;
    public static Preferences selectedProfile = null;
    /**
     * Starts as an empty list rather than null, so callers can add to it without a null check.
     */
    public static List<Location2> recentLocations = new ArrayList<Location2>();
    public static int bookingStep = 0;
    public static boolean crashReportingEnabled = false;
    /**
     * Null until a screen stores a device position; readers must handle null.
     */
    public static LatLng currentLocation = null;
    public static PaymentMethod currentPaymentMethod = null;
    /** True once the terms and conditions were accepted. */
    public static boolean isFirstLaunch = false;
    public static boolean isMapReady = false;
    /** True while the signed-in user must change the password (login reply passwordChangeRequired). */
    public static boolean isRequestInProgress = false;
    /** The package whose drawables the menu icons are looked up in. */
    public static String lastSelectedAirport = null;
    public static boolean locationServicesChecked = false;
    public static int mapZoomLevel = 0;
    /** The navigation drawer menu, built after sign-in by buildNavMenu. */
    public static List<MainMenuEntry> navMenuItems = new ArrayList<MainMenuEntry>();
    /** The vehicle types with the rates of the last multiple vehicle rate lookup. */
    public static List<VehicleRate> vehicleRates = null;
    /** 1 for strong passwords, 0 for passcodes (registration requirements). */
    public static int retryCount = 0;
    /** The user's payment methods as last loaded. */
    public static ArrayList<PaymentMethod> userPaymentMethods = null;
    /** The linked profiles of the signed-in user. */
    public static ArrayList<Preferences> linkedProfiles = new ArrayList<Preferences>();
    public static String bookerId = null;
    public static int selectedMenuIndex = 0;
    public static VehicleTypeAdapter session = null;
    /** True until the recent locations have been fetched once. */
    public static boolean shouldCloseDrawer = true;
    public static ProfileResponse userProfile = null;
    public static String webAuthUrl = null;

    /**
     * A vehicle type as the vehicle list shows it after a rate lookup.
     */
    public static class VehicleRate {
        /**
         * Public field written and read directly by the vehicle list code; no accessor guards it.
         */
        public VehicleType vehicleType;
    }

    // Navigation drawer

    /**
     * The rows of the navigation drawer, each a menu entry with its icon.
     */
    public static class NavMenuAdapter extends ArrayAdapter<MainMenuEntry> {
        /**
         * A null item list is replaced by an empty one, so the adapter never holds null and
         * getCount returns 0 instead of failing.
         */
        public NavMenuAdapter(Context context, List<MainMenuEntry> items) {
            super(context, R.layout.main_menu_row, items == null ? new ArrayList<MainMenuEntry>() : items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates main_menu_row only for
            // new rows, keeping scrolling cheap.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.main_menu_row, parent, false);
            MainMenuEntry entry = getItem(position);
            TextView title = (TextView) row.findViewById(R.id.tvAction);
            title.setText(entry.getTitle());
            // A font colour that Color.parseColor rejects (for example an empty or misspelt value)
            // is only logged, and the row keeps the layout's default text colour.
            try {
                title.setTextColor(Color.parseColor(entry.getFontColor()));
            } catch (Exception e) {
                logException(e);
            }
            ((ImageView) row.findViewById(R.id.ivIcon)).setImageResource(getContext().getResources().getIdentifier(entry.getIconName(), "drawable", getContext().getPackageName()));
            return row;
        }
    }

    /**
     * Builds the drawer menu for the signed-in user, with the entries the provider turns on.
     */
    public static void buildNavMenu(FragmentActivity activity) {
        // Provider flags come from the AppState singleton, so the menu reflects whatever settings
        // were loaded before this call.
        AppState state = AppState.getInstance(activity);
        // Clearing first makes rebuilding idempotent; calling this again after sign-in does not
        // duplicate entries.
        navMenuItems.clear();
        addNavMenuItem(activity, R.string.book_ride, "book_ride");
        addNavMenuItem(activity, R.string.active_rides, "active_rides");
        addNavMenuItem(activity, R.string.past_rides, "past_rides");
        // Rates are hidden only when the rate type is 2, while driver location and find-a-car
        // appear only when their mode is exactly 1. Positions therefore shift with these flags:
        // with all three on, "settings" is the sixth entry, and with none on, it is the fourth.
        if (state.getRateType() != 2) {
            addNavMenuItem(activity, R.string.rates, "get_rate");
        }
        if (state.getLocateDriverMode() == 1) {
            addNavMenuItem(activity, R.string.locate_my_driver, "locate_my_driver");
        }
        addNavMenuItem(activity, R.string.my_info, "settings");
        addNavMenuItem(activity, R.string.contact_us, "contact_us");
        if (state.getFindCarMode() == 1) {
            addNavMenuItem(activity, R.string.find_a_car, "find_a_car");
        }
    }

    /**
     * The icon name is also the screen key that navigateToMenuItem switches on, so the two string
     * sets must stay in step.
     */
    private static void addNavMenuItem(Context context, int titleId, String iconName) {
        MainMenuEntry entry = new MainMenuEntry();
        entry.setTitle(context.getString(titleId));
        entry.setIconName(iconName);
        // Every entry gets the same colour text from resources; NavMenuAdapter parses it per row.
        entry.setFontColor(context.getString(R.string.app_font_color));
        navMenuItems.add(entry);
    }

    /**
     * Opens the screen of the drawer entry at position and closes the drawer.
     */
    public static void navigateToMenuItem(FragmentActivity activity, int position, DrawerLayout drawerLayout) {
        // The drawer closes before the bounds check, so even a stale or invalid position still
        // dismisses it.
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        if (position < 0 || position >= navMenuItems.size()) {
            return;
        }
        // Dispatch goes by the entry's icon name, not its position, because position depends on
        // which optional entries buildNavMenu added.
        String screen = navMenuItems.get(position).getIconName();
        Class<?> target = null;
        if (screen.equals("book_ride")) {
            target = BookRideActivity.class;
        } else if (screen.equals("active_rides")) {
            target = MyActiveRidesActivity.class;
        } else if (screen.equals("past_rides")) {
            target = MyPastRidesActivity.class;
        } else if (screen.equals("get_rate")) {
            target = MyRateActivity.class;
        } else if (screen.equals("locate_my_driver")) {
            target = LocateMyDriverOnMapActivity.class;
        } else if (screen.equals("settings")) {
            target = SettingsActivity.class;
        } else if (screen.equals("find_a_car")) {
            target = FindACarActivity.class;
        } else if (screen.equals("contact_us")) {
            AppState state = AppState.getInstance(activity);
            showCallDialog(activity, state.getContactName(), state.getContactPhone());
        }
        // An unknown key leaves target null and the tap does nothing beyond closing the drawer.
        if (target != null) {
            activity.startActivity(new Intent(activity, target));
        }
    }

    /**
     * Shows the drawer menu list of the screen only while there is a menu (after sign-in).
     */
    public static void setupNavMenuVisibility(View rootView, FragmentActivity activity) {
        // The list is searched under rootView first and then in the whole activity, for layouts
        // where the drawer sits outside the given root.
        View menuList = rootView.findViewById(R.id.lst_menu_items);
        if (menuList == null && activity != null) {
            menuList = activity.findViewById(R.id.lst_menu_items);
        }
        if (menuList != null) {
            // The list is hidden while navMenuItems is empty, which is the case before
            // buildNavMenu has run.
            menuList.setVisibility(navMenuItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public static void setActionBarColor(Activity activity, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.dark_blue)));
        }
    }

    // Dialogs and messages

    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // Not cancelable, so the user must press OK; a null okListener just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .show();
    }

    /**
     * A Yes/No question; the listeners may be null.
     */
    public static Dialog showAirportNearbyDialog(Context context, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", yesListener)
                .setNegativeButton("No", noListener)
                .show();
    }

    /**
     * The same Yes/No question for callers whose listeners are view click listeners; they dismiss
     * the dialog themselves.
     */
    public static Dialog showAirportNearbyDialog(Context context, String message, final View.OnClickListener yesListener, final View.OnClickListener noListener) {
        // Both view listeners are called unconditionally with a null View, so callers must pass
        // non-null listeners and must not use the view argument.
        return showAirportNearbyDialog(context, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yesListener.onClick(null);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noListener.onClick(null);
            }
        });
    }

    /**
     * Offers to call a number; Call opens the dialer with it.
     */
    public static void showCallDialog(final Context context, String name, final String phone) {
        new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage("Call " + (phone == null ? "" : phone) + "?")
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static ProgressDialog showProgressDialog(Context context) {
        // Not cancelable, so back cannot close it; the caller owns the returned dialog and must
        // dismiss it when the work ends.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void logException(Exception e) {
        // String.valueOf turns a null exception message into the text "null", so exceptions
        // without a message still log with their stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    // Keyboard

    public static void hideKeyboard(Activity activity) {
        // With nothing focused the decor view stands in, so a window token is always available for
        // hideSoftInputFromWindow.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Hides the keyboard when anything but a text field under view is touched.
     */
    public static void attachHideKeyboardListener(View view, final Activity activity) {
        // Text fields are skipped so tapping into one does not close the keyboard it just opened;
        // container views do get the listener themselves.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work after the keyboard hides.
                    return false;
                }
            });
        }
        // Walks the whole view tree depth first; call it after the layout is inflated, because
        // views added later get no listener.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                attachHideKeyboardListener(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    // Device

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID becomes "", so callers always get a string.
        return id == null ? "" : id;
    }

    public static String getAppVersion(Context context) {
        // A package that cannot be found yields "" instead of an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isActivityActive(Activity activity) {
        // False for a null or finishing activity; used before showing dialogs that would fail on a
        // dead window.
        return activity != null && !activity.isFinishing();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isLocationDisabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports disabled only when both the GPS and network providers are off; either one alone
        // counts as enabled.
        return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when Google Play services can be used; otherwise its error dialog is shown.
     */
    public static boolean checkPlayServices(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            // Shows Play services' own resolution dialog for the error status before reporting
            // false.
            GooglePlayServicesUtil.getErrorDialog(status, activity, 9000).show();
            return false;
        }
        return true;
    }

    // Text checks

    public static boolean isBlankString(String text) {
        // Whitespace-only text counts as blank, so "  " is treated the same as null or "".
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A passcode is too weak when it repeats one character or runs straight up or down
     * ("1111", "1234", "4321").
     */
    public static boolean isStrongPassword(String password) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        // Each step is the character-code difference between neighbours. "1111" keeps same true,
        // "1234" keeps up true, and "4321" keeps down true, so all three are rejected. "1357" has
        // steps of 2, which clears all three flags, so it passes. The password must not be null.
        for (int i = 1; i < password.length(); i++) {
            int step = password.charAt(i) - password.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        // A password of length 0 or 1 never enters the loop, leaves every flag true and is
        // rejected by the length test.
        return password.length() > 1 && !same && !up && !down;
    }

    /**
     * Checks a card number against its card type (1 Amex, 2 MasterCard, 3 Visa, 4 Diners Club,
     * 5 Discover) and the Luhn check digit, when the provider asks for number validation. The
     * map holds true with "" when the number passes, or false with the message to show.
     */
    public static HashMap<Boolean, String> validateCardNumber(Context context, String cardNumber, int cardType) {
        // Every path puts exactly one entry in the map, so the caller reads its single key to
        // learn the outcome.
        HashMap<Boolean, String> result = new HashMap<Boolean, String>();
        // Spaces and hyphens are stripped first, so "4111 1111-1111 1111" is checked as 16 digits.
        String digits = cardNumber == null ? "" : cardNumber.replaceAll("[\\s-]", "");
        // With validation option 0 from the provider settings, any input, even an empty one, is
        // accepted before any check runs.
        if (AppState.getInstance(context).getProviderSettings().getCreditCardNumberValidationOption() == 0) {
            result.put(true, "");
            return result;
        }
        // Index 0 is the general 13 to 19 digit rule. Indexes 1 to 5 line up with the card type
        // numbers, so patterns[cardType] is that type's number shape.
        String[] patterns = {"\\d{13,19}", "3[47]\\d{13}", "(5[1-5]\\d{2}|2[2-7]\\d{2})\\d{12}", "4(\\d{12}|\\d{15}|\\d{18})", "3(0[0-5]|[689]\\d)\\d{11,16}", "6(011|5\\d{2}|4[4-9]\\d)\\d{12,15}"};
        int sum = 0;
        // Luhn sum from the rightmost digit: every second digit is doubled and has 9 subtracted
        // when above 9. For "79927398713" the sum is 70, which divides by 10, so the number
        // passes.
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        // The digit-only pattern also rejects any stray non-digit characters, which would
        // otherwise feed wrong values into the sum.
        if (!digits.matches(patterns[0]) || sum % 10 != 0) {
            result.put(false, "The credit card number is not valid.");
        } else if (cardType > 0 && cardType < patterns.length && !digits.matches(patterns[cardType])) {
            result.put(false, "The credit card number is not a " + cardTypeName(cardType) + " number.");
        } else {
            result.put(true, "");
        }
        return result;
    }

    // Models

    /**
     * A location not chosen yet (address type -1) with empty fields and no point on the map.
     */
    public static Location2 createEmptyLocation() {
        // No coordinate is set, so the location has no map point until fillBookingFromAddress or a
        // caller supplies one.
        Location2 location = new Location2();
        location.setAddressType(-1);
        location.setLabel("");
        location.setLandmarkName("");
        location.setBuildingNumber("");
        location.setStreet("");
        location.setCity("");
        location.setState("");
        location.setPostalCode("");
        location.setCountryCode("");
        location.setAirportCode("");
        location.setAirportName("");
        location.setAirlineCode("");
        location.setAirlineName("");
        location.setFlightNumber("");
        location.setNotes("");
        return location;
    }

    public static PaymentMethod createEmptyPaymentMethod() {
        // Every field is left at the PaymentMethod constructor's defaults.
        return new PaymentMethod();
    }

    /**
     * Makes location the street address of a geocoder result; no result (null) leaves it empty.
     */
    public static void fillBookingFromAddress(Location2 location, Address address) {
        if (address == null) {
            return;
        }
        // Address type 0 marks a street address. Only the street fields and coordinate are
        // overwritten; label, landmark, airport and flight fields keep their previous values.
        location.setAddressType(0);
        // Each geocoder field that is null is stored as "", matching the empty strings
        // createEmptyLocation uses.
        location.setBuildingNumber(address.getSubThoroughfare() == null ? "" : address.getSubThoroughfare());
        location.setStreet(address.getThoroughfare() == null ? "" : address.getThoroughfare());
        location.setCity(address.getLocality() == null ? "" : address.getLocality());
        location.setState(address.getAdminArea() == null ? "" : address.getAdminArea());
        location.setPostalCode(address.getPostalCode() == null ? "" : address.getPostalCode());
        location.setCountryCode(address.getCountryCode() == null ? "" : address.getCountryCode());
        GeoPoint point = new GeoPoint();
        point.setLatitude(address.getLatitude());
        point.setLongitude(address.getLongitude());
        location.setCoordinate(point);
    }

    /** Card type name for its number (see CardTypeCode), as shown and sent to the service. */
    public static String cardTypeName(int cardType) {
        return CardTypeCode.getCardTypeName(cardType);
    }

    /**
     * Empties the rates of the vehicle types before a new lookup.
     */
    public static void clearFormFields(ArrayList<VehicleType> vehicleTypes) {
        // A null list is ignored; otherwise each type's rate fields are set to "" in place, so
        // adapters holding these objects see the cleared values.
        if (vehicleTypes == null) {
            return;
        }
        for (VehicleType type : vehicleTypes) {
            type.rate = "";
            type.hourlyRate = "";
            type.minHours = "";
        }
    }

    /** The vehicle type whose id or name is key, or null. */
    public static VehicleType findVehicleType(ArrayList<VehicleType> vehicleTypes, String key) {
        // Returns the first type in list order whose id or name matches. A null key never matches,
        // so it yields null. The list itself must not be null.
        for (VehicleType type : vehicleTypes) {
            if (key != null && (key.equals(type.getId()) || key.equals(type.getName()))) {
                return type;
            }
        }
        return null;
    }

    /** The name of the vehicle type whose id is key, or "". */
    public static String findValueByKey(ArrayList<VehicleType> vehicleTypes, String key) {
        for (VehicleType type : vehicleTypes) {
            // Matches on id only, unlike findVehicleType, and returns "" instead of null when
            // nothing matches.
            if (key != null && key.equals(type.getId())) {
                return type.getName();
            }
        }
        return "";
    }

    /** The id of the entry named name, or -1. */
    public static int findIdByName(ArrayList<IdNameEntry> entries, String name) {
        for (IdNameEntry entry : entries) {
            // The first entry whose non-null name equals name wins; a null name matches nothing
            // and gives -1.
            if (entry.getName() != null && entry.getName().equals(name)) {
                return entry.getId();
            }
        }
        return -1;
    }

    /** The name of the entry with id, or "". */
    public static String findNameById(ArrayList<IdNameEntry> entries, int id) {
        for (IdNameEntry entry : entries) {
            // The first entry with the id wins; later duplicates are never reached.
            if (entry.getId() == id) {
                return entry.getName();
            }
        }
        return "";
    }

    // Formatting

    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // Blank parts are dropped and the others are trimmed, so separators never double up.
            // For example, join(" - ", "JFK", " ") gives "JFK", not "JFK - ".
            if (!isBlankString(part)) {
                text.append(text.length() > 0 ? separator : "").append(part.trim());
            }
        }
        return text.length() == 0 ? "" : text.toString();
    }

    /** "code - name"; "" when both are blank. */
    public static String formatAddressLine(String first, String second) {
        return join(" - ", first, second);
    }

    /** "number - first last". */
    public static String formatAddressThree(String number, String firstName, String lastName) {
        // The inner join runs first, so ("12", "", "Lee") gives "12 - Lee", and a missing number
        // gives just the name.
        return join(" - ", number, join(" ", firstName, lastName));
    }

    /** The reservation number with its suffix, "12345-A". */
    public static String formatNameWithSuffix(String name, String suffix) {
        // For example, ("12345", "A") gives "12345-A", while a blank suffix leaves "12345" with no
        // trailing hyphen.
        return join("-", name, suffix);
    }

    /** "2 Adults, 1 Child, 3 Bags"; children and bags only when there are any. */
    public static String formatVehicleOptions(int adults, int children, int bags) {
        // Plurals depend on the count being above 1, so 0 adults prints "0 Adult". For example,
        // (2, 1, 0) gives "2 Adults, 1 Child".
        String text = adults + (adults > 1 ? " Adults" : " Adult");
        if (children > 0) {
            text += ", " + children + (children > 1 ? " Children" : " Child");
        }
        if (bags > 0) {
            text += ", " + bags + (bags > 1 ? " Bags" : " Bag");
        }
        return text;
    }

    /** The address lines of a geocoder result, comma separated. */
    public static String formatFullAddress(Address address) {
        // Android reports -1 as the highest index when an address has no lines, which makes a
        // zero-length array and an empty result.
        String[] lines = new String[address.getMaxAddressLineIndex() + 1];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = address.getAddressLine(i);
        }
        return join(", ", lines);
    }

    /**
     * A round map pin, one colour per kind: 5000 pickup, 5001 dropoff, 5002 current location,
     * 5003 vehicle, 5004 stop.
     */
    public static BitmapDescriptor getMapPinIcon(int kind) {
        // Each known kind gets its own colour, and any other value falls back to purple instead of
        // failing.
        int color = kind == 5000 ? Color.rgb(0, 150, 0) : kind == 5001 ? Color.rgb(200, 0, 0)
                : kind == 5002 ? Color.rgb(0, 90, 220) : kind == 5003 ? Color.rgb(40, 40, 40)
                : kind == 5004 ? Color.rgb(255, 140, 0) : Color.rgb(130, 0, 160);
        // The pin is a 40 by 40 pixel bitmap: a white disc of radius 19 under a coloured disc of
        // radius 15, leaving a 4 pixel white rim.
        Bitmap pin = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(20, 20, 19, paint);
        paint.setColor(color);
        canvas.drawCircle(20, 20, 15, paint);
        return BitmapDescriptorFactory.fromBitmap(pin);
    }

    // Airports and airlines

    /**
     * The provider's airports when it names them and they have been loaded, otherwise the
     * bundled list (assets/airports.csv: code,name,city,state,country,latitude,longitude).
     */
    public static List<AddressFormatter> loadAirports(Context context) {
        AppState state = AppState.getInstance(context);
        // The provider list is used only when the airports mode is 1 and the list is not empty;
        // otherwise the bundled CSV is read.
        if (state.getAirportsMode() == 1 && !state.getAirports().isEmpty()) {
            // The copy lets callers sort or filter the result without changing the list held in
            // AppState.
            return new ArrayList<AddressFormatter>(state.getAirports());
        }
        List<AddressFormatter> airports = new ArrayList<AddressFormatter>();
        // Rows that do not have exactly 7 fields are already dropped by readAsset. Columns 5 and 6
        // are parsed as latitude and longitude, and the country column is passed to the
        // constructor twice.
        for (String[] f : readAsset(context, "airports.csv", 7)) {
            GeoPoint point = new GeoPoint();
            point.setLatitude(Double.parseDouble(f[5]));
            point.setLongitude(Double.parseDouble(f[6]));
            airports.add(new AddressFormatter(f[0], f[1], f[2], f[3], "", f[4], f[4], point));
        }
        return airports;
    }

    /**
     * The bundled airlines (assets/airlines.csv: code,name).
     */
    public static ArrayList<Airline> loadAirlines(Context context) {
        ArrayList<Airline> airlines = new ArrayList<Airline>();
        // Only rows with exactly two fields, code then name, reach this loop.
        for (String[] f : readAsset(context, "airlines.csv", 2)) {
            airlines.add(new Airline(f[0], f[1]));
        }
        return airlines;
    }

    private static List<String[]> readAsset(Context context, String name, int columns) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "AA," splits into two fields and is
                // not dropped for having too few columns.
                String[] fields = line.split(",", -1);
                if (fields.length == columns) {
                    rows.add(fields);
                }
            }
            reader.close();
        } catch (IOException e) {
            // On a read error, the rows parsed so far are still returned, and a missing asset
            // gives an empty list.
            logException(e);
        }
        return rows;
    }

    // Google web services

    /**
     * The body of a GET on url.
     */
    public static String downloadUrl(String url) throws IOException {
        // Blocks until the whole body is read. An error status makes getInputStream throw
        // IOException, which propagates to the caller.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is buffered fully in memory and decoded as UTF-8.
            return body.toString("UTF-8");
        } finally {
            // The connection is disconnected in finally, so it is released on success and on
            // failure.
            connection.disconnect();
        }
    }

    /**
     * Directions from pickup through the stops to dropoff.
     */
    public static String buildDirectionsUrl(LatLng pickup, LatLng dropoff, ArrayList<Marker> stops, ProviderSettings settings) {
        // Coordinates are written as plain "lat,lng" text for origin and destination.
        StringBuilder url = new StringBuilder(ApiManager.WEB_SERVICES_BASE).append("/maps/api/directions/json?origin=")
                .append(pickup.latitude).append(",").append(pickup.longitude)
                .append("&destination=").append(dropoff.latitude).append(",").append(dropoff.longitude);
        if (stops != null && !stops.isEmpty()) {
            url.append("&waypoints=");
            for (int i = 0; i < stops.size(); i++) {
                LatLng stop = stops.get(i).getPosition();
                // "%7C" is the URL-encoded pipe that separates waypoints, so two stops give
                // "&waypoints=lat1,lng1%7Clat2,lng2" in marker order.
                url.append(i > 0 ? "%7C" : "").append(stop.latitude).append(",").append(stop.longitude);
            }
        }
        // A null settings object adds an empty key value instead of failing.
        url.append("&key=").append(settings == null ? "" : settings.getGoogleDistanceMatrixApiKey());
        return url.toString();
    }

    /**
     * Google Places suggestions for typed text (each with description and place_id); empty when
     * the service gives none. Called off the main thread.
     */
    public static ArrayList<JSONObject> fetchPlacePredictions(String input) {
        ArrayList<JSONObject> predictions = new ArrayList<JSONObject>();
        try {
            // The input is URL-encoded first, so spaces and symbols in typed text survive the
            // query string.
            JSONArray found = new JSONObject(downloadUrl(ApiManager.WEB_SERVICES_BASE + "/maps/api/place/autocomplete/json?input="
                    + URLEncoder.encode(input, "UTF-8") + "&key=" + AppConstants.USER_EMAIL)).getJSONArray("predictions");
            for (int i = 0; i < found.length(); i++) {
                predictions.add(found.getJSONObject(i));
            }
        } catch (Exception e) {
            logException(e);
        }
        return predictions;
    }

    /**
     * Geocodes with the Google web service, where the device's Geocoder gave nothing: mode 0
     * looks up the place at latitude/longitude, mode 1 the text address. Empty on failure.
     */
    public static List<Address> geocodeAddress(double latitude, double longitude, String address, int mode) {
        List<Address> addresses = new ArrayList<Address>();
        try {
            // Any mode other than 1 takes the latitude/longitude branch, so the address text is
            // ignored there.
            String query = mode == 1 ? "address=" + URLEncoder.encode(address, "UTF-8") : "latlng=" + latitude + "," + longitude;
            JSONArray results = new JSONObject(downloadUrl(ApiManager.WEB_SERVICES_BASE + "/maps/api/geocode/json?" + query
                    + "&key=" + AppConstants.USER_NAME)).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Address found = new Address(Locale.getDefault());
                found.setAddressLine(0, result.optString("formatted_address"));
                // Every result must have geometry.location. If one lacks it, the exception ends
                // the loop, and results already added are still returned.
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                found.setLatitude(location.getDouble("lat"));
                found.setLongitude(location.getDouble("lng"));
                JSONArray components = result.optJSONArray("address_components");
                for (int j = 0; components != null && j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    // Only the first type listed for each component is compared, so a component
                    // whose first type is something else is ignored.
                    String type = component.getJSONArray("types").optString(0);
                    if (type.equals("street_number")) {
                        found.setSubThoroughfare(component.getString("short_name"));
                    } else if (type.equals("route")) {
                        found.setThoroughfare(component.getString("long_name"));
                    } else if (type.equals("locality")) {
                        found.setLocality(component.getString("long_name"));
                    } else if (type.equals("administrative_area_level_1")) {
                        found.setAdminArea(component.getString("short_name"));
                    } else if (type.equals("postal_code")) {
                        found.setPostalCode(component.getString("short_name"));
                    } else if (type.equals("country")) {
                        // The country sets both the short code and the long name, while the state
                        // is stored by its short name, such as "NY".
                        found.setCountryCode(component.getString("short_name"));
                        found.setCountryName(component.getString("long_name"));
                    }
                }
                addresses.add(found);
            }
        } catch (Exception e) {
            logException(e);
        }
        return addresses;
    }
}
