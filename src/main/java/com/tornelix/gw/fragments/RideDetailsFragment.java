package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.tornelix.gw.activity.MyMapActivity;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.ApiManager;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Turns off the lint warning about SimpleDateFormat being built without an explicit locale, for
 * every member of this class.
 */
@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends android.support.v4.app.g {
    /**
     * Static fields belong to the class rather than to an instance, so every instance of this
     * class reads and writes the same values, and those values stay after any one instance is
     * gone. These two start as empty strings, not null.
     */
    static String defaultText = "";
    static String customerId = "";
    /**
     * Also static and shared by every instance; both lists are null until something assigns them.
     */
    private static List<Location2> stops;
    private static ArrayList<TextView> stopViews;
    /**
     * Public and static, so other classes can read or replace it directly, and every instance sees
     * the same button.
     */
    public static Button doneButton;
    com.google.android.gms.location.a.b locationApi;
    com.google.android.gms.location.a.d locationSettingsApi;
    com.google.android.gms.location.b fusedLocationClient;
    com.google.android.gms.maps.model.e pickupMarker;
    com.google.android.gms.maps.model.e currentMarker;
    com.google.android.gms.maps.model.e dropoffMarker;
    com.google.android.gms.maps.model.e finalMarker;
    com.google.android.gms.maps.model.h routePolyline;
    LinearLayout hourlySectionView;
    LinearLayout hourlySectionView2;
    LinearLayout hourlySectionView3;
    RadioButton hourlyEditRadio;
    LinearLayout hourlyRow;
    TextView hourlyEditLabel;
    RadioButton hourlyRadioView;
    LinearLayout flatSection;
    RadioButton fixedRateRadioEdit;
    LinearLayout flatRow;
    TextView hourlyLabelView;
    RadioButton fixedRateRadioView;
    Location currentLocation;
    // Google Maps
    private com.google.android.gms.maps.c map;
    private com.google.android.gms.maps.c secondaryMap;
    private RideDetails profile;
    private VehicleType booking;
    public int passengerMode;
    /**
     * Declared final with no initializer, so every constructor must assign it exactly once; Java
     * rejects any constructor path that leaves it unset, and it cannot change after construction.
     */
    private final String tag;
    private View rootView;
    private DateTimePickerDialog dateTimePicker;
    private AppState sessionManager;
    private ApiManager apiClient;
    private String rideId;
    private ScrollView editScroll;
    private ScrollView viewScroll;
    private LinearLayout dropoffSection;
    private LinearLayout chargesInfoViewRow;
    private LinearLayout chargesInfoEditRow;
    private LinearLayout otherFieldsEditRow;
    private LinearLayout pointToPointEditRow;
    private LinearLayout pointToPointViewRow;
    private LinearLayout hourlyEditRow;
    private RelativeLayout actionBarLayout;
    private Spinner vehicleSpinner;
    private String vehicleTypeName;
    private PaymentAdapter vehicleAdapter;
    private int vehicleOption;
    private Location2 pickupStop;
    private Location2 dropoffStop;
    // Date
    private GregorianCalendar pickupTime;
    private Button bookButton;
    private Button receiptButton;
    private Button locateButton;
    private Button cancelRideButton;
    private boolean useVehicleSelector;
    private AlertDialog dialog;
    private PaymentMethod paymentInfo;
    private TextView dateView;
    private TextView driverNameView;
    private TextView bookRideTimeEditText;
    private TextView bookRideTimeViewText;
    private TextView vehicleTypeText;
    private TextView fareView;
    private TextView vehicleTypeView;
    private TextView fareText;
    private TextView resStatusViewText;
    private TextView passengerNameViewText;
    private TextView passengerCountHintViewText;
    private TextView passengerCountHintEditText;
    private TextView bookerNameText;
    private TextView shuttleShareViewText;
    private TextView notesView;
    private LinearLayout notesSection;
    private TextView paymentMethodView;
    private TextView paymentEditText;
    private TextView cardNumberText;
    private TextView dropOffTimeText;
    private TextView distanceView;
    private TextView dropoffLocationViewText;
    private TextView estimateEditView;
    private TextView estimateView;
    private TextView additionalInfo2EditText;
    private TextView additionalInfo2ViewText;
    private TextView estimateLabelView;
    private TextView rateTitleViewText;
    private LinearLayout extrasSection;
    private LinearLayout extraLayout;
    private LinearLayout paymentEditTap;
    private LinearLayout notesRowEdit;
    private LinearLayout dropoffLocationEditRow;
    private LinearLayout dropoffLocationViewRow;
    private LinearLayout chargesInfoViewContainer;
    private LinearLayout addStopRow;
    private LinearLayout pickupDateEditRow;
    private LinearLayout pickupDateViewRow;
    private ImageView addStopIcon;
    ArrayList<PaymentMethodConfig> pickupTypes;
    public ProviderSettings options;
    public ArrayList<RideField> extras;
    public ArrayList<RequiredField> addressList;
    private int durationMinutes;
    public EditText authorizedWaitMinutesEdit;
    public Switch authorizedWaitSwitchEdit;
    public LinearLayout authorizedWaitEditRow;
    public LinearLayout detailsRow;
    public TextView authorizedWaitTitleEdit;
    public LinearLayout etaPickupEditRow;
    public TextView etaPickupEditText;
    public TextView etaPickupViewText;
    public ImageView infoIcon;
    public ImageView arrowIcon;
    public Switch altToggle;
    public TextView altCountText;
    public LinearLayout altRow;
    public TextView altLabel;
    public ImageView altNoteIcon;
    public View authorizedWaitDividerEdit;
    private LinearLayout altListLayout;
    private LinearLayout altStopListLayout;
    public View altDivider;
    ArrayList<PaymentMethodConfig> availablePickupTypes;
    boolean isAlternate;
    int vehicleSubCategory;
    int vehicleCategory;
    ArrayList<SpannableString> passengerLabels;
    private RideDetailsFragment.PassengerAdapter bookerAdapter;
    public int passengerCount;
    boolean autoRefresh;
    public LinearLayout pickupLayout;
    public LinearLayout dropoffLayout;
    public LinearLayout passengerRow;
    public LinearLayout bookingTypeLayout;
    private boolean isDefaultPayment;
    private TextView hourlyTotalView;
    private RelativeLayout durationRow;
    private TextView dropOffView;
    private TextView extraChargeText;
    private RelativeLayout extraChargeRow;
    private Button noteButton;
    /**
     * Final with no initializer, like tag: each constructor has to set it once, and its value is
     * fixed for the life of the instance.
     */
    private final int reservationRequestCode;
    /**
     * Null until assigned, like every object field here that has no initializer.
     */
    ArrayList<com.google.android.gms.maps.model.e> mapMarkers;
    private ArrayList<RideDetails> rideDetailsList;
    String label;
    boolean hasLocationPermission;
    String passengerName;
    int bookerIndex;
    boolean isHourly;
    private String durationText;
    private View.OnClickListener finalActionsClick;
    private View.OnClickListener reviewClickListener;
    private AdapterView.OnItemSelectedListener vehicleSelectedListener;
    String notes;
    /**
     * A boolean field with no initializer starts false. The same holds for isFirstLoad, hasResult
     * and hasLocationPermission, so each reads false until something assigns it.
     */
    private boolean initializing;
    private View.OnClickListener hourlyClickListener;
    private View.OnFocusChangeListener passengerFocusListener;
    /**
     * An int field with no initializer starts at 0, so pickupIndex, selectedIndex and the other
     * counters and indexes here read 0 before they are first set.
     */
    int pickupIndex;
    boolean isFirstLoad;
    int minPassengers;
    int clickedStopId;
    int selectedIndex;
    boolean hasResult;
    private View.OnClickListener pickupDateClickListener;
    private View.OnClickListener providerFieldClickListener;
    private View.OnClickListener clearPassengersClick;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener stopsAddClick;
    private View.OnClickListener addStopClick;
    private DialogInterface.OnClickListener dateConfirmListener;
    private MyMapActivity.BookingCallback mapCallback;
    private com.tornelix.gw.utils.ApiManager.ResultCallback apiCallback;
    private ProviderRideFieldActivity.FieldsSelectedListener fieldListener;
    private View.OnClickListener receiptClick;
    private View.OnClickListener locationClickListener;
    private View.OnClickListener stopClickListener;
    private View.OnClickListener cancelClickListener;
    public View.OnClickListener primaryClickListener;
    private View.OnClickListener rateClickListener;
    private com.tornelix.gw.utils.ApiManager.ResultCallback cancelCallback;
    private com.tornelix.gw.utils.ApiManager.ResultCallback receiptCallback;
    public View.OnClickListener locateClickListener;
    private com.tornelix.gw.utils.ApiManager.ResultCallback submitCallback;
    private com.tornelix.gw.utils.ApiManager.ResultCallback bookingResultCallback;
    private com.tornelix.gw.utils.ApiManager.ResultCallback cancelCallback2;
    private View.OnClickListener paymentClickListener;
    private com.tornelix.gw.fragments.PaymentInfoFragment2.PaymentSelectionCallback sessionCallback;
    private View.OnClickListener vehicleTypeClickListener;
    private com.tornelix.gw.fragments.VehicleTypeFragment.VehicleSelectedListener dialogListener;
    private int lastSelectedPosition;
    /**
     * Elements are typed as Object, so code that reads them has to cast each one to the type that
     * was stored.
     */
    ArrayList<Object> extraValues;
}
