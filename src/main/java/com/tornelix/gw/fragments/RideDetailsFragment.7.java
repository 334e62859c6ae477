package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.MySpinner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for ride details. Where text views come in pairs, isAlternate picks which one is
 * written: the view-style ones or the edit-style ones.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends android.support.v4.app.g {
    public static Button doneButton;
    ArrayList<PaymentMethodConfig> editableStops;
    private LinearLayout altStopListLayout;
    private boolean isHourly;
    private boolean isAlternate;
    private TextView vehicleTypeText;
    private TextView distanceView;
    private TextView dropOffTimeText;
    private TextView cardNumberText;
    public TextView etaPickupEditText;
    private TextView paymentMethodView;
    private TextView paymentEditText;
    private TextView bookRideTimeEditText;
    private TextView bookRideTimeViewText;
    private TextView passengerCountHintEditText;
    private TextView passengerCountHintViewText;
    private TextView bookerNameText;
    private PaymentMethod paymentInfo;
    RadioButton hourlyEditRadio;
    RadioButton fixedRateRadioEdit;
    ArrayList<PaymentMethodConfig> availableVehicles;
    private int durationMinutes;
    public LinearLayout detailsRow;
    public LinearLayout altRow;
    public ArrayList<RequiredField> addressList;
    public ArrayList<RideField> extras;
    /**
     * Static, so these lists are shared by every instance of this fragment, not held per instance.
     */
    private static List<Location2> stops;
    private static ArrayList<TextView> stopViews;
    private RideDetails profile;
    private VehicleType booking;
    private String vehicleTypeName;
    String passengerName;
    String durationText;
    private ArrayList<VehicleType> vehicleTypes;
    private AppState sessionManager;
    private LinearLayout hourlyRow;
    boolean isFirstLoad;
    private PassengerAdapter bookerAdapter;
    int passengerCount;
    int bookerIndex;
    int minPassengers;
    boolean autoRefresh;
    TextView hourlyEditLabel;
    static String defaultText = "";

    protected void refreshFromData() {
        vehicleTypeName = sessionManager.getVehicleTypeName();
        // Refilled in place rather than replaced, so anything holding this list sees the new
        // contents.
        addressList.clear();
        addressList.addAll(sessionManager.getRequiredFields());

        vehicleTypes = new ArrayList<>();
        vehicleTypes = sessionManager.getVehicleTypes();
        String vehicleTypeNameNew = AppUtils.findValueByKey(vehicleTypes, vehicleTypeName);
        // An empty lookup result falls back to the generic vehicle types label.
        vehicleTypeText.setText(vehicleTypeNameNew.equals("") ? a(R.string.vehicle_types) : vehicleTypeNameNew);

        availableVehicles.clear();
        availableVehicles.addAll(sessionManager.getPaymentMethodConfigs());

        // Ascending by sort order. The raw comparator casts each element, so the list must hold
        // only PaymentMethodConfig.
        Collections.sort(availableVehicles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Float.compare(((PaymentMethodConfig) o1).getSortOrder(), ((PaymentMethodConfig) o2).getSortOrder());
            }
        });

        // If the lookup throws, the failure is logged and the payment text keeps its previous
        // value.
        try {
            paymentEditText.setText(PaymentLookup.getPaymentIdByName(m(), paymentInfo.getPaymentType()));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Only card types get the masked card number appended. In edit mode the card name comes from
     * the stored card type, not from paymentType.
     */
    protected void updateDurationText(int paymentType) {
        if (isAlternate) {
            if (paymentType == PaymentLookup.getCreditCardId(m())) {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType) + maskAccount(paymentInfo.getCardNumber()));
            } else {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType));
            }
        } else {
            if (paymentType == PaymentLookup.getCreditCardId(m())) {
                paymentEditText.setText(AppUtils.cardTypeName(paymentInfo.getCardType()) + maskAccount(paymentInfo.getCardNumber()));
            } else {
                paymentMethodView.setText(AppUtils.cardTypeName(paymentType));
            }
        }

    }

    protected void updateHourlyDuration() {
        // durationText is "hours:minutes", and empty counts as zero. For example, "2:30" gives 150
        // total minutes.
        int hours = durationText.isEmpty() ? 0 : Integer.parseInt(durationText.split(":")[0]);
        int mins = durationText.isEmpty() ? 0 : Integer.parseInt(durationText.split(":")[1]);

        String hourlyText = "";
        String minText = "";
        int ttlMinutes = (hours * 60) + mins;

        // Recomputed only when the total has changed. "30:00" is 1800 minutes, which is capped to
        // 1440, i.e. 24 hours and 0 minutes.
        if (durationMinutes != ttlMinutes) {
            //track total minutes, capped at 24 hours
            durationMinutes = ttlMinutes <= 1440 ? ttlMinutes : 1440;

            //reset duration
            hourlyText = String.valueOf(durationMinutes / 60);
            minText = String.valueOf(durationMinutes % 60);
        }
    }

    public void showPassengerPopup(View view) {
        int priority = 0;
        final int[] navBarColor = new int[1];
        // priority is 0, so it is used below as the index of the first name.
        navBarColor[priority] = priority;

        // Inflate the popup layout
        View popupView = u().inflate(R.layout.passenger_name_popup, null);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btnDismiss = (Button) popupView.findViewById(R.id.btnPopupDone);
        final EditText etFirstName = (EditText) popupView.findViewById(R.id.etPassengerFirstName);
        final EditText etLastName = (EditText) popupView.findViewById(R.id.etPassengerLastName);
        final MySpinner spinnerSavedProfile = (MySpinner) popupView.findViewById(R.id.spinnerBookerProfile);
        final LinearLayout bookerProfileLayout = (LinearLayout) popupView.findViewById(R.id.llBookerProfile);
        final LinearLayout numOfPassLayout = (LinearLayout) popupView.findViewById(R.id.llNumberOfPassengers);
        final TextView passengerText = (TextView) popupView.findViewById(R.id.tvNumberOfPassengers);
        final EditText etNumOfPassengers = (EditText) popupView.findViewById(R.id.etNumberOfPassengers);
        final TextView tvNOPHint = (TextView) popupView.findViewById(R.id.tvNOPHint);

        etNumOfPassengers.setText(String.valueOf(passengerCount));
        etNumOfPassengers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    if (charSequence.length() > 0) {
                        int passengerCount = Integer.parseInt(charSequence.toString());
                        // The accepted range is minPassengers to the vehicle maximum, both
                        // inclusive. Empty text turns the hint orange, while a parse failure turns
                        // it gray.
                        if (passengerCount >= minPassengers && passengerCount <= booking.maxPassengers) {
                            tvNOPHint.setTextColor(n().getColor(R.color.light_gray));
                        } else {
                            tvNOPHint.setTextColor(n().getColor(R.color.orange));
                        }
                    } else {
                        tvNOPHint.setTextColor(n().getColor(R.color.orange));
                    }
                } catch (Exception ex) {
                    tvNOPHint.setTextColor(n().getColor(R.color.light_gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showHoursField(numOfPassLayout, passengerText, etNumOfPassengers);

        tvNOPHint.setText("Number of Passengers for " + booking.getName() + " must be from " + 1 + " to " + booking.maxPassengers);

        spinnerSavedProfile.setSelected(false);
        spinnerSavedProfile.setAdapter(bookerAdapter);
        // Restores the earlier booker choice without the selection animation.
        spinnerSavedProfile.setSelection(bookerIndex, false);
        spinnerSavedProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyProfileMode(i, etFirstName, etLastName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            // Only on first load. The spinner position is two past the matching index in
            // savedLocations, and since the loop never breaks, the last match wins.
            if (isFirstLoad) {
                for (int i = 0; i < AppUtils.savedLocations.size(); i++) {
                    if (AppUtils.savedLocations.get(i).getId().equals(profile.getBookerId())) {
                        spinnerSavedProfile.setSelection(i + 2);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        // The booker profile row is forced visible only at booking step 1; otherwise it keeps its
        // layout visibility.
        if (AppUtils.bookingStep == 1) {
            bookerProfileLayout.setVisibility(View.VISIBLE);
        }

        // Stored as "first;last", the same form written on Done. "Ann;Lee" fills both fields, and
        // a value with no ';' fills only the first name.
        String[] name = passengerName.split(";");
        if (name.length > priority) {
            etFirstName.setText(name[priority]);
        }
        if (name.length > 1) {
            etLastName.setText(name[1]);
        }

        // Setting a click listener for the Done-button
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both names are required, and the first name is checked first.
                if (etFirstName.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(m(), m().getTitle().toString(), a(R.string.enter_first_name), null);
                } else if (etLastName.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(m(), m().getTitle().toString(), a(R.string.enter_last_name), null);
                } else {
                    //reset roster name and save
                    bookerNameText.setText(etFirstName.getText().toString() + " " + etLastName.getText().toString());
                    // Kept in the same "first;last" form that the popup splits when it opens.
                    passengerName = etFirstName.getText().toString() + ";" + etLastName.getText().toString();

                    //save number of passengers
                    passengerCount = Integer.parseInt(etNumOfPassengers.getText().toString());

                    //re-set Number-of-passenger text
                    String passengerText = a(R.string.number_of_passengers);
                    // The count label is written to whichever text view matches the current mode.
                    if (isAlternate) {
                        passengerCountHintViewText.setText(passengerText + " (" + passengerCount + ")");
                    } else {
                        passengerCountHintEditText.setText(passengerText + " (" + passengerCount + ")");
                    }

                    popup.dismiss();
                }
            }

        });

        // Make the popup focusable so its fields can take input
        popup.setFocusable(true);

        //location
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        //display
        popup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + view.getHeight());
    }

    /**
     * Popup to choose point-to-point or hourly and, for hourly, the duration.
     */
    public void showHourlyPopup(View view) {

        // Inflate the popup layout
        View popupView = u().inflate(R.layout.hourly_time_popup, null);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button btnDismiss = (Button) popupView.findViewById(R.id.btnPopupDone);
        final LinearLayout llPointToPoint = (LinearLayout) popupView.findViewById(R.id.llPointToPoint);
        LinearLayout llHourly = (LinearLayout) popupView.findViewById(R.id.llHourly);
        final LinearLayout llHourlyPickers = (LinearLayout) popupView.findViewById(R.id.llHourlyPickers);
        final NumberPicker hourPicker = (NumberPicker) popupView.findViewById(R.id.npHours);
        final NumberPicker minPicker = (NumberPicker) popupView.findViewById(R.id.npMins);
        final ImageView ivPtP = (ImageView) popupView.findViewById(R.id.ivPointToPoint);
        final ImageView ivHourly = (ImageView) popupView.findViewById(R.id.ivHourly);

        llPointToPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching away from hourly, whereas the hourly handler always
                // reapplies its state.
                if (isHourly) {
                    isHourly = false;
                    updateRouteSummary();
                    fixedRateRadioEdit.setChecked(true);
                    hourlyEditRadio.setChecked(false);
                    ivHourly.setImageResource(R.drawable.white_radio_not_active);
                    ivPtP.setImageResource(R.drawable.white_radio_active);
                    llHourlyPickers.setVisibility(View.INVISIBLE);
                }
            }
        });

        llHourly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isHourly = true;
                updateRouteSummary();
                fixedRateRadioEdit.setChecked(false);
                hourlyEditRadio.setChecked(true);
                ivHourly.setImageResource(R.drawable.white_radio_active);
                ivPtP.setImageResource(R.drawable.white_radio_not_active);
                llHourlyPickers.setVisibility(View.VISIBLE);
            }
        });

        // Pickers are set up and both listeners attached before the click below, so the simulated
        // click runs the real handlers.
        setupTimePickers(hourPicker, minPicker);

        // Syncs the popup's radio images, picker visibility and the route summary with the current
        // mode.
        if (isHourly) {
            llHourly.performClick();
        } else {
            llPointToPoint.performClick();
        }

        // Setting a click listener for the Done-button
        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isHourly) {
                    //set duration
                    String hours = String.valueOf(hourPicker.getValue());
                    // The minute picker shows custom values, so getValue is an index into the
                    // displayed strings.
                    String mins = minPicker.getDisplayedValues()[minPicker.getValue()];
                    // "0" is written as "00", so hour 2 with "0" gives "2:00", the form
                    // updateHourlyDuration parses.
                    durationText = hours + ":" + (mins.equals("0") ? "00" : mins);

                    String hourText = hourPicker.getValue() > 0 ? hourPicker.getValue() + "h" : "";
                    String minText = mins.equals("0") ? "" : " " + mins + "m";

                    //update fare text
                    if (hourText.isEmpty()) {
                        mins.trim();
                    }

                    // With 2 hours and "15", the label reads "Hourly (2h 15m)". When both parts
                    // are empty it reads "Hourly (0m)".
                    if (!(hourText + minText).isEmpty()) {
                        hourlyEditLabel.setText("Hourly (" + hourText + minText + ")");
                    } else {
                        hourlyEditLabel.setText("Hourly (0m)");
                    }
                }

                popup.dismiss();
                // The ride is resubmitted after the popup closes, in either mode.
                submitRide(true, false);
            }
        });

        // Make the popup focusable so its pickers can take input
        popup.setFocusable(true);

        //location
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        //display
        popup.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + view.getHeight());
    }

    protected void setTimeText(String setDatetime) {
        if (isAlternate) {
            dropOffTimeText.setText(setDatetime);
        } else {
            cardNumberText.setText(setDatetime);

            //resubmit when a distance is already shown
            if (!distanceView.getText().toString().replace(a(R.string.blank), "").isEmpty() && autoRefresh) {
                submitRide(true, false);
            }
        }
    }

    protected void setStartLocationText(String startDatetime) {
        if (isAlternate) {
            bookRideTimeViewText.setText(startDatetime);
        } else {
            bookRideTimeEditText.setText(startDatetime);
        }
    }

    public void addStopViews() {
        // Stop rows are inserted after hourlyRow. If hourlyRow is not a child, indexOfChild
        // returns -1 and the rows start at position 0.
        int idx = altStopListLayout.indexOfChild(hourlyRow);
        int lastIndex = 0;
        for (int i = 0; i < stops.size(); i++) {

            LinearLayout.LayoutParams stopRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            stopRowParams.setMargins(0, 1, 0, 0);
            LinearLayout stopRow = new LinearLayout(m());
            stopRow.setLayoutParams(stopRowParams);
            stopRow.setBackgroundResource(R.drawable.white_background);
            // The height and padding values here are raw pixels, not dp.
            stopRow.setMinimumHeight(48);
            stopRow.setOrientation(LinearLayout.HORIZONTAL);
            stopRow.setBaselineAligned(true);
            stopRow.setId(i);
            stopRow.setPadding(0, 6, 0, 6);

            LinearLayout.LayoutParams stopTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stopTextParams.weight = 1f;

            LinearLayout stopLayout = new LinearLayout(m());
            stopLayout.setLayoutParams(stopTextParams);
            stopLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(5, 4, 16, 0);

            TextView stopLabelText = new TextView(m());
            stopLabelText.setLayoutParams(labelParams);
            stopLabelText.setGravity(Gravity.CENTER_VERTICAL);
            stopLabelText.setText("Stop #" + (i + 1));
            // The style is applied first so that the explicit color and size set after it override
            // the style.
            stopLabelText.setTextAppearance(m(), R.style.StopStyle);
            stopLabelText.setTextColor(Color.parseColor("#333333"));
            // getDimension already returns pixels, so COMPLEX_UNIT_PX avoids scaling the size a
            // second time.
            stopLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, n().getDimension(R.dimen.default_text_size));

            stopLayout.addView(stopLabelText);

            TextView stopPlace = new TextView(m());
            stopPlace.setLayoutParams(labelParams);
            stopPlace.setGravity(Gravity.CENTER_VERTICAL);
            stopPlace.setTextColor(n().getColor(R.color.purple));
            stopPlace.setTextSize(TypedValue.COMPLEX_UNIT_PX, n().getDimension(R.dimen.text_size_location_data));
            stopPlace.setId(i);

            stopLayout.addView(stopPlace);
            stopRow.addView(stopLayout);
            // Appended in the same order as stops, so index i in stopViews is the place view for
            // stop i.
            stopViews.add(stopPlace);

            // stop rows go right after the hourly row
            altStopListLayout.addView(stopRow, idx + i + 1);
            // With three stops, lastIndex ends at 2, so the stored count is 3.
            lastIndex = i;
        }
        // number of stop rows, never less than one
        AppConstants.PREFS_MODE = lastIndex + 1;
    }
}
