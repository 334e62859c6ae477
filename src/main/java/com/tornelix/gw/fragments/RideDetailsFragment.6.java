package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.Trip;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Views and edits an existing ride, building change, cancel and rate requests from the fragment's
 * fields. stops and stopViews are static, so they are shared by all instances.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment {

    public static Button doneButton;
    public ArrayList<RequiredField> addressList;
    public ArrayList<RideField> extras;

    static String defaultText = "";
    private static List<Location2> stops;
    private static ArrayList<TextView> stopViews;

    public View authorizedWaitDividerEdit;
    public LinearLayout authorizedWaitEditRow;
    public LinearLayout authorizedWaitRow;
    public LinearLayout altWaitRow;
    public ImageView altWaitIcon;
    public EditText authorizedWaitMinutesEdit;
    public Switch authorizedWaitSwitchEdit;
    public TextView altCountText;
    public int passengerMode;
    public int pickupIndex;
    ArrayList<PaymentMethodConfig> availableVehicles;
    ArrayList<PaymentMethodConfig> paymentMethodConfigs;
    boolean isFirstLoad;
    ArrayList<Object> extraValues;
    private TextView rateTitleViewText;
    private ApiManager apiClient;
    private AppState sessionManager;
    private String rideId;
    private Location2 dropoffStop;
    private Location2 pickupStop;
    private GregorianCalendar pickupTime;
    String durationText;
    private String notes;
    private boolean isHourly;
    private boolean isAlternate;
    RadioButton hourlyRadioView;
    private String vehicleTypeName;
    private ArrayList<VehicleType> vehicleTypes;
    private PaymentMethod paymentInfo;
    int passengerCount;
    int vehicleCategory;
    int vehicleSubCategory;
    int vehicleOption;
    boolean useVehicleSelector;
    int selectionIndex;
    String selectedText;
    private TextView paymentEditText;
    String passengerName;
    public Switch altToggle;
    private TextView estimateLabelView;
    private LinearLayout stopsContainer;
    private AlertDialog dialog;
    private View.OnClickListener stopClickListener;
    private ApiManager.Callback bookingResultCallback;
    private ApiManager.Callback cancelCallback;
    private ApiManager.Callback submitCallback;
    boolean hasLocationPermission;

    /**
     * monthOfYear is 1-based and is converted to Calendar's 0-based month. amPm 1 means PM: 3 PM
     * becomes 15 and 12 PM stays 12. Any other amPm is AM, where 12 becomes 0. clear() zeroes
     * seconds and milliseconds, so the same inputs always yield equal times.
     */
    public GregorianCalendar buildCalendar(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int amPm) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear - 1);
        calendar.set(Calendar.DATE, dayOfMonth);
        // remember to change 12 hour format to 24hr format
        if (amPm == 1) {
            if (hourOfDay != 12) {
                hourOfDay += 12;
            }
        } else {
            // Deal with 12am
            if (hourOfDay == 12) {
                hourOfDay = 0;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The flag is reset first, so any other request code or a denial leaves it false.
        hasLocationPermission = false;
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
        }
        disableMyLocation();
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The layout starts hidden and becomes visible if any required field allows the current
     * payment type. A null allowed list counts as allowing all types. A payment type id of 0 skips
     * every field, so the layout stays hidden.
     */
    public void updateFilterVisibility(LinearLayout filterLayout) {
        filterLayout.setVisibility(View.GONE);
        if (addressList.size() > 0) {
            for (RequiredField req : addressList) {
                String allowedValues = req.getAllowedValues();
                if (paymentInfo.getTypeId() == 0) {
                    continue;
                }
                if (allowedValues == null || allowedValues.contains(String.valueOf(paymentInfo.getTypeId())))
                    filterLayout.setVisibility(View.VISIBLE);
            }
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    protected void populateFields(ProfileResponse result, EditText nameEditText, EditText phoneEditText) {
        String fullName = null;

        // Name and phone are joined with ';' here and split again in buildRideRequest. Both splits
        // expect exactly one ';', so a name containing ';' would shift the phone.
        fullName = result.getPassenger().getName() + ";" + result.getPassenger().getPhone();


        passengerName = fullName;

        String name[] = passengerName.split(";");
        nameEditText.setText(name[0]);
        phoneEditText.setText(name[1]);

        addressList.clear();
        addressList.addAll(result.getRequiredFields());

        availableVehicles.clear();
        availableVehicles.addAll(result.getPaymentMethodConfigs());
        // Payment configs are sorted ascending by sortOrder, and the sorted list is also stored on
        // the shared user profile.
        Collections.sort(availableVehicles, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                PaymentMethodConfig paymentMethodConfig1 = (PaymentMethodConfig) object1;
                PaymentMethodConfig paymentMethodConfig2 = (PaymentMethodConfig) object2;
                return Float.compare(paymentMethodConfig1.getSortOrder(), paymentMethodConfig2.getSortOrder());
            }
        });
        AppUtils.userProfile.setPaymentMethodConfigs(availableVehicles);
        // On first load the lowest-sortOrder config becomes the default payment and the current
        // route. This needs at least one config, or get(0) throws.
        if (isFirstLoad) {
            paymentEditText.setText(availableVehicles.get(0).getName());

            paymentInfo = AppUtils.createEmptyRoute();
            paymentInfo.setTypeId(availableVehicles.get(0).getTypeId());

            AppUtils.currentRoute = paymentInfo;
        }

    }

    public void setStopLabel(String label, int mode) {
        TextView stopLabel = new TextView(getActivity());
        stopViews.get(mode).setText(label);
    }

    public void showCancelConfirmation(String message, String cancelConfirmation2) {

        SpannableString styledText;
        String text = getString(R.string.dialog_ok);
        styledText = SpannableString.valueOf("" + text);
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        dialog = new AlertDialog.Builder(getActivity()).create();
        // A null or empty confirmation number means the cancellation was only submitted, so no
        // number is shown.
        if (cancelConfirmation2 == null || cancelConfirmation2.isEmpty())
            dialog.setMessage("Your cancellation request has been submitted.");
        else
            dialog.setMessage("Ride successfully canceled.\n" + "Cancel Confirmation#: " + cancelConfirmation2);

        dialog.setButton(styledText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the screen with a successful result
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
        );


        dialog.show();

        // The dialog's buttons and message view are created only by show(), so getButton and
        // findViewById must come after it. Called earlier, they return null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));

        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
    }

    protected void submitRide(boolean showSubmissionConfirmation, boolean resubmit) {


        RateRequest request = buildEstimateRequest();

        // The rate is requested only when neither stop has id -1. The submission branch below runs
        // regardless of the ids.
        if (pickupStop.getId() != -1 && dropoffStop.getId() != -1) {
            apiClient.getRate(getActivity(), submitCallback, request);
        }
        if (showSubmissionConfirmation)
        {
            // Form fields are cleared before the rate is submitted. The request was built above,
            // so clearing does not change it.
            AppUtils.clearFormFields(vehicleTypes);
            apiClient.submitRate(getActivity(), request);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            {
                // The event is consumed even when validation fails, so the save item never falls
                // through to the superclass.
                if (validateReservation()) {
                    ChangeRideRequest request = buildRideRequest();
                    apiClient.changeRide(getActivity(), bookingResultCallback, request);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns [0] the cost text and [1] the ride's display text. The four availability/final
     * branches are mutually exclusive, so exactly one sets [0].
     */
    public String[] formatFare(RideDetails rideDetails) {
        String costEstimate = "";
        int requestMode = sessionManager.getRateDisplayMode();
        String currentTaxi[] = new String[2];
        currentTaxi[1] = "";
        currentTaxi[1] = rideDetails.getDisplayText();
        // The currency symbol and a space become a literal prefix of the pattern. With "$" and a
        // pattern of "#,##", the mask is "$ #,##0.00" and 1234.5 formats as "$ 1,234.50".
        String mask = rideDetails.getCurrencySymbol() + " " + rideDetails.getNumberPattern() + "0.00";

        DecimalFormat format = new DecimalFormat(mask);

        if (rideDetails.isRateAvailable() && rideDetails.isFinal()) {
            estimateLabelView.setText(getString(R.string.final_cost));
            rateTitleViewText.setText(getString(R.string.final_cost));
            costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

        }
        if (rideDetails.isRateAvailable() && !rideDetails.isFinal()) {
            // Mode 0 shows the base fare and leaves the labels unchanged. Modes 1 and 3 show the
            // total under "estimated total". Any other mode leaves the cost text empty.
            switch (requestMode) {
                case 0: // Local Cost Estimate
                    costEstimate = String.valueOf((format.format(rideDetails.getBaseFare())));

                    break;
                case 1: // Total
                    estimateLabelView.setText(getString(R.string.estimated_total));
                    rateTitleViewText.setText(getString(R.string.estimated_total));
                    costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

                    break;
                case 3:
                    estimateLabelView.setText(getString(R.string.estimated_total));
                    rateTitleViewText.setText(getString(R.string.estimated_total));
                    costEstimate = String.valueOf((format.format(rideDetails.getTotal())));

                    break;
                default:
                    break;
            }
        }
        if (!rideDetails.isRateAvailable() && rideDetails.isFinal()) {
            costEstimate = (getString(R.string.final_cost_not_available));
        }
        if (!rideDetails.isRateAvailable() && !rideDetails.isFinal()) {
            costEstimate = (getString(R.string.estimated_rate_not_available));
        }


        currentTaxi[0] = costEstimate;
        return currentTaxi;
    }

    public ChangeRideRequest buildRideRequest() {
        ChangeRideRequest request;
        request = new ChangeRideRequest();

        request.setApiKey("YOUR_API_KEY");
        request.setRideId(rideId);
        request.setReference(defaultText);

        Trip trip = new Trip();

        String passengerNameArray[] = passengerName.split(";");
        trip.setPassengerName(passengerNameArray[0]);
        trip.setPassengerPhone(passengerName.split(";")[1]);

        // With the vehicle selector on, the literal type "1" is sent, and the category,
        // subcategory and option fields describe the vehicle instead.
        if (this.useVehicleSelector == true)
            trip.setVehicleType("1");
        else
            trip.setVehicleType(vehicleTypeName);

        trip.setPickupDate(this.pickupTime.getTime());
        trip.setPickupLocation(pickupStop);
        trip.setDropoffLocation(dropoffStop);
        trip.setPaymentTypeId(paymentInfo.getTypeId());
        trip.setExpiryMonth(paymentInfo.getExpiryMonth());
        trip.setExpiryYear(paymentInfo.getExpiryYear());
        trip.setCardHolder(paymentInfo.getCardHolder());
        trip.setCardNumber(paymentInfo.getCardNumber());
        trip.setPaymentStatus("0");
        trip.setSecurityCode(paymentInfo.getSecurityCode());
        trip.setStops(stops);
        trip.setExtras(extras);
        trip.setPassengerCount(passengerCount);
        trip.setNotes(notes);

        trip.setBillingZip(paymentInfo.getBillingZip());

        trip.setVehicleCategory(vehicleCategory);
        trip.setVehicleSubCategory(vehicleSubCategory);
        trip.setVehicleOption(vehicleOption);

        trip.setUseVehicleSelector(useVehicleSelector);


        // extraValues is used only when it holds exactly three entries. Entries 1 and 2 must be
        // Integers (hours, minutes), or the cast throws ClassCastException. Entry 0 is not read.
        if (extraValues != null && extraValues.size() == 3) {
            trip.setExtraHours(((Integer) extraValues.get(1)).intValue());
            trip.setExtraMinutes(((Integer) extraValues.get(2)).intValue());
        }


        // The alternate wait row and the edit row feed the same two trip fields. isAlternate picks
        // which pair of views is read.
        if (isAlternate == false) {
            // isShown is true only when the view and all its ancestors are visible, so hidden wait
            // fields leave the trip's wait values unset. Non-numeric text throws
            // NumberFormatException here, because this is outside the try below.
            if (authorizedWaitMinutesEdit.isShown())
                if (!authorizedWaitMinutesEdit.getText().toString().equals(""))
                    trip.setAuthorizedWaitMinutes(Integer.valueOf(authorizedWaitMinutesEdit.getText().toString()));

            if (authorizedWaitSwitchEdit.isShown())
                trip.setAuthorizedWait(authorizedWaitSwitchEdit.isChecked());
        } else {
            if (altCountText.isShown())
                if (!altCountText.getText().toString().equals(""))
                    trip.setAuthorizedWaitMinutes(Integer.valueOf(altCountText.getText().toString()));

            if (altToggle.isShown())
                trip.setAuthorizedWait(altToggle.isChecked());
        }


        trip.setPassengerMode(this.passengerMode);
        // A non-null booking draft overrides the fragment's passengerMode.
        if (AppUtils.bookingDraft != null)
            trip.setPassengerMode(AppUtils.bookingDraft.getPassengerMode());

        try {
            if (isHourly) {
                trip.setHourlyFlag(1);
                trip.setRideType(1);
                int hoursInt = 0;
                if (!durationText.isEmpty()) {
                    // The hourly duration parse sits inside the try, so a malformed durationText
                    // is logged rather than thrown. The flag and ride type are already set to 1 by
                    // then, but no duration is set. durationText must be non-null; an empty string
                    // sends 0 minutes.
                    hoursInt = Integer.parseInt(durationText.split(":")[0]) * 60;
                    hoursInt = hoursInt + Integer.parseInt(durationText.split(":")[0]);
                }
                trip.setDurationMinutes(hoursInt);
            } else {
                trip.setDurationMinutes(0);
                trip.setHourlyFlag(0);
                trip.setRideType(0);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        request.setTrip(trip);
        return request;
    }


    public void showCancelDialog() {
        SpannableString styledText, styledText2;
        String yesString = getString(R.string.yes_cancel_ride);
        String noString = getString(R.string.no_cancel_ride);

        styledText = SpannableString.valueOf("" + yesString);
        styledText2 = SpannableString.valueOf("" + noString);
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, yesString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, noString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        dialog = new AlertDialog.Builder(getActivity()).create();


        dialog.setMessage(getActivity().getString(R.string.ask_cancel_the_ride));

        // Only the positive button sends the cancel request. The negative button does nothing
        // beyond the dismiss AlertDialog performs on any button click.
        dialog.setButton(styledText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send the cancel request for this ride

                CancelRideRequest request;
                request = new CancelRideRequest();

                request.setApiKey("YOUR_API_KEY");
                request.setRideId(rideId);
                request.setReference(defaultText);
                apiClient.cancelRide(getActivity(), cancelCallback, request);
            }
        }
        );
        dialog.setButton2(styledText2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }
        );

        dialog.show();
        // The casts assume the button bar is a LinearLayout. WRAP_CONTENT with weight 1 on both
        // buttons lets them share the bar's spare width equally.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.weight = 1;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(params);

        LinearLayout.LayoutParams negButtonLL = (LinearLayout.LayoutParams) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams();
        negButtonLL.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        negButtonLL.weight = 1;

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(negButtonLL);
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
    }

    public RateRequest buildEstimateRequest() {
        RateRequest request;
        request = new RateRequest();

        request.setApiKey("YOUR_API_KEY");
        request.setRideId(rideId);

        Trip trip = new Trip();
        trip.setVehicleType(vehicleTypeName);
        // The estimate is priced for the current time, not pickupTime.
        trip.setPickupDate(new Date());
        trip.setPickupLocation(pickupStop);
        trip.setDropoffLocation(dropoffStop);
        trip.setStops(stops);

        trip.setVehicleCategory(vehicleCategory);
        trip.setVehicleSubCategory(vehicleSubCategory);
        trip.setVehicleOption(vehicleOption);

        trip.setUseVehicleSelector(useVehicleSelector);

        if (this.isHourly) {

            trip.setRideType(1);
            int hoursInt = 0;
            // Unlike buildRideRequest, this parse has no try, so a malformed durationText throws
            // out of buildEstimateRequest and out of submitRide. An empty string sends 0 minutes.
            if (!durationText.isEmpty()) {

                hoursInt = Integer.parseInt(durationText.split(":")[0]) * 60;
                hoursInt = hoursInt + Integer.parseInt(durationText.split(":")[0]);
            }

            trip.setDurationMinutes(hoursInt);
        } else {
            trip.setDurationMinutes(0);
            trip.setRideType(0);
        }

        if (extraValues != null && extraValues.size() == 3) {
            trip.setExtraHours(((Integer) extraValues.get(1)).intValue());
            trip.setExtraMinutes(((Integer) extraValues.get(2)).intValue());
        }

        updateRouteSummary();
        request.setTrip(trip);


        return request;
    }

    public void populateStops() {
        int i;
        int lastIndex = 0;
        for(i=0;i<stops.size();i++) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 1, 0, 0);

            LinearLayout stopsLinearLayout = new LinearLayout(getActivity());
            stopsLinearLayout.setLayoutParams(params);
            stopsLinearLayout.setBackgroundResource(R.drawable.white_button_press);
            stopsLinearLayout.setMinimumHeight(48);
            stopsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            stopsLinearLayout.setBaselineAligned(true);
            // The row and its value TextView both take the stop index as their id, so
            // stopClickListener can map a click back to its stop.
            stopsLinearLayout.setId(i);
            stopsLinearLayout.setPadding(5, 6, 0, 6);
            stopsLinearLayout.setOnClickListener(stopClickListener);


            LinearLayout.LayoutParams paramsData = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            paramsData.weight = 1.0f;

            LinearLayout stopsLinearLayout2 = new LinearLayout(getActivity());
            stopsLinearLayout2.setLayoutParams(paramsData);
            stopsLinearLayout2.setOrientation(LinearLayout.VERTICAL);
            ;


            LinearLayout.LayoutParams paramsHeader = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsHeader.setMargins(5, 4, 16, 0); // l t r btm
            ;
            TextView headerTextView = new TextView(getActivity());
            headerTextView.setLayoutParams(paramsHeader);
            headerTextView.setGravity(Gravity.CENTER_VERTICAL);
            int m = (i) + 1;
            headerTextView.setText("Stop #" + m);
            // The style is applied first so that the color and size set next override it.
            // Reversing the order would let the style win.
            headerTextView.setTextAppearance(getActivity(), R.style.StopStyle);
            headerTextView.setTextColor(Color.parseColor("#333333"));


            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            stopsLinearLayout2.addView(headerTextView);
            TextView valuesTextView = new TextView(getActivity());
            valuesTextView.setLayoutParams(paramsHeader);
            valuesTextView.setGravity(Gravity.CENTER_VERTICAL);
            valuesTextView.setTextColor(getResources().getColor(R.color.purple));

            valuesTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
            valuesTextView.setId(i);
            stopsLinearLayout2.addView(valuesTextView);

            LinearLayout.LayoutParams paramsImgWt = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsImgWt.gravity = Gravity.CENTER_VERTICAL;
            paramsImgWt.weight = 0;

            final int padding;
            // Padding to the right of the arrow shrinks as the screen class grows: 68 px by
            // default, 45 on large, 23 on xlarge.
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            switch (screenSize) {

                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    padding = 45;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    padding = 23;
                    break;
                default:
                    padding = 68;
            }

            ImageView statusImageView = new ImageView(getActivity());
            statusImageView.setLayoutParams(paramsImgWt);
            statusImageView.setPadding(0, 7, padding, 7);
            statusImageView.setImageResource(R.drawable.arrow);
            statusImageView.setBaselineAlignBottom(true);


            stopsLinearLayout.addView(stopsLinearLayout2);
            stopsLinearLayout.addView(statusImageView);

            // setStopLabel looks up stopViews by position, so this list's order must match the
            // stop order.
            stopViews.add(valuesTextView);
            // Rows go in right after the pickup row, at pickupIndex + 1 + i, so stops keep their
            // order below it. For example, with pickupIndex 2 the first stop lands at child 3.
            stopsContainer.addView(stopsLinearLayout, (1 + pickupIndex) + i);
            lastIndex = i;
        }
        // With three stops this is 3. With no stops the loop never runs, lastIndex stays 0, and
        // the value is still 1.
        AppConstants.PREFS_MODE = lastIndex + 1;

    }


}
