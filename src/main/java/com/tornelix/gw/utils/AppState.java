package com.tornelix.gw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.IdNameEntry;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.ShuttleShareSettings;
import com.tornelix.gw.model.UserProfile2;
import com.tornelix.gw.model.VehicleType;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows after sign-in: the session, the provider's settings, the user's settings
 * and the lookup lists. ApiManager stores here what the service replies; until a reply has
 * come, the session and the user's switches are read from the preferences file
 * "PREFS_FILE" + app_name (SESSION_TOKEN, CAN_LOGIN_WIHOUT_PIN, SHOW_RECENT_LOCATIONS) and the
 * provider's settings are empty ones.
 */
public class AppState {
    private static AppState instance = null;

    private final Context appContext;
    private final SharedPreferences prefs;
    private String sessionToken;
    private int accountType = 0;
    private ProviderSettings providerSettings = new ProviderSettings();
    private UserProfile2 user = null;
    private ArrayList<Airline> airlines = new ArrayList<Airline>();
    private List<AddressFormatter> airports = new ArrayList<AddressFormatter>();
    private ArrayList<IdNameEntry> meetPoints = new ArrayList<IdNameEntry>();

    private AppState(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
        sessionToken = prefs.getString("SESSION_TOKEN", "");
    }

    /**
     * The state of the running application (a new application starts with a new state).
     */
    public static synchronized AppState getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppState(context);
        }
        return instance;
    }

    // Stored by ApiManager from the service's replies

    void setSession(LoginResult session) {
        sessionToken = session.getSessionToken() == null ? "" : session.getSessionToken();
        accountType = session.getBookingStep();
        user = null;
    }

    void clearSession() {
        sessionToken = "";
        user = null;
    }

    void setProviderSettings(ProviderSettings settings) {
        if (settings != null) {
            providerSettings = settings;
        }
    }

    void setUser(UserProfile2 profile) {
        user = profile;
    }

    void setAirlines(List<Airline> list) {
        airlines = list == null ? new ArrayList<Airline>() : new ArrayList<Airline>(list);
    }

    void setAirports(List<AddressFormatter> list) {
        airports = list == null ? new ArrayList<AddressFormatter>() : list;
    }

    List<AddressFormatter> getAirports() {
        return airports;
    }

    void setMeetPoints(List<IdNameEntry> list) {
        meetPoints = list == null ? new ArrayList<IdNameEntry>() : new ArrayList<IdNameEntry>(list);
    }

    // Session and user

    /**
     * False once the session has been logged out or when no token was ever saved.
     */
    public boolean isLoggedIn() {
        return sessionToken != null && sessionToken.length() > 0;
    }

    /**
     * The profile type of the signed-in account, as the login reply gave it.
     */
    public int getAccountType() {
        return accountType;
    }

    /**
     * The user's details as GetUserInfo2 gave them; before that reply, a profile holding only
     * the switches saved in the preferences.
     */
    public UserProfile2 getUser() {
        if (user != null) {
            return user;
        }
        UserProfile2 saved = new UserProfile2();
        saved.setCanLoginWithoutPin(prefs.getBoolean("CAN_LOGIN_WIHOUT_PIN", false));
        saved.setShowRecentLocations(prefs.getBoolean("SHOW_RECENT_LOCATIONS", false));
        return saved;
    }

    /**
     * The provider ride fields of the user's profile.
     */
    public ArrayList<RequiredField> getRequiredFields() {
        ArrayList<RequiredField> fields = new ArrayList<RequiredField>();
        if (user != null && user.getProviderRideFields() != null) {
            fields.addAll(user.getProviderRideFields());
        }
        return fields;
    }

    // Provider settings

    public ProviderSettings getProviderSettings() {
        return providerSettings;
    }

    public ArrayList<VehicleType> getVehicleTypes() {
        ArrayList<VehicleType> types = new ArrayList<VehicleType>();
        if (providerSettings.getVehicleTypes() != null) {
            types.addAll(providerSettings.getVehicleTypes());
        }
        return types;
    }

    public ArrayList<PaymentMethodConfig> getPaymentMethodConfigs() {
        ArrayList<PaymentMethodConfig> configs = new ArrayList<PaymentMethodConfig>();
        if (providerSettings.getPaymentMethodConfigs() != null) {
            configs.addAll(providerSettings.getPaymentMethodConfigs());
        }
        return configs;
    }

    public String getDefaultVehicleId() {
        return providerSettings.getDefaultVehicleTypeId();
    }

    /**
     * RateDisplayOption: 0 the flat rate, 1 the total, 3 the total with hourly rate and minimum
     * time; 2 shows no rates at all.
     */
    public int getRateType() {
        return providerSettings.getRateDisplayOption();
    }

    public int getLocateDriverMode() {
        return providerSettings.getLocateMyDriverOption();
    }

    public int getFindCarMode() {
        return providerSettings.getFindACarOption();
    }

    /**
     * How Find a Car labels a vehicle: 0 vehicle number, 1 no snippet, 2 number and ETA.
     */
    public int getDisplayMode() {
        return providerSettings.getFindACarVehicleDisplayMethod();
    }

    public int getContactUsMode() {
        return providerSettings.getContactUsOption();
    }

    public String getContactName() {
        return providerSettings.getProviderName();
    }

    public String getContactPhone() {
        return providerSettings.getPhoneNumberReservations();
    }

    public String getCompanyInfoUrl() {
        return providerSettings.getWebsiteAddress();
    }

    /**
     * 1 when the booking form has a meet point; the meet point list is then loaded at sign-in.
     */
    public int getMeetPointMode() {
        return providerSettings.getMeetPointFieldActiveOption();
    }

    /**
     * 1 when the provider names its airlines (GetAirlinesList), 0 for the bundled list.
     */
    public int getAirlinesMode() {
        return providerSettings.isProviderSpecifiedAirlines() ? 1 : 0;
    }

    /**
     * 1 when the provider names its airports (GetAirportsList), 0 for the bundled list.
     */
    public int getAirportsMode() {
        return providerSettings.isProviderSpecifiedAirports() ? 1 : 0;
    }

    /**
     * 1 when airline and flight number may be left out.
     */
    public int getAirlineOptional() {
        return providerSettings.getFlightInfoInputOption();
    }

    public int getRecentLocationsFlag() {
        return providerSettings.getRecentLocationsFlag();
    }

    public String getFlightInfoUrl() {
        return providerSettings.getFlightInfoUrl();
    }

    public String getFlightAppId() {
        return providerSettings.getFlightAppId();
    }

    public String getFlightAppKey() {
        return providerSettings.getFlightAppKey();
    }

    /**
     * The provider's default location, used where the device's own position is unknown.
     */
    public GeoPoint getSavedPoint() {
        return providerSettings.getProviderDefaultLocation();
    }

    public ShuttleShareSettings getShuttleShareInfo() {
        return providerSettings.getShuttleShareInfo();
    }

    // Lookup lists

    public ArrayList<Airline> getAirlines() {
        return airlines;
    }

    public ArrayList<IdNameEntry> getMeetPoints() {
        return meetPoints;
    }

    // Texts of the dialog shown when the service asks for a newer app

    public String getUpgradeTitle() {
        return "Update Required";
    }

    public String getUpgradeMessage() {
        return "This change needs a newer version of the app. Please update the app and try again.";
    }
}
