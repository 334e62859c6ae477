/*
 * Sends the booking-service operations below through one private path, send, which posts a
 * prebuilt envelope on a pool thread and returns the parsed reply on the main thread. The public
 * methods each choose the envelope builder, the result tag the parser looks for, and whether a
 * progress dialog shows. Some wrap the caller's callback so the reply is stored first. A login
 * reply sets off two more calls, provider settings and then user details, before the caller is
 * told. Result codes 999 and 998 count as success for storing, while login and logout act on 999
 * alone. Shared state lives in AppState and in AppUtils static fields, written only from
 * main-thread callbacks.
 */
package com.tornelix.gw.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.entity.AddressFormatter;
import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.AddPaymentMethodRequest;
import com.tornelix.gw.model.Address2;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.AutoLoginRequest;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.Booking;
import com.tornelix.gw.model.BookingRequest;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.Credentials;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailProfileChoiceRequest;
import com.tornelix.gw.model.EmailVerificationRequest;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.GetRateMultipleVehicleTypesRequest;
import com.tornelix.gw.model.LineItem;
import com.tornelix.gw.model.LoginResult;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.model.MultipleVehicleRatesResult;
import com.tornelix.gw.model.NameValue;
import com.tornelix.gw.model.NewUserLoginRequest;
import com.tornelix.gw.model.NewUserProfileChoiceRequest;
import com.tornelix.gw.model.Option;
import com.tornelix.gw.model.Passenger;
import com.tornelix.gw.model.PhoneNumber;
import com.tornelix.gw.model.ProviderSettingsResponse;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RateResult;
import com.tornelix.gw.model.ResetPasswordRequest;
import com.tornelix.gw.model.Result;
import com.tornelix.gw.model.RideReviewRatingsRequest;
import com.tornelix.gw.model.SubmitRideFinalActionsRequest;
import com.tornelix.gw.model.UpdatePasswordRequest;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.model.VehicleType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Client of the booking service (SOAP 1.2 over HTTP). Each operation builds its request with
 * SoapRequestBuilder, posts it off the main thread, parses the reply with ResponseParser and
 * hands the result to the caller's callback on the main thread. A reply that never came is
 * parsed from null, which gives result code -1000. Lists that the screens read later
 * (provider settings, airlines, airports, meet points, the user, vehicle rates) are stored in
 * AppState and AppUtils as their replies arrive.
 */
public class ApiManager {
    /** The SOAP endpoint. */
    public static String SERVICE_URL = "http://localhost:8085/iRideServer.asmx";
    /** Scheme and host that replace https://maps.googleapis.com in Google web-service URLs. */
    public static String WEB_SERVICES_BASE = "http://localhost:8085";

    /**
     * Made lazily by getInstance. The class has no other instance fields, so the single object
     * only groups the operations and owns the inner tasks.
     */
    private static ApiManager instance = null;

    /**
     * Receives the parsed reply of one operation, on the main thread.
     */
    public interface ResultCallback {
        /**
         * Called at most once per request, after any storing the operation does. The wrapping
         * callbacks call getResultCode on the response directly, so they rely on the parser never
         * returning null.
         */
        void onResult(ApiResponse response);
    }

