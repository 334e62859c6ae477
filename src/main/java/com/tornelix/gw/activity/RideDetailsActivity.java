/*
 * Shows the ride details fragment and serves as the result hub for the screens that fragment
 * opens. It has four independently set listeners, one each for addresses, vehicles, payment and
 * provider ride fields. For each RESULT_OK result, the request code picks the listener and the
 * extras to unpack. Address and vehicle results are unpacked exactly as in MyRateActivity. Payment
 * results are reduced to bare method ids unless the chosen method is the credit card.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.tornelix.gw.DrawerActivity;
import com.tornelix.gw.fragments.PaymentInfoFragment2;
import com.tornelix.gw.fragments.RideDetailsFragment;
import com.tornelix.gw.fragments.VehicleTypeFragment;
import com.tornelix.gw.model.GeoPoint;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class RideDetailsActivity extends DrawerActivity {

    /**
     * Receives vehicle id and passenger counts from request 2105.
     */
    private VehicleTypeFragment.VehicleSelectedListener passengerListener = null;
    /**
     * Receives address fields from requests 1001 to 1003.
     */
    private MyMapActivity.BookingCallback addressListener = null;
    /**
     * Receives the payment choice from request 2104.
     */
    private PaymentInfoFragment2.PaymentSelectionCallback paymentListener = null;
    /**
     * Receives the selected provider ride fields from request 2106.
     */
    private ProviderRideFieldActivity.FieldsSelectedListener fieldsListener=null;

    /**
     * Each setter only stores the reference, so the most recent registration wins.
     */
    public void setAddressListener(MyMapActivity.BookingCallback addressListener) {
        this.addressListener = addressListener;
    }
    public void setFieldsListener(ProviderRideFieldActivity.FieldsSelectedListener fieldsListener){this.fieldsListener=fieldsListener;}
    public void setPassengerListener(VehicleTypeFragment.VehicleSelectedListener passengerListener) { this.passengerListener = passengerListener; }
    public void setPaymentListener(PaymentInfoFragment2.PaymentSelectionCallback paymentListener) { this.paymentListener = paymentListener; }

    @Override
    protected Fragment createContentFragment() {
        return new RideDetailsFragment();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then this switch dispatches it to the
        // listeners.
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are dropped, so no listener runs after a cancelled screen.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case (1001): {
                    // Seventeen values in order; missing strings arrive as null and missing ints
                    // as 0.
                    addressListener.onBookingScheduled(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint) data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"), (Date) data.getSerializableExtra("FLIGHT_TIME_LOCAL"));
                    break;
                }
                case (1002): {
                    // Same keys and order as the scheduled case, sent to onBookingUpdated.
                    addressListener.onBookingUpdated(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint)data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"), (Date)data.getSerializableExtra("FLIGHT_TIME_LOCAL"));
                    break;
                }
                case (1003): {
                    // STOP_ID is inserted after the flight number and the flight time is left out.
                    addressListener.onBookingConfirmed(data.getExtras().getInt("TYPE_ADDRESS_ON_MAP"), data.getExtras().getString("LANDMARK_NAME_ON_MAP"), data.getExtras().getString("STREET_ON_MAP"), data.getExtras().getString("BUILDING_NUMBER_ON_MAP"), data.getExtras().getString("CITY_ON_MAP"), data.getExtras().getString("STATE_ON_MAP"), data.getExtras().getString("POSTAL_CODE_ON_MAP"), data.getExtras().getString("AIRPORT_NAME_ON_MAP"), data.getExtras().getString("AIRPORT_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_CODE_ON_MAP"), data.getExtras().getString("AIRLINE_NAME_ON_MAP"), data.getExtras().getString("FLIGHT_NUMBER_ON_MAP"), data.getExtras().getInt("STOP_ID"), data.getExtras().getString("NOTES"), data.getExtras().getInt("MEET_POINT"), (GeoPoint) data.getExtras().get("COORDINATE"), data.getExtras().getString("COUNTRY_CODE"));

                    break;
                }

                // vehicle selected
                case (2105): {
                    // Missing counts default to 1 adult, 0 children and 0 bags.
                    passengerListener.onVehicleSelected(data.getExtras().getString("VEHICLE_ID"), data.getExtras().getInt("ADULTS", 1), data.getExtras().getInt("CHILDREN", 0), data.getExtras().getInt("BAGS", 0));

                    break;
                }

                // payment method selected; card details are passed only for a credit card
                case (2104): {
                    // Compares the returned method id with the credit card id that PaymentLookup
                    // derives from the application context; only on a match are the card extras
                    // read.
                    if (data.getExtras().getInt("PAYMENT_METHOD_ID") == PaymentLookup.getCreditCardId(getApplicationContext())) {
                        // Passes nine values: method type, method id, card type, default flag,
                        // number, holder name, expiry year, expiry month and postal code.
                        paymentListener.onSelectionMade(data.getExtras().getInt("PAYMENT_METHOD_TYPE"), data.getExtras().getInt("PAYMENT_METHOD_ID"), data.getExtras().getInt("CREDIT_CARD_TYPE"), data.getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"), data.getExtras().getString("CREDIT_CARD_NUMBER"), data.getExtras().getString("CREDIT_CARD_HOLDER_NAME"), data.getExtras().getInt("CREDIT_CARD_EXP_YEAR"), data.getExtras().getInt("CREDIT_CARD_EXP_MONTH"), data.getExtras().getString("CREDIT_CARD_POSTAL_CODE"));
                    } else {
                        // Any other method gets neutral card values: type 0, not default, empty
                        // number and holder, expiry 0/0 and an empty postal code.
                        paymentListener.onSelectionMade(data.getExtras().getInt("PAYMENT_METHOD_TYPE"), data.getExtras().getInt("PAYMENT_METHOD_ID"), 0, false, "", "", 0, 0, "");
                    }

                    break;
                }
                // provider ride fields selected
                case (2106): {
                    // The serializable stored under prfList is cast unchecked to
                    // ArrayList<RideField>; a missing entry arrives as null.
                    ArrayList<RideField> prfList = (ArrayList<RideField>) data.getExtras().getSerializable("prfList");
                    // The listener receives the list exactly as it was deserialized from the
                    // result.
                    fieldsListener.onFieldsSelected(prfList);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setActionBarColor(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selections
        switch (item.getItemId()) {
            // app icon in action bar clicked; close the activity
            case android.R.id.home:
                // Closes the ride details screen when the up arrow is pressed.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
