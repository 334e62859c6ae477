package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * One ride shown through two parallel sets of rows, an edit set in svEditRideInfo and a view set
 * in svViewRideInfo, each with its own map. Several fields refer to the same view under two names.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends android.support.v4.app.g {
    static String defaultText = "";
    /**
     * This is static and shared by all instances, and it is rebuilt as an empty list whenever a
     * view is created.
     */
    private static List<Location2> stops;
    private static ArrayList<TextView> stopViews;
    public static Button doneButton;
    com.google.android.gms.location.a.b locationApi;
    com.google.android.gms.location.a.d locationSettingsApi;
    com.google.android.gms.location.b fusedLocationClient;
    LinearLayout otherFieldsEditRow;
    LinearLayout dropoffLayout;
    LinearLayout pointToPointEditRow;
    RadioButton fixedRateRadioEdit;
    LinearLayout hourlyEditRow;
    TextView hourlyEditLabel;
    RadioButton hourlyEditRadio;
    LinearLayout pointToPointViewRow;
    RadioButton fixedRateRadioView;
    LinearLayout hourlyViewRow;
    TextView hourlyLabelView;
    RadioButton hourlyRadioView;
    private com.google.android.gms.maps.c editMap;
    private com.google.android.gms.maps.c secondaryMap;
    public int pickupIndex;
    private View rootView;
    private ScrollView editScroll;
    private ScrollView viewScroll;
    private LinearLayout stopsContainer;
    private LinearLayout altStopListLayout;
    private LinearLayout paymentMethodEditRow;
    private LinearLayout dropoffSection;
    private LinearLayout pickupDateViewRow;
    private LinearLayout chargesInfoViewRow;
    private LinearLayout chargesInfoEditRow;
    private RelativeLayout actionBarLayout;
    private Button bookButton;
    private Button receiptButton;
    private Button locateButton;
    private Button cancelRideButton;
    private TextView fareText;
    private TextView resStatusViewText;
    private TextView bookerNameText;
    private TextView passengerCountHintEditText;
    private TextView passengerNameViewText;
    private TextView passengerCountHintViewText;
    private TextView dateView;
    private TextView driverNameView;
    private TextView bookRideTimeEditText;
    private TextView bookRideTimeViewText;
    private TextView vehicleTypeText;
    private TextView shuttleShareViewText;
    private TextView vehicleTypeView;
    private TextView fareView;
    private TextView notesView;
    private LinearLayout notesSection;
    private TextView paymentMethodView;
    private TextView paymentEditText;
    private TextView cardNumberText;
    private TextView dropOffTimeText;
    private TextView distanceView;
    private TextView dropoffLocationViewText;
    private TextView extraChargeText;
    private TextView estimateView;
    private TextView additionalInfo2EditText;
    private TextView additionalInfo2ViewText;
    private TextView rateTitleEditText;
    private TextView rateTitleViewText;
    private LinearLayout pickupDateEditRow;
    private LinearLayout vehicleTypeEditRow;
    private LinearLayout paymentEditTap;
    private LinearLayout notesRowEdit;
    private LinearLayout dropoffLocationEditRow;
    private LinearLayout dropoffLocationViewRow;
    private LinearLayout pickupLayout;
    private LinearLayout chargesInfoViewContainer;
    private LinearLayout addStopRow;
    private LinearLayout bottomSection;
    private ImageView addStopIcon;
    ArrayList<PaymentMethodConfig> editableStops;
    public ArrayList<RequiredField> addressList;
    public ArrayList<RideField> extras;
    public EditText authorizedWaitMinutesEdit;
    public Switch authorizedWaitSwitchEdit;
    public LinearLayout authorizedWaitEditRow;
    public LinearLayout etaPickupEditRow;
    public TextView etaPickupEditText;
    public LinearLayout detailsRow;
    public TextView etaPickupViewText;
    public TextView authorizedWaitTitleEdit;
    public ImageView arrowIcon;
    public ImageView infoIcon;
    public Switch altToggle;
    public TextView altCountText;
    public LinearLayout altRow;
    public TextView altLabel;
    public ImageView altNoteIcon;
    public View authorizedWaitDividerEdit;
    private LinearLayout hourlyRow;
    private LinearLayout flatRow;
    public View altDivider;
    ArrayList<PaymentMethodConfig> availableVehicles;
    public LinearLayout passengerNameEditRow;
    public LinearLayout passengerNameViewRow;
    public LinearLayout hourlySectionView;
    public LinearLayout flatSection;
    private boolean isHourly;
    private TextView hourlyTotalView;
    private RelativeLayout durationRow;
    private TextView durationText2;
    private TextView extraChargeText2;
    private RelativeLayout extraChargeRow;
    private Button noteButton;
    private View.OnClickListener reviewClickListener;
    private View.OnClickListener hourlyClickListener;
    private View.OnClickListener pickupDateClickListener;
    private View.OnClickListener clearPassengersClick;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener stopsAddClick;
    private View.OnClickListener addStopClick;
    private View.OnClickListener receiptClick;
    private View.OnClickListener locationClickListener;
    private View.OnClickListener cancelClickListener;
    public View.OnClickListener primaryClickListener;
    private View.OnClickListener rateClickListener;
    public View.OnClickListener locateClickListener;
    private View.OnClickListener paymentClickListener;

    /**
     * Downloads text from one URL off the main thread, then hands it to RouteFetchTask for
     * parsing.
     */
    private class DataFetchTask extends AsyncTask {
        protected String fetchData(String... urls) {
            // This stays at its initial value when the download throws, so the parser task still
            // runs and receives that value.
            String text = "";
            try {
                // Only the first URL is used and any others are ignored. An empty array lands in
                // the catch like any other failure.
                String response = AppUtils.downloadUrl(urls[0]);
                text = response;
                Log.d("Background Task data", text.toString());
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return text;
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // The cast works only when execute() gets a real String[], as handleFetched passes
            // below. If this raw AsyncTask is called with loose String arguments, it builds an
            // Object[] and this cast throws ClassCastException.
            return fetchData((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleFetched((String) obj);
        }

        /**
         * This runs on the main thread with the downloaded text and starts the parsing task from
         * there. Empty text is passed on unchanged.
         */
        protected void handleFetched(String fetchedText) {
            super.onPostExecute(fetchedText);
            RouteFetchTask parserTask = new RouteFetchTask();
            parserTask.execute(new String[]{fetchedText});
        }
    }

    @Override
    public View a(LayoutInflater inflr, ViewGroup container, Bundle bundle) {
        super.a(bundle);
        com.crashlytics.android.a_2.a("Current Fragment", "RideDetailsFragment");
        // addAll appends without clearing, so each time the view is built the payment methods are
        // added again to whatever the list already holds.
        this.editableStops.addAll(PaymentLookup.getPaymentMethods(m()));
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // applied.
        this.rootView = inflr.inflate(R.layout.change_ride, (ViewGroup) null);
        // Both helpers need rootView inflated first.
        AppUtils.attachHideKeyboardListener(this.rootView, m());
        AppUtils.setupNavMenuVisibility(this.rootView, m());
        // This replaces the shared static booking draft and profile with fresh objects every time
        // this view is built, dropping whatever was stored there before.
        AppUtils.bookingDraft = new Preferences();
        AppUtils.userProfile = new ProfileResponse();
        this.locationApi = com.google.android.gms.location.a.e.b(m(), null);
        this.locationSettingsApi = com.google.android.gms.location.a.e.a(m(), null);
        this.fusedLocationClient = com.google.android.gms.location.f.a(m());
        ((SupportMapFragment) p().a(R.id.mapEdit)).a(new com.google.android.gms.maps.e() {
            @Override
            public void a(com.google.android.gms.maps.c cVar) {
                // editMap stays null until this callback fires, so code that reads it must expect
                // null before the map is ready.
                RideDetailsFragment.this.editMap = cVar;
                RideDetailsFragment.this.editMap.b(100.0f);
                RideDetailsFragment.this.editMap.a(0.0f);
                RideDetailsFragment.this.editMap.b().c(false);
                RideDetailsFragment.this.checkLocationPermission();
                RideDetailsFragment.this.disableMyLocation();
                RideDetailsFragment.this.initCurrentLocation(RideDetailsFragment.this.editMap);
            }
        });
        ((SupportMapFragment) p().a(R.id.mapView)).a(new com.google.android.gms.maps.e() {
            @Override
            public void a(com.google.android.gms.maps.c cVar) {
                // secondaryMap is likewise null until its own callback fires. Both callbacks
                // repeat the permission and location steps, so those steps run once per map.
                RideDetailsFragment.this.secondaryMap = cVar;
                RideDetailsFragment.this.secondaryMap.b(100.0f);
                RideDetailsFragment.this.secondaryMap.a(0.0f);
                RideDetailsFragment.this.secondaryMap.b().c(false);
                RideDetailsFragment.this.checkLocationPermission();
                RideDetailsFragment.this.disableMyLocation();
                RideDetailsFragment.this.initCurrentLocation(RideDetailsFragment.this.secondaryMap);
            }
        });
        this.editScroll = (ScrollView) this.rootView.findViewById(R.id.svEditRideInfo);
        // Edit lookups search stopsContainer and view-side lookups search altStopListLayout. A
        // view outside the searched subtree comes back null, and a setOnClickListener call on it
        // would throw.
        this.stopsContainer = (LinearLayout) this.editScroll.findViewById(R.id.llEditRideInfo);
        this.fareText = (TextView) this.stopsContainer.findViewById(R.id.tvResStatusEdit);
        this.bookRideTimeEditText = (TextView) this.stopsContainer.findViewById(R.id.tvBookRideTimeEdit);
        this.pickupDateEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llPickupDateEdit);
        // setOnClickListener takes the field's value at this moment. Assigning
        // pickupDateClickListener later does not reach this row, and a null field leaves the row
        // with no click handler. The same holds for every listener field attached below.
        this.pickupDateEditRow.setOnClickListener(pickupDateClickListener);
        this.vehicleTypeText = (TextView) this.stopsContainer.findViewById(R.id.tvVehicleTypeDataEdit);
        this.shuttleShareViewText = (TextView) this.stopsContainer.findViewById(R.id.tvShuttleShareDataEdit);
        this.vehicleTypeEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llVehicleTypeEdit);
        this.paymentEditText = (TextView) this.stopsContainer.findViewById(R.id.tvPaymentMethodEdit);
        this.paymentEditTap = (LinearLayout) this.stopsContainer.findViewById(R.id.llPaymentMethodEdit);
        this.paymentEditTap.setOnClickListener(paymentClickListener);
        this.cardNumberText = (TextView) this.stopsContainer.findViewById(R.id.tvPickupLocationEdit);
        this.notesRowEdit = (LinearLayout) this.stopsContainer.findViewById(R.id.llPickupLocationEdit);
        this.notesRowEdit.setOnClickListener(locationClickListener);
        this.distanceView = (TextView) this.stopsContainer.findViewById(R.id.tvDropoffLocationEdit);
        this.dropoffLocationEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llDropoffLocationEdit);
        this.dropoffLocationEditRow.setOnClickListener(locationClickListener);
        this.dropoffLocationViewRow = (LinearLayout) this.rootView.findViewById(R.id.llDropoffLocationView);
        this.addStopRow = (LinearLayout) this.rootView.findViewById(R.id.llRatesEdit);
        // bottomSection and chargesInfoEditRow are looked up by the same id, so both fields name
        // the same view.
        this.bottomSection = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoEdit);
        this.pickupLayout = (LinearLayout) this.rootView.findViewById(R.id.llRateView);
        this.chargesInfoViewContainer = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoView);
        this.chargesInfoEditRow = (LinearLayout) this.rootView.findViewById(R.id.llChargesInfoEdit);
        this.passengerNameEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPassengerNameEdit);
        this.passengerNameViewRow = (LinearLayout) this.rootView.findViewById(R.id.llPassengerNameView);
        this.hourlySectionView = (LinearLayout) this.rootView.findViewById(R.id.llTripTypeEdit);
        this.hourlySectionView.setOnClickListener(stopsAddClick);
        this.flatSection = (LinearLayout) this.rootView.findViewById(R.id.llTripTypeView);
        this.otherFieldsEditRow = (LinearLayout) this.rootView.findViewById(R.id.llOtherFieldsEdit);
        // The edit and view rows open the same popup, each passing the tapped row.
        this.otherFieldsEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showOtherFieldsPopup(v);
            }
        });
        this.dropoffLayout = (LinearLayout) this.rootView.findViewById(R.id.llOtherFieldsView);
        this.dropoffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showOtherFieldsPopup(v);
            }
        });
        this.pointToPointEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPointToPointEdit);
        this.pointToPointEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only switches when the ride is currently hourly, so a second tap on the
                // fixed-rate row does nothing. isHourly starts false and nothing in this method
                // sets it true. The radio and label fields used here are bound a few lines below,
                // which works because the body runs only on a later tap.
                if (RideDetailsFragment.this.isHourly) {
                    // The flag is cleared before updateRouteSummary runs, so anything that method
                    // reads from isHourly is already false.
                    RideDetailsFragment.this.isHourly = false;
                    RideDetailsFragment.this.updateRouteSummary();
                    RideDetailsFragment.this.fixedRateRadioEdit.setChecked(true);
                    RideDetailsFragment.this.hourlyEditRadio.setChecked(false);
                    RideDetailsFragment.this.hourlyEditLabel.setText("Hourly");
                    RideDetailsFragment.this.a(true, false);
                }
            }
        });
        this.fixedRateRadioEdit = (RadioButton) this.rootView.findViewById(R.id.rbPointToPointEdit);
        this.hourlyEditRow = (LinearLayout) this.rootView.findViewById(R.id.llHourlyEdit);
        this.hourlyEditRow.setOnClickListener(hourlyClickListener);
        this.hourlyEditLabel = (TextView) this.rootView.findViewById(R.id.tvHourlyEdit);
        this.hourlyEditRadio = (RadioButton) this.rootView.findViewById(R.id.rbHourlyEdit);
        this.pointToPointViewRow = (LinearLayout) this.rootView.findViewById(R.id.llPointToPointView);
        this.fixedRateRadioView = (RadioButton) this.rootView.findViewById(R.id.rbPointToPointView);
        this.hourlyViewRow = (LinearLayout) this.rootView.findViewById(R.id.llHourlyView);
        this.hourlyLabelView = (TextView) this.rootView.findViewById(R.id.tvHourlyView);
        this.hourlyRadioView = (RadioButton) this.rootView.findViewById(R.id.rbHourlyView);
        // This uses the same id as pickupDateEditRow, so dropoffSection is that same row and
        // already carries its click listener.
        this.dropoffSection = (LinearLayout) this.rootView.findViewById(R.id.llPickupDateEdit);
        // This is the same view as paymentEditTap, found by the same id.
        this.paymentMethodEditRow = (LinearLayout) this.rootView.findViewById(R.id.llPaymentMethodEdit);
        this.addStopIcon = (ImageView) this.rootView.findViewById(R.id.ivAddStop);
        this.addStopIcon.setOnClickListener(addStopClick);
        this.extraChargeText = (TextView) this.stopsContainer.findViewById(R.id.tvRateEdit);
        this.additionalInfo2EditText = (TextView) this.stopsContainer.findViewById(R.id.tvAdditionalInformation2Edit);
        this.rateTitleEditText = (TextView) this.stopsContainer.findViewById(R.id.tvRateTitleEdit);
        this.viewScroll = (ScrollView) this.rootView.findViewById(R.id.svViewRideInfo);
        this.altStopListLayout = (LinearLayout) this.viewScroll.findViewById(R.id.llViewRideInfo);
        this.hourlyRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llPickupLocationView);
        this.resStatusViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvResStatusView);
        this.bookerNameText = (TextView) this.stopsContainer.findViewById(R.id.tvPassengerNameEdit);
        this.passengerCountHintEditText = (TextView) this.stopsContainer.findViewById(R.id.tvNumberOfPassengersHintEdit);
        this.driverNameView = (TextView) this.stopsContainer.findViewById(R.id.tvOtherHintEdit);
        this.passengerNameViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvPassengerNameView);
        this.passengerCountHintViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvNumberOfPassengersHintView);
        this.dateView = (TextView) this.altStopListLayout.findViewById(R.id.tvOtherHintView);
        this.bookRideTimeViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvBookRideTimeView);
        this.vehicleTypeView = (TextView) this.altStopListLayout.findViewById(R.id.tvVehicleTypesView);
        this.fareView = (TextView) this.altStopListLayout.findViewById(R.id.tvShuttleShareDataView);
        this.paymentMethodView = (TextView) this.altStopListLayout.findViewById(R.id.tvPaymentMethodView);
        this.notesSection = (LinearLayout) this.altStopListLayout.findViewById(R.id.llVehicleNoView);
        this.notesView = (TextView) this.altStopListLayout.findViewById(R.id.tvVehicleNoView);
        this.dropOffTimeText = (TextView) this.altStopListLayout.findViewById(R.id.tvPickupLocationView);
        this.dropoffLocationViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvDropoffLocationView);
        this.estimateView = (TextView) this.altStopListLayout.findViewById(R.id.tvRateView);
        this.additionalInfo2ViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvAdditionalInformation2View);
        this.rateTitleViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvRateTitleView);
        this.pickupDateViewRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llPickupDateView);
        this.chargesInfoViewRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llChargesInfoView);
        this.actionBarLayout = (RelativeLayout) this.rootView.findViewById(R.id.rlControlButton);
        this.receiptButton = (Button) this.actionBarLayout.findViewById(R.id.btnReceipt);
        this.receiptButton.setOnClickListener(receiptClick);
        this.locateButton = (Button) this.actionBarLayout.findViewById(R.id.btnLocateMyDriver);
        this.locateButton.setOnClickListener(locateClickListener);
        this.cancelRideButton = (Button) this.actionBarLayout.findViewById(R.id.btnCancelRide);
        this.cancelRideButton.setOnClickListener(cancelClickListener);
        this.bookButton = (Button) this.actionBarLayout.findViewById(R.id.btnGetRate);
        this.bookButton.setOnClickListener(rateClickListener);
        // stops and stopViews are static, so this resets them for every instance of the fragment,
        // not just this one.
        stops = new ArrayList<>();
        stopViews = new ArrayList<>();
        doneButton = (Button) this.actionBarLayout.findViewById(R.id.btn);
        // doneButton is static, so it always points at the button of the most recently built view.
        // Its listener is whatever primaryClickListener holds at this moment.
        doneButton.setOnClickListener(this.primaryClickListener);
        this.addressList = new ArrayList<>();
        this.authorizedWaitEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llAuthorizedWaitTime);
        this.etaPickupEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llEtaToPickupEdit);
        this.etaPickupEditText = (TextView) this.stopsContainer.findViewById(R.id.tvETAToPickup);
        this.detailsRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llEtaToPickupViewView);
        this.etaPickupViewText = (TextView) this.altStopListLayout.findViewById(R.id.tvETAToPickupView);
        this.authorizedWaitTitleEdit = (TextView) this.stopsContainer.findViewById(R.id.tvAuthorizedWaitTimeTitle);
        this.authorizedWaitMinutesEdit = (EditText) this.stopsContainer.findViewById(R.id.etAuthorizedWaitTimeDataInteger);
        this.arrowIcon = (ImageView) this.stopsContainer.findViewById(R.id.ivXIcon);
        this.arrowIcon.setOnClickListener(clearPassengersClick);
        this.infoIcon = (ImageView) this.stopsContainer.findViewById(R.id.ivInfoIcon);
        this.infoIcon.setOnClickListener(infoClickListener);
        this.authorizedWaitSwitchEdit = (Switch) this.stopsContainer.findViewById(R.id.switchAuthorizedWaitTimeData);
        this.authorizedWaitDividerEdit = this.stopsContainer.findViewById(R.id.vAuthorizedWaitDivider);
        this.altRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llAuthorizedWaitTimeView);
        this.altLabel = (TextView) this.altStopListLayout.findViewById(R.id.tvAuthorizedWaitTimeTitleView);
        this.altCountText = (TextView) this.altStopListLayout.findViewById(R.id.tvAuthorizedWaitTimeDataIntegerView);
        this.altNoteIcon = (ImageView) this.altStopListLayout.findViewById(R.id.ivInfoIconView);
        // This shares infoClickListener with the edit-side info icon.
        this.altNoteIcon.setOnClickListener(infoClickListener);
        this.altToggle = (Switch) this.altStopListLayout.findViewById(R.id.switchAuthorizedWaitTimeDataView);
        this.altDivider = this.altStopListLayout.findViewById(R.id.vAuthorizedWaitDividerView);
        // indexOfChild counts only direct children of stopsContainer, but findViewById found the
        // row anywhere below it. If the row sits inside a nested layout, this is -1. If it is the
        // third direct child, pickupIndex is 2.
        this.pickupIndex = this.stopsContainer.indexOfChild(this.notesRowEdit);
        this.extras = new ArrayList<>();
        this.flatRow = (LinearLayout) this.altStopListLayout.findViewById(R.id.llVehicleTypeView);
        this.availableVehicles = new ArrayList<>();
        // This overwrites the value bound from rootView above. The click listener goes on this
        // lookup, which searches only stopsContainer.
        this.passengerNameEditRow = (LinearLayout) this.stopsContainer.findViewById(R.id.llPassengerNameEdit);
        this.passengerNameEditRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RideDetailsFragment.this.showPassengerPopup(v);
            }
        });
        this.hourlyTotalView = (TextView) this.rootView.findViewById(R.id.tvRateRideDescriptionEdit);
        this.durationRow = (RelativeLayout) this.rootView.findViewById(R.id.rlMinimumTimeEdit);
        this.durationText2 = (TextView) this.rootView.findViewById(R.id.tvMinimumTimeEdit);
        this.extraChargeText2 = (TextView) this.rootView.findViewById(R.id.tvRatePerHourPriceEdit);
        this.extraChargeRow = (RelativeLayout) this.rootView.findViewById(R.id.rlRatePerHourEdit);
        this.noteButton = (Button) this.rootView.findViewById(R.id.btnReviewRide);
        this.noteButton.setOnClickListener(reviewClickListener);
        return this.rootView;
    }

}