    /**
     * Synchronized so two threads calling it first cannot each create an instance; every later
     * call returns the same object.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    // Sign-in, session and user

    public void loadProviderSettings(FragmentActivity ctx, String apiKey, String providerId, ResultCallback callback) {
        // Only hands the registration requirements to the callback; unlike refreshSession, nothing
        // is stored in AppState, and no dialog shows.
        send(ctx, SoapRequestBuilder.buildGetRegistrationRequirements(apiKey, providerId), "GetRegistrationRequirementsResult", false, callback);
    }

    public void sendRequest(FragmentActivity ctx, ResultCallback callback, EmailLoginRequest request) {
        // The four sendRequest overloads differ only in the login operation their request type
        // selects. All show a progress dialog and go through afterLogin with the request's API
        // key, which the follow-up calls reuse.
        send(ctx, SoapRequestBuilder.buildUserLoginWithEmailAddressCheckProfile(request), "UserLoginWithEmailAddressCheckProfile2Result", true, afterLogin(ctx, request.getApiKey(), callback));
    }

    public void sendRequest(FragmentActivity ctx, ResultCallback callback, EmailProfileChoiceRequest request) {
        send(ctx, SoapRequestBuilder.buildUserLoginWithEmailAddressProfileChoice(request), "UserLoginWithEmailAddressProfileChoiceResult", true, afterLogin(ctx, request.getApiKey(), callback));
    }

    public void sendRequest(FragmentActivity ctx, ResultCallback callback, NewUserLoginRequest request) {
        send(ctx, SoapRequestBuilder.buildUserLoginAsNewUserCheckProfile(request), "UserLoginAsNewUserCheckProfile2Result", true, afterLogin(ctx, request.getApiKey(), callback));
    }

    public void sendRequest(FragmentActivity ctx, ResultCallback callback, NewUserProfileChoiceRequest request) {
        send(ctx, SoapRequestBuilder.buildUserLoginAsNewUserProfileChoice(request), "UserLoginAsNewUserProfileChoiceResponse", true, afterLogin(ctx, request.getApiKey(), callback));
    }

    public void userLoginWithDeviceId(FragmentActivity ctx, ResultCallback callback, AutoLoginRequest request) {
        // Signs in with the device id instead of credentials; on success the same session setup as
        // the other logins runs.
        send(ctx, SoapRequestBuilder.buildUserLoginWithDeviceIdCheckProfile(request), "UserLoginWithDeviceIdCheckProfile2Result", true, afterLogin(ctx, request.getApiKey(), callback));
    }

    public void userLogout(final Context ctx, final ResultCallback callback, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildUserLogout(apiKey, sessionToken), "UserLogoutResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // Only 999 clears the stored session. 998, accepted as success elsewhere, and any
                // failure leave the session in place, and the callback hears of every outcome.
                if (response.getResultCode() == 999) {
                    AppState.getInstance(ctx).clearSession();
                }
                deliver(callback, response);
            }
        });
    }

    /**
     * Reloads the provider's settings for the session into AppState, then hands the reply on.
     */
    public void refreshSession(final FragmentActivity ctx, String apiKey, String sessionToken, final ResultCallback callback) {
        send(ctx, SoapRequestBuilder.buildGetSessionProviderInfoForToken(apiKey, sessionToken), "GetSessionProviderInfoForTokenResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // Stored before the caller's callback runs, so the caller already finds the new
                // settings in AppState; a failed reply keeps the old ones.
                storeProviderSettings(ctx, response);
                deliver(callback, response);
            }
        });
    }

    public void resetUserPassword(FragmentActivity ctx, ResultCallback callback, ResetPasswordRequest request) {
        // Password reset and change both show a progress dialog and pass the reply on unchanged,
        // storing nothing.
        send(ctx, SoapRequestBuilder.buildResetUserPassword(request), "ResetUserPasswordResult", true, callback);
    }

    public void updateUserPassword(FragmentActivity ctx, ResultCallback callback, UpdatePasswordRequest request) {
        send(ctx, SoapRequestBuilder.buildUpdateUserPassword(request), "UpdateUserPassword2Result", true, callback);
    }

    /**
     * Loads the user's details; they are kept in AppState as the user.
     */
    public void getUserInfo(final FragmentActivity ctx, final ResultCallback callback, NameValue request, boolean showProgress) {
        send(ctx, SoapRequestBuilder.buildGetUserInfo(request), "GetUserInfo2Result", showProgress, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The user is replaced only on success, and before the callback, so a failed
                // reload keeps the user held before.
                storeUser(ctx, response);
                deliver(callback, response);
            }
        });
    }

    public void updateUserInfo(FragmentActivity ctx, ResultCallback callback, UpdateUserInfoRequest request, boolean showProgress) {
        send(ctx, SoapRequestBuilder.buildUpdateUserInfo(request), "UpdateUserInfo2Result", showProgress, callback);
    }

    // Lookup lists, kept in AppState

    public void getAirlinesList(final FragmentActivity ctx, String apiKey, String sessionToken, AirlinesListRequest request) {
        // No callback is taken: on success the airlines are stored in AppState, and any other
        // reply is dropped without notice.
        send(ctx, SoapRequestBuilder.buildGetAirlinesList(request), "GetAirlinesListResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response instanceof AirlinesListResult && isSuccess(response)) {
                    AppState.getInstance(ctx).setAirlines(((AirlinesListResult) response).getAirlines());
                }
            }
        });
    }

    /**
     * Loads the provider's airports; the two sorted airport lists of AppUtils are then made
     * again from them.
     */
    public void getAirportsList(final FragmentActivity ctx, AirportsListRequest request, final ResultCallback callback) {
        send(ctx, SoapRequestBuilder.buildGetAirportsList(request), "GetAirportsListResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response instanceof AirportsListResult && isSuccess(response)) {
                    AppState.getInstance(ctx).setAirports(((AirportsListResult) response).getAirports());
                    // Cleared first so readers find no list, rather than one made from the old
                    // airports, until each task's onPostExecute sets the new one.
                    AppUtils.airportList = null;
                    AppUtils.nearbyAirportList = null;
                    // The two tasks each sort their own copy of the same list, so the list stored
                    // in AppState keeps the service's order.
                    new LoadAirportsByDistanceTask(ctx).execute(((AirportsListResult) response).getAirports());
                    new LoadAirportsByCityTask().execute(((AirportsListResult) response).getAirports());
                }
                // Runs before either sorted list exists, because both onPostExecute steps are
                // queued on the main thread behind this callback; a caller cannot read the sorted
                // lists here.
                deliver(callback, response);
            }
        });
    }

    public void getMeetPointsList(final FragmentActivity ctx, String apiKey, String sessionToken, EmailVerificationRequest request) {
        send(ctx, SoapRequestBuilder.buildGetMeetPointsList(request), "GetMeetPointsListResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                if (response instanceof MeetPointsListResult && isSuccess(response)) {
                    // Meet points, like airlines, are only stored on success, and no caller is
                    // told.
                    AppState.getInstance(ctx).setMeetPoints(((MeetPointsListResult) response).getMeetPoints());
                }
            }
        });
    }

    public void getUserRideFieldPickList(FragmentActivity ctx, ResultCallback callback, String apiKey, String sessionToken, String tagName) {
        // Fetches the pick list of one ride field, chosen by its tag name; no dialog shows.
        send(ctx, SoapRequestBuilder.buildGetUserRideFieldPickList(apiKey, sessionToken, tagName), "GetUserRideFieldPickList2Result", false, callback);
    }

    public void getLinkedProfileDetail(FragmentActivity ctx, ResultCallback callback, GetLinkedProfileDetailRequest request) {
        send(ctx, SoapRequestBuilder.buildGetLinkedProfileDetail(request), "GetLinkedProfileDetailResponse", true, callback);
    }

    // Locations

    public void getUserLocationsAll(FragmentActivity ctx, ResultCallback callback, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildGetUserLocationsAll(apiKey, sessionToken), "GetUserLocationsAllResult", false, callback);
    }

    public void getUserRecentLocations(FragmentActivity ctx, ResultCallback callback, Credentials request) {
        send(ctx, SoapRequestBuilder.buildGetUserRecentLocations(request), "GetUserRecentLocationsResult", false, callback);
    }

    public void updateUserLocation(FragmentActivity ctx, ResultCallback callback, UpdateUserLocationRequest request, String apiKey, String sessionToken) {
        // Progress shows for location changes (update and delete) but not for the two reads above.
        send(ctx, SoapRequestBuilder.buildUpdateUserLocation(request), "UpdateUserLocation3Result", true, callback);
    }

    public void deleteUserLocation(FragmentActivity ctx, ResultCallback callback, DeleteUserLocationRequest request, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildDeleteUserLocation(request), "DeleteUserLocation2Result", true, callback);
    }

    // Payment methods

    public void getUserPaymentMethodsAll(FragmentActivity ctx, ResultCallback callback, String apiKey, String sessionToken, boolean showProgress) {
        send(ctx, SoapRequestBuilder.buildGetUserPaymentMethodsAll(apiKey, sessionToken), "GetUserPaymentMethodsAllResult", showProgress, callback);
    }

    public void addPaymentMethod(FragmentActivity ctx, ResultCallback callback, Booking request, String apiKey, String sessionToken) {
        // Insert, update and delete of payment methods all show a progress dialog; the insert
        // request is a Booking.
        send(ctx, SoapRequestBuilder.buildInsertUserPaymentMethod(request), "InsertUserPaymentMethodResult", true, callback);
    }

    public void updateUserPaymentMethod(FragmentActivity ctx, ResultCallback callback, AddPaymentMethodRequest request, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildUpdateUserPaymentMethod(request), "UpdateUserPaymentMethod2Result", true, callback);
    }

    public void deleteUserPaymentMethod(FragmentActivity ctx, ResultCallback callback, DeleteUserPaymentMethodRequest request, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildDeleteUserPaymentMethod(request), "DeleteUserPaymentMethod2Result", true, callback);
    }

    // Rates, booking and rides

    public void getRate(FragmentActivity ctx, ResultCallback callback, RateRequest request) {
        // Hands one quote to the callback; getVehicleRates below quotes every vehicle type in one
        // call instead.
        send(ctx, SoapRequestBuilder.buildGetRate(request), "GetRateResult", false, callback);
    }

    /**
     * Quotes every vehicle type of the provider for the trip and writes the quotes into the
     * vehicle types that the vehicle list shows (rate, hourly rate, minimum hours; "n/a" where
     * no quote came).
     */
    public void getVehicleRates(final FragmentActivity ctx, RateRequest rate) {
        // The vehicle types are read here to list their ids and again in the callback to fill in
        // quotes, so the second pass covers whatever list AppState holds when the reply arrives.
        final AppState state = AppState.getInstance(ctx);
        StringBuilder ids = new StringBuilder("<vehicleTypeIds>");
        for (VehicleType type : state.getVehicleTypes()) {
            // Each id is XML-escaped and wrapped in a string element; ids A and B give
            // <vehicleTypeIds><string>A</string><string>B</string></vehicleTypeIds>.
            ids.append("<string>").append(SoapRequestBuilder.escapeXml(type.getId())).append("</string>");
        }
        ids.append("</vehicleTypeIds>");
        GetRateMultipleVehicleTypesRequest request = new GetRateMultipleVehicleTypesRequest();
        request.setApiKey(rate.getApiKey());
        request.setSessionToken(rate.getSessionToken());
        request.setRideDetails(rate.getRideDetails());
        request.setVehicleTypeList(ids.toString());
        send(ctx, SoapRequestBuilder.buildGetRateMultipleVehicleTypes(request), "GetRateMultipleVehicleTypesResult", false, new ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // Starts empty, so a failed, missing or list-less reply still runs the loop below
                // and marks every vehicle type as unquoted.
                List<Option> quotes = new ArrayList<Option>();
                if (response instanceof MultipleVehicleRatesResult && isSuccess(response) && ((MultipleVehicleRatesResult) response).vehicleTypes != null) {
                    quotes = ((MultipleVehicleRatesResult) response).vehicleTypes;
                }
                List<AppUtils.VehicleRate> rates = new ArrayList<AppUtils.VehicleRate>();
                for (VehicleType type : state.getVehicleTypes()) {
                    RateResult quote = null;
                    // There is no break, so if several quotes name the same id the last one wins;
                    // options with a null text never match.
                    for (Option option : quotes) {
                        if (option.text != null && option.text.equals(type.getId())) {
                            quote = option.target;
                        }
                    }
                    // A missing quote or currency symbol gives an empty prefix.
                    String symbol = quote == null || quote.getCurrencySymbol() == null ? "" : quote.getCurrencySymbol();
                    // Rate type 0 shows the base rate and any other value the total; no quote
                    // counts as 0.
                    double amount = quote == null ? 0 : (state.getRateType() == 0 ? quote.getRate() : quote.getTotal());
                    // The symbol becomes a literal prefix of the pattern, so symbol $ and amount
                    // 12.5 give $12.50; an amount of 0 or less gives n/a.
                    type.rate = amount > 0 ? new DecimalFormat(symbol + "0.00").format(amount) : "n/a";
                    // Always formatted, with a space after the symbol: an hourly rate of 40 with $
                    // gives "$ 40.00/hr", and no quote gives " 0.00/hr".
                    type.hourlyRate = new DecimalFormat(symbol + " 0.00").format(quote == null ? 0 : quote.getHourlyRate()) + "/hr";
                    // The quote's minimum minutes divided by 60, or 0 without a quote.
                    type.minHours = (quote == null ? 0 : quote.getMinimumMinutes() / 60) + " hour minimum";
                    AppUtils.VehicleRate row = new AppUtils.VehicleRate();
                    row.vehicleType = type;
                    rates.add(row);
                }
                // The whole list is swapped in at once, one row per vehicle type in AppState's
                // order, after every type's text fields have been set; the VehicleType objects
                // themselves were changed in place above.
                AppUtils.vehicleRates = rates;
            }
        });
    }

    public void bookRide(FragmentActivity ctx, ResultCallback callback, BookRideRequest request) {
        // Booking, changing and cancelling all show a progress dialog and pass the reply on
        // unchanged.
        send(ctx, SoapRequestBuilder.buildBookRide(request), "BookRideResult", true, callback);
    }

    public void changeRide(FragmentActivity ctx, ResultCallback callback, ChangeRideRequest request) {
        send(ctx, SoapRequestBuilder.buildChangeRide(request), "ChangeRideResult", true, callback);
    }

    public void cancelRide(FragmentActivity ctx, ResultCallback callback, CancelRideRequest request) {
        send(ctx, SoapRequestBuilder.buildCancelRide(request), "CancelRideResult", true, callback);
    }

    public void getRidesList(FragmentActivity ctx, ResultCallback callback, LineItem request, boolean showProgress) {
        // Progress is optional here, as for active ride status and final actions below.
        send(ctx, SoapRequestBuilder.buildGetRidesList(request), "GetRidesListResult", showProgress, callback);
    }

    public void getRideDetails(FragmentActivity ctx, ResultCallback callback, Address2 request) {
        // Ride details, receipts and the review and final-action submissions show a dialog; nearby
        // vehicles do not.
        send(ctx, SoapRequestBuilder.buildGetRideDetails(request), "GetRideDetailsResult", true, callback);
    }

    public void sendReceipt(FragmentActivity ctx, ResultCallback callback, BookingRequest request) {
        send(ctx, SoapRequestBuilder.buildRequestRideReceipt(request), "RequestRideReceipt2Result", true, callback);
    }

    public void getActiveRideStatus(FragmentActivity ctx, ResultCallback callback, ActiveRideStatusRequest request, boolean showProgress) {
        send(ctx, SoapRequestBuilder.buildGetActiveRideStatus(request), "GetActiveRideStatusResult", showProgress, callback);
    }

    public void getVehiclesNearLocation(FragmentActivity ctx, ResultCallback callback, Passenger request) {
        send(ctx, SoapRequestBuilder.buildGetVehiclesNearLocation(request), "GetVehiclesNearLocationResult", false, callback);
    }

    public void getRideFinalActions(FragmentActivity ctx, ResultCallback callback, PhoneNumber request, boolean showProgress) {
        send(ctx, SoapRequestBuilder.buildGetRideFinalActions(request), "GetRideFinalActionsResult", showProgress, callback);
    }

    public void submitRideFinalActions(FragmentActivity ctx, ResultCallback callback, SubmitRideFinalActionsRequest request, String apiKey, String sessionToken) {
        send(ctx, SoapRequestBuilder.buildSubmitRideFinalActions(request), "SubmitRideFinalActionsResult", true, callback);
    }

    public void submitRideReviewRatings(FragmentActivity ctx, ResultCallback callback, RideReviewRatingsRequest request) {
        send(ctx, SoapRequestBuilder.buildRideReviewSubmitRatings(request), "RideReviewSubmitRatingsResponse", true, callback);
    }

    // Airport lists of AppUtils, made on the device from a list of airports

    /**
     * Sorts the airports by their distance from the device (or, when its position is unknown,
     * from the provider's default location) into AppUtils.airportList.
     */
    public class LoadAirportsByDistanceTask extends AsyncTask<List<AddressFormatter>, Void, List<AddressFormatter>> {
        /**
         * Fixed when the task is made, on the caller's thread, so the sort uses the position known
         * at that moment.
         */
        private final LatLng from;

        public LoadAirportsByDistanceTask(FragmentActivity activity) {
            from = devicePosition(activity);
        }

        @Override
        protected List<AddressFormatter> doInBackground(List<AddressFormatter>... lists) {
            // One buffer is shared by every comparison, which works because a single thread runs
            // the whole sort.
            final float[] distance = new float[1];
            // Copied so the caller's list is not reordered; when no position is known, the copy
            // comes back in its original order.
            List<AddressFormatter> airports = new ArrayList<AddressFormatter>(lists[0]);
            if (from != null) {
                Collections.sort(airports, new Comparator<AddressFormatter>() {
                    @Override
                    public int compare(AddressFormatter a, AddressFormatter b) {
                        return Float.compare(distanceTo(a), distanceTo(b));
                    }

                    private float distanceTo(AddressFormatter airport) {
                        if (airport.getCoordinate() == null) {
                            // Airports without a coordinate sort after all others.
                            return Float.MAX_VALUE;
                        }
                        // distanceBetween writes the distance in metres into distance[0].
                        Location.distanceBetween(from.latitude, from.longitude, airport.getCoordinate().getLatitude(), airport.getCoordinate().getLongitude(), distance);
                        return distance[0];
                    }
                });
            }
            return airports;
        }

        @Override
        protected void onPostExecute(List<AddressFormatter> airports) {
            // Runs on the main thread and sets the list that getAirportsList cleared.
            AppUtils.airportList = airports;
        }
    }

    /**
     * Sorts the airports by city, then name, into AppUtils.nearbyAirportList.
     */
    public class LoadAirportsByCityTask extends AsyncTask<List<AddressFormatter>, Void, List<AddressFormatter>> {
        @Override
        protected List<AddressFormatter> doInBackground(List<AddressFormatter>... lists) {
            List<AddressFormatter> airports = new ArrayList<AddressFormatter>(lists[0]);
            Collections.sort(airports, new Comparator<AddressFormatter>() {
                @Override
                public int compare(AddressFormatter a, AddressFormatter b) {
                    // String.valueOf turns a null city or name into the text null, so such
                    // airports sort as if named null instead of throwing.
                    int byCity = String.valueOf(a.getCity()).compareToIgnoreCase(String.valueOf(b.getCity()));
                    return byCity != 0 ? byCity : String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                }
            });
            return airports;
        }

        @Override
        protected void onPostExecute(List<AddressFormatter> airports) {
            // Runs on the main thread; the city-sorted list goes to nearbyAirportList.
            AppUtils.nearbyAirportList = airports;
        }
    }

    private static LatLng devicePosition(Context ctx) {
        try {
            LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is tried before the network one, and the first non-null last-known
            // location wins, however old it is.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    return new LatLng(last.getLatitude(), last.getLongitude());
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing; it is logged, and the fallbacks below
            // apply.
            AppUtils.logException(e);
        }
        // Fallback order: the app's current location, then the provider's saved point.
        if (AppUtils.currentLocation != null) {
            return AppUtils.currentLocation;
        }
        GeoPoint saved = AppState.getInstance(ctx).getSavedPoint();
        // Null when nothing is known, which leaves the airports in their given order.
        return saved == null ? null : new LatLng(saved.getLatitude(), saved.getLongitude());
    }

    // What the replies leave in AppState

    /**
     * Wraps a login callback: a successful login keeps the session, sets the password change
     * flag, and loads the provider's settings and the user's details for the new session before
     * the caller hears of it.
     */
    private ResultCallback afterLogin(final FragmentActivity ctx, final String apiKey, final ResultCallback callback) {
        return new ResultCallback() {
            @Override
            public void onResult(final ApiResponse response) {
                // Failures and non-login replies skip the follow-ups and reach the caller at once;
                // a 998 reply is not treated as a login here.
                if (response.getResultCode() != 999 || !(response instanceof LoginResult)) {
                    deliver(callback, response);
                    return;
                }
                LoginResult login = (LoginResult) response;
                // Stored first, so later screens see the new session.
                AppState.getInstance(ctx).setSession(login);
                // Carries the login's password-change requirement in this AppUtils flag.
                AppUtils.isRequestInProgress = login.isPasswordChangeRequired();
                // The user-info request carries the API key as its key and the new session token
                // as its value.
                final NameValue user = new NameValue();
                user.setKey(apiKey);
                user.setValue(login.getSessionToken());
                // Settings come first, then user details, one after the other; neither shows a
                // dialog, though the login call itself showed one.
                send(ctx, SoapRequestBuilder.buildGetSessionProviderInfoForToken(apiKey, login.getSessionToken()), "GetSessionProviderInfoForTokenResult", false, new ResultCallback() {
                    @Override
                    public void onResult(ApiResponse settings) {
                        storeProviderSettings(ctx, settings);
                        send(ctx, SoapRequestBuilder.buildGetUserInfo(user), "GetUserInfo2Result", false, new ResultCallback() {
                            @Override
                            public void onResult(ApiResponse info) {
                                storeUser(ctx, info);
                                // The caller gets the original login reply even when either
                                // follow-up failed, since the store methods skip failures without
                                // reporting them.
                                deliver(callback, response);
                            }
                        });
                    }
                });
            }
        };
    }

    private static void storeProviderSettings(Context ctx, ApiResponse response) {
        // Only a successful settings reply replaces AppState's settings.
        if (response instanceof ProviderSettingsResponse && isSuccess(response)) {
            AppState.getInstance(ctx).setProviderSettings(((ProviderSettingsResponse) response).getProviderSettings());
        }
    }

    private static void storeUser(Context ctx, ApiResponse response) {
        // Only a successful reply replaces the stored user.
        if (response instanceof Result && isSuccess(response)) {
            AppState.getInstance(ctx).setUser(((Result) response).getContent());
        }
    }

    private static boolean isSuccess(ApiResponse response) {
        // 999 and 998 both count as success for storing replies.
        return response.getResultCode() == 999 || response.getResultCode() == 998;
    }

    private static void deliver(ResultCallback callback, ApiResponse response) {
        // A null callback is allowed and simply receives nothing.
        if (callback != null) {
            callback.onResult(response);
        }
    }

    // Transport

    /**
     * Posts the envelope on a background thread, parses the reply for resultTag and hands it to
     * callback on the main thread, with a progress dialog shown meanwhile when asked.
     */
    private void send(final Context ctx, final String envelope, final String resultTag, boolean showProgress, final ResultCallback callback) {
        // The dialog is requested on the calling thread before the work starts; a null context
        // gets none.
        final ProgressDialog progress = showProgress && ctx != null ? AppUtils.showProgressDialog(ctx) : null;
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // The shared AsyncTask pool runs the post and the parse, so several requests can be out at
        // once and their replies may arrive in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A null body from post, for any failure, is parsed too, so the callback still
                // fires.
                final ApiResponse response = ResponseParser.getInstance().parseResponse(post(envelope), resultTag);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the callback runs, whether or not the request worked.
                        if (progress != null && progress.isShowing()) {
                            try {
                                progress.dismiss();
                            } catch (IllegalArgumentException e) {
                                // the screen that showed it is gone
                            }
                        }
                        deliver(callback, response);
                    }
                });
            }
        });
    }

    /**
     * The reply body, or null when the service could not be reached or did not answer 200.
     */
    private static String post(String envelope) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 15 seconds to connect and 30 per read; either timeout throws, which ends in null
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // SOAP 1.2 content type; no separate action header is sent.
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.getBytes("UTF-8"));
            out.close();
            // Any status but 200 gives null, including a SOAP 1.2 fault, which comes with status
            // 500, so its body is never parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads to end of stream in 8 KB chunks and decodes the whole body as UTF-8 at once,
            // so multi-byte characters split across chunks stay intact.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Any exception, timeouts and bad URLs included, is logged and turned into null.
            AppUtils.logException(e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path: after a success, a non-200 status or an exception.
                connection.disconnect();
            }
        }
    }
}
