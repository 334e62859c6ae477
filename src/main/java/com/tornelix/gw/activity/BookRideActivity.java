/*
 * Hosts the ride-booking fragment and turns results of activities started from it into calls on
 * listeners that callers register through the setters. A listener must be set before a RESULT_OK
 * result with its request code arrives, because the switch calls it without a null check. Only
 * resultListener is optional, and it sees every result first. Request codes 1001 to 1003 carry
 * address data, 2104 a payment method, 2105 a vehicle and 2106 a field list. The action bar shows
 * a menu icon in its home slot, and back presses are ignored.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.BookRideFragment;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class BookRideActivity extends DrawerActivity {

    /**
     * Each of these five is null until its setter is called. Calling a setter again replaces the
     * earlier listener; it does not add a second one.
     */
    private MyMapActivity.BookingCallback mapListener = null;
    private PaymentInfoFragment2.PaymentSelectionCallback paymentListener = null;
    private VehicleTypeFragment.VehicleSelectedListener vehicleListener = null;
    private ProviderRideFieldActivity.FieldsSelectedListener prfListener = null;
    private MyPaymentMethodsActivity.ActivityResultListener resultListener = null;
    /**
     * Must be set before any RESULT_OK result with request code 1001, 1002 or 1003.
     */
    public void setMapListener(MyMapActivity.BookingCallback listener)
    {
        mapListener = listener;
    }

    /**
     * Optional: when it is null, onActivityResult skips the raw forwarding step and still runs the
     * switch.
     */
    public void setResultListener(MyPaymentMethodsActivity.ActivityResultListener listener)
    {
        resultListener = listener;
    }

    /**
     * Must be set before a RESULT_OK result with request code 2106.
     */
    public void setPrfListener(ProviderRideFieldActivity.FieldsSelectedListener listener)
    {
        prfListener = listener;
    }

    /**
     * Must be set before a RESULT_OK result with request code 2105.
     */
    public void setVehicleListener(VehicleTypeFragment.VehicleSelectedListener listener)
    {
        vehicleListener = listener;
    }

    /**
     * Must be set before a RESULT_OK result with request code 2104.
     */
    public void setPaymentListener(PaymentInfoFragment2.PaymentSelectionCallback listener)
    {
        paymentListener = listener;
    }

    @Override
    protected Fragment createContentFragment() {

        // Returns a new BookRideFragment on each call, used as the screen content.
        return new BookRideFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super runs first so the FragmentActivity base can pass the result to a fragment that
        // made the request.
        super.onActivityResult(requestCode, resultCode, data);
        // Receives every result, whatever its code, before the RESULT_OK filter below.
        if (resultListener!=null) {
            resultListener.onResult(requestCode, resultCode, data);
        }
        // Cancelled results end here. For OK results, data and its extras are dereferenced
        // directly.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 1001:
                    // A missing COORDINATE gives null, and that null reaches the callback
                    // unchanged. A value of another type fails the cast.
                    GeoPoint geoPoint = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
                    Date localDateTime = (Date)data.getSerializableExtra("FLIGHT_TIME_LOCAL");
                    // Getters without defaults turn a missing int into 0 and a missing string into
                    // null. FLIGHT_TIME_LOCAL is read through the Intent rather than the Bundle,
                    // with the same effect.
                    mapListener.onBookingScheduled(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                            data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                            data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"),
                            data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                            data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                            data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                            data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"),
                            geoPoint,data.getExtras().getString("COUNTRY_CODE"),
                            localDateTime);
                    break;
                case 1002:
                    GeoPoint geoPoint1 = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
                    Date localDateTime1 = (Date)data.getSerializableExtra("FLIGHT_TIME_LOCAL");
                    // Same keys and order as 1001, reported through onBookingUpdated.
                    mapListener.onBookingUpdated(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                            data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                            data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"),
                            data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                            data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                            data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                            data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"),
                            geoPoint1, data.getExtras().getString("COUNTRY_CODE"),localDateTime1);
                    break;
                case 1003:
                    GeoPoint geoPoint2 = (GeoPoint) data.getExtras().getSerializable("COORDINATE");
                    // Reads no flight time and adds STOP_ID before NOTES, so the argument order
                    // differs from 1001 and 1002.
                    mapListener.onBookingConfirmed(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"),
                            data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"),
                            data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"),
                            data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"),
                            data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"),
                            data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"),
                            data.getExtras().getInt("STOP_ID"), data.getExtras().getString("NOTES"),
                            data.getExtras().getInt("MEET_POINT"), geoPoint2, data.getExtras().getString("COUNTRY_CODE"));
                    break;
                // Card fields are read only when the method id equals PaymentLookup's credit-card
                // id for this application context.
                case 2104:

                    int paymentMethodType = data.getExtras().getInt("PAYMENT_METHOD_TYPE");
                    int paymentMethodId = data.getExtras().getInt("PAYMENT_METHOD_ID");
                    if (paymentMethodId == PaymentLookup.getCreditCardId(getApplicationContext())) {
                        paymentListener.onSelectionMade(paymentMethodType,
                                paymentMethodId,
                                data.getExtras().getInt("CREDIT_CARD_TYPE"),
                                data.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"),
                                data.getExtras().getString("CREDIT_CARD_NUMBER"),
                                data.getExtras().getString("CREDIT_CARD_HOLDER_NAME"),
                                data.getExtras().getInt("CREDIT_CARD_EXP_YEAR"),
                                data.getExtras().getInt("CREDIT_CARD_EXP_MONTH"),
                                data.getExtras().getString("CREDIT_CARD_POSTAL_CODE"));

                    } else {

                        // For every other method, placeholder zeros, false and empty strings fill
                        // the card slots.
                        paymentListener.onSelectionMade(paymentMethodType,
                                paymentMethodId,
                                0,
                                false,
                                "",
                                "",
                                0,
                                0,
                                "");
                    }
                    break;
                case 2105:
                    // Defaults of 1 adult, 0 children and 0 bags apply to counts missing from the
                    // result. For example, only VEHICLE_ID present gives (id, 1, 0, 0).
                    vehicleListener.onVehicleSelected(data.getExtras().getString("VEHICLE_ID"), data.getExtras().getInt("ADULTS", 1), data.getExtras().getInt("CHILDREN", 0), data.getExtras().getInt("BAGS", 0));
                    break;
                case 2106:
                    // The unchecked cast passes the list through as serialized under prfList,
                    // without checking its element type.
                    @SuppressWarnings("unchecked")
                    ArrayList fields = (ArrayList) data.getExtras().getSerializable("prfList");
                    prfListener.onFieldsSelected(fields);
                    break;
            }
        }


    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar is dereferenced without a check, so the theme must supply a support
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Home-as-up is enabled but drawn with the menu icon. This class does not override
        // onOptionsItemSelected, so taps on it go to the base handling.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }
}
