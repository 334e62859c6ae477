package com.tornelix.gw.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.payment.AppConstants;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class RideDetailsFragment extends Fragment
{
    static String sharedText = "";

    private GoogleMap mMap;
    private GoogleMap mMap2;

    private DialogInterface.OnClickListener dateSetListener;
    public static Button doneButton;
    private Button noteButton;

    private static ArrayList<TextView> stopViews;
    private RelativeLayout actionBarLayout;
    private LinearLayout stopsContainer;
    private LinearLayout altStopListLayout;

    private TextView vehicleTypeText;

    private Location2 pickupStop;
    private Location2 dropoffStop;
    private static List<Location2> stops;

    public int pickupIndex;

    private ApiManager apiClient;
    private AppState sessionManager;

    FusedLocationProviderClient fusedLocationClient;
    Location currentLocation;
    private boolean hasLocationPermission;

    public LinearLayout detailsRow;
    private LinearLayout flatRow;
    LinearLayout dropoffLayout;
    private LinearLayout dropoffLocationEditRow;
    private LinearLayout dropoffLocationViewRow;
    public LinearLayout altRow;
    LinearLayout otherFieldsEditRow;
    public LinearLayout authorizedWaitEditRow;
    private LinearLayout extraLayout;
    public ProviderSettings options;
    public ArrayList<RideField> extras;
    private int passengerCount2;
    public Switch authorizedWaitSwitchEdit;
    public Switch altToggle;
    public EditText authorizedWaitMinutesEdit;

    public ImageView altNoteIcon;
    public ImageView infoIcon;
    public ImageView arrowIcon;

    public TextView authorizedWaitTitleEdit;
    public TextView altLabel;
    public TextView altCountText;

    public View authorizedWaitDividerEdit;
    public View altDivider;

    ArrayList<SpannableString> passengerLabels;
    ArrayList<PaymentMethodConfig> editableStops;
    private PassengerAdapter bookerAdapter;

    public int passengerMode;
    boolean isFirstLoad;
    private boolean isAlternate;
    private boolean isHourly;

    Marker currentMarker;

    private TextView hourlyTotalView;
    String durationText;

    int passengerCount;
    String passengerName;
    int bookerIndex;
    boolean isDefaultPayment;

    private String rideId;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
     * example, 11 dp at density 2.625 is 28.875, which becomes 29 rather than 28.
     */
    public static int dpToPx(Context context, int sizeInDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (sizeInDp * scale + 0.5f);
        return dpAsPixels;
    }

    /**
     * Decoded resource bitmaps can be immutable, and a Canvas can only draw into a mutable bitmap,
     * so the icon is copied as mutable ARGB_8888 before the label is drawn on it.
     */
    private Bitmap drawLabelBitmap(int icon, String labelText) {
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), icon).copy(Bitmap.Config.ARGB_8888, true);
        Typeface typeFace = Typeface.create("Helvetica", Typeface.BOLD);
        Paint mPaint =new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(typeFace);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(RideDetailsFragment.dpToPx(this.getContext(), 11));
        Rect bounds = new Rect();
        mPaint.getTextBounds(labelText, 0, labelText.length(), bounds);

        Canvas canvas = new Canvas(iconBitmap);
        // Text that comes within 4 px of the icon width is drawn at 10 dp instead of 11 dp. The
        // bounds are not measured again after shrinking, so a long label can still overflow.
        if (bounds.width() >= (canvas.getWidth() - 4)) {
            mPaint.setTextSize(RideDetailsFragment.dpToPx(this.getContext(), 10));
        }
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // and centres the glyphs vertically. For example, ascent -22 and descent 6 put the
        // baseline 8 px below the centre. The x position sits 2 px left of the centre.
        canvas.drawText(labelText, canvas.getWidth() / 2 - 2, (int) ((canvas.getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 2)), mPaint);

        return iconBitmap;
    }

    // Fills the passenger name fields for the user, a new passenger or a linked profile
    private void applyProfileMode(int index, EditText edit1, EditText edit2) {
        isDefaultPayment = true;
        this.bookerIndex = index;
        if (this.bookerIndex == 0) {
            AppUtils.bookingDraft = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            passengerMode = 2;
            // The first and last names are joined with ';' and split again, so name[0] and name[1]
            // are the two parts.
            passengerName = sessionManager.getUser().getFirstName() + ";" + sessionManager.getUser().getLastName();
            String[] name = passengerName.split(";");
            edit1.setText(name[0]);
            edit2.setText(name[1]);
            refreshFromData();
        } else if (this.bookerIndex == 1) {
            AppUtils.bookingDraft = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            this.passengerMode = 3;
            edit1.setText("");
            edit2.setText("");
            // On the first call the existing passengerName is kept. On later switches to "New
            // Passenger" it is cleared.
            if (!this.isFirstLoad)
                this.passengerName = "";
        } else {
            passengerMode = 1;
            AppUtils.bookingDraft = AppUtils.savedLocations.get(this.bookerIndex - 2);
            if (AppUtils.bookingDraft != null)
                Log.e("LinkedProfile", AppUtils.bookingDraft.getFirstName() + " " + AppUtils.bookingDraft.getProfileId());
            GetLinkedProfileDetailRequest request = new GetLinkedProfileDetailRequest();
            request.setApiKey("YOUR_API_KEY");
            request.setRideId(this.rideId);
            request.setProfile(AppUtils.bookingDraft);

            apiClient.getLinkedProfileDetail(getActivity(), new ApiManager.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // The response can arrive after the fragment has been detached. In that case
                    // there is no activity to show results on, so the response is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // 999 marks success. -1 produces no message. Any other code shows a dialog
                    // when the message is non-empty, and a toast otherwise.
                    if (response.getResultCode() == 999) {
                        if (response instanceof ProfileResponse) {
                            AppUtils.userProfile = ((ProfileResponse) response);
                            populateFields(((ProfileResponse) response), edit1, edit2);
                        }
                    } else if (response.getResultCode() != -1) {
                        if (response.getMessage() != "" && response.getMessage() != null) {
                            AppUtils.showMessageDialog(getActivity(), "Book Ride",
                                    response.getMessage(), null);
                        } else
                            AppUtils.showToast(getActivity(), response.getMessage());
                    }
                }
            }, request);
        }
        // This is cleared on every path, including the linked-profile path, before its network
        // result arrives.
        this.isFirstLoad = false;
    }

    private void showHoursField(LinearLayout layoutHoursField, TextView fare, EditText editPass) {
        try {
            // When the hours field is disabled (0) it stays hidden. Exceptions, such as options
            // not yet being set, are logged rather than thrown.
            if (options.getShowHoursField() == 0)
                return;
            int count = this.passengerCount;
            layoutHoursField.setVisibility(View.VISIBLE);
            editPass.setText(String.valueOf(count));
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void setupTimePickers(NumberPicker picker1, NumberPicker picker2) {
        picker1.setMinValue(0);
        picker1.setMaxValue(23);
        picker1.setWrapSelectorWheel(false);
        String[] sequence = {"0", "15", "30", "45"};
        // The max value is set before the displayed values, whose length must cover max - min + 1
        // entries. This picker holds an index into the quarter-hour labels.
        picker2.setMinValue(0);
        picker2.setMaxValue(sequence.length - 1);
        picker2.setDisplayedValues(sequence);
        picker2.setWrapSelectorWheel(false);

        // durationText is read as "H:M". An empty string leaves both pickers at their defaults.
        if (!durationText.isEmpty()) {
            int hour = Integer.parseInt(durationText.split(":")[0]);
            int minute = Integer.parseInt(durationText.split(":")[1]);
            picker1.setValue(hour);
            // Minutes map to a quarter-hour index by integer division. For example, 30 becomes 2
            // ("30"), and 40 also becomes 2.
            picker2.setValue(minute / 15);
        }
    }

    private DateTimePickerDialog createDatePicker(GregorianCalendar date)
    {
        DateTimePickerDialog mDateTimePickerDialog = new DateTimePickerDialog(getActivity(), date);
        mDateTimePickerDialog.createDialog(R.layout.date_dialog, dateSetListener);
        return mDateTimePickerDialog;
    }


    // Use the current location if it is available
    private void initCurrentLocation(GoogleMap map)
    {
        try {
            // Nothing happens until checkLocationPermission has recorded a grant.
            if (hasLocationPermission) {

                Task<Location> result = fusedLocationClient.f();
                // The listener is tied to the activity, so it is dropped when the activity stops.
                result.addOnCompleteListener(getActivity(), task -> {
                    if (task.a()) {
                        // Set the map's camera position to the current location of the device.

                        currentLocation = task.b();
                        // Zoom level 15 centres the camera on the device.
                        map.a(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
                                currentLocation.getLongitude()), 15));
                        currentMarker = map.addMarker(new MarkerOptions()
                        .a("Current Location")
                        .a(AppUtils.getMapPinIcon(5002))
                        .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
                    } else {
                        Log.d("RideDetailsFragment", "Current location is null. Using defaults.");
                        Log.e("RideDetailsFragment", "Exception: %s", task.c());
                        map.b().b(false);
                    }
                });
            }

        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void clearStopViews()
    {
        int stopsNum = stops.size();
        // The stop views are expected to sit contiguously right after the pickup row, one per
        // entry in stops.
        this.stopsContainer.removeViews(this.pickupIndex + 1, stopsNum);
        stopViews.clear();
        stops.remove(AppConstants.PREFS_MODE - 1);
    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.hasLocationPermission = true;
        } else {
            // Request code 1001 identifies this request in the permission result. The flag is left
            // unchanged on this path.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1001);
        }
    }

    private void disableMyLocation() {
        // The alternate layout uses mMap2 and the other layout uses mMap. A map that is not ready
        // yet is skipped.
        if (this.isAlternate) {
            if (mMap2 == null)
            {
                return;
            }
            try {
                if (this.hasLocationPermission) {
                    mMap2.b().b(false);
                } else {
                    mMap2.a(false);
                    mMap2.b().b(false);
                    // Without permission the cached location is dropped and permission is
                    // requested again.
                    this.currentLocation = null;
                    checkLocationPermission();
                }
            } catch (SecurityException e) {
                Log.e("Exception: %s", e.getMessage());
            }

        } else {
            if (mMap == null) {
                return;
            }
            try {
                if (this.hasLocationPermission) {
                    mMap.b().b(false);
                } else {
                    mMap.a(false);
                    mMap.b().b(false);
                    this.currentLocation = null;
                    checkLocationPermission();
                }
            } catch (SecurityException e) {
                Log.e("Exception: %s", e.getMessage());
            }
        }
    }

    private void showNoteButton() {
        try {
            // The note button appears only in the alternate layout, when notes are enabled (1) and
            // the note text is non-empty. The button label is replaced only by non-empty text.
            if (this.isAlternate) {
                if ((options.getNoteSettings().getEnabled() == 1)) {
                    if (options.getNoteSettings().getNoteText() != null && !options.getNoteSettings().getNoteText().isEmpty()) {
                        this.actionBarLayout.setVisibility(View.VISIBLE);
                        this.noteButton.setVisibility(View.VISIBLE);
                        if ((options.getNoteSettings().getButtonText() != null) && !(options.getNoteSettings().getButtonText()).isEmpty()){
                            this.noteButton.setText(options.getNoteSettings().getButtonText());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private void buildPassengerAdapter() {
        // Labels are built only at booking step 1. Their order is self, "New Passenger", then
        // saved profiles, and applyProfileMode relies on this order.
        if (AppUtils.bookingStep == 1) {
            this.passengerMode = 2;
            this.passengerLabels =new ArrayList<>();
            int color1 = Color.parseColor("#236B8E");
            int color3 = Color.parseColor("#8B3A3A");
            String passengerName = sessionManager.getUser().getFirstName() + " " + sessionManager.getUser().getLastName() + " (Self)";
            SpannableString selfName =new SpannableString(passengerName);
            selfName.setSpan(new ForegroundColorSpan(color1), 0, passengerName.length(), 0);
            SpannableString customName =new SpannableString("New Passenger");
            customName.setSpan(new ForegroundColorSpan(color3), 0, "New Passenger".length(), 0);
            this.passengerLabels.add(selfName);
            this.passengerLabels.add(customName);

            if (AppUtils.savedLocations != null && AppUtils.savedLocations.size() > 0) {
                int color2 = getResources().getColor(R.color.black);

                for (int i = 0; i < AppUtils.savedLocations.size(); i++) {
                    String savedName = AppUtils.savedLocations.get(i).getFirstName() + " " + AppUtils.savedLocations.get(i).getLastName();
                    SpannableString savedLoc =new SpannableString(savedName);
                    savedLoc.setSpan(new ForegroundColorSpan(color2), 0, savedName.length(), 0);
                    this.passengerLabels.add(savedLoc);
                }
            }
            this.bookerAdapter = new PassengerAdapter(getActivity(), android.R.layout.simple_list_item_1, passengerLabels);
        }
    }

    private void updateRouteSummary() {
        // The result has the form "Sedan  |  2 hours 30 mins  |  A to B". A point-to-point ride
        // shows "PtP" in place of the duration.
        String routeSummary = this.vehicleTypeText.getText().toString().trim();

        if (routeSummary.trim().length() > 0)
            routeSummary += "  |  ";

        String durationStr = "";
        if (isHourly) {
            this.updateHourlyDuration();
            int hoursNum = 0;
            int minutesNum = 0;
            if (!durationText.isEmpty()) {
                hoursNum = Integer.parseInt(durationText.split(":")[0]);
                minutesNum = Integer.parseInt(durationText.split(":")[1]);
            }
            // When both hours and minutes are 0, the text becomes " 0 hours".
            String str =  ((hoursNum > 0) ? hoursNum + " hours " : "") + ((minutesNum > 0) ? minutesNum + " mins" : "");
            if (str.trim().length() > 0)
                str += "  |  ";
            else
                str = " 0 hours  |  ";

            durationStr = str;
        } else {
            durationStr = "PtP  |  ";
        }


        // The address must be non-null. Type 1 shows the place name, and any other type shows the
        // address. A missing stop shows "blank".
        if (pickupStop != null && pickupStop.getAddress() != null && ((pickupStop.getAddress().isEmpty() == false) || (pickupStop.getPlaceName().isEmpty() == false)))
        {
            durationStr += (pickupStop.getType() == 1) ? pickupStop.getPlaceName() : pickupStop.getAddress();
            durationStr += " to ";
        } else {
            durationStr += "blank to ";
        }

        if (dropoffStop != null && dropoffStop.getAddress() != null && ((dropoffStop.getAddress().isEmpty() == false) || (dropoffStop.getPlaceName().isEmpty() == false))) {
            durationStr += (dropoffStop.getType() == 1) ? dropoffStop.getPlaceName() : dropoffStop.getAddress();
        } else {
            durationStr += "blank";
        }

        this.hourlyTotalView.setText(routeSummary + durationStr);
    }

    // Shows the extra ride field and moves it after the row chosen by the provider settings
    private void updateFieldVisibility() {
        // Ride type 0 leaves the extra field hidden. Type 2 places it after the other-fields row,
        // or after the dropoff layout in the alternate layout. Type 3 places it after the dropoff
        // location row.
        if (hasRideType()) {
            if (!this.isAlternate) {
                this.authorizedWaitEditRow.setVisibility(View.VISIBLE);
                this.authorizedWaitDividerEdit.setVisibility(View.VISIBLE);
            } else {
                this.altRow.setVisibility(View.VISIBLE);
                this.altDivider.setVisibility(View.VISIBLE);
            }

            if (options.getRideType() == 2) {
                if (!this.isAlternate) {
                    this.stopsContainer.removeView(this.authorizedWaitEditRow);
                    this.stopsContainer.removeView(this.authorizedWaitDividerEdit);
                    // Both views are inserted at the same index, so the divider, added second,
                    // ends up directly above the row. Each view is removed first because addView
                    // throws if the view already has a parent.
                    this.stopsContainer.addView(this.authorizedWaitEditRow, this.stopsContainer.indexOfChild(this.otherFieldsEditRow) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDividerEdit, this.stopsContainer.indexOfChild(this.otherFieldsEditRow) + 1);
                } else {
                    this.altStopListLayout.removeView(this.altRow);
                    this.altStopListLayout.removeView(this.altDivider);
                    this.altStopListLayout.addView(this.altRow, this.altStopListLayout.indexOfChild(this.dropoffLayout) + 1);
                    this.altStopListLayout.addView(this.altDivider, this.altStopListLayout.indexOfChild(this.dropoffLayout) + 1);
                }
            }

            if (options.getRideType() == 3) {
                if (!this.isAlternate) {
                    this.stopsContainer.removeView(this.authorizedWaitEditRow);
                    this.stopsContainer.removeView(this.authorizedWaitDividerEdit);
                    this.stopsContainer.addView(this.authorizedWaitEditRow, this.stopsContainer.indexOfChild(this.dropoffLocationEditRow) + 1);
                    this.stopsContainer.addView(this.authorizedWaitDividerEdit, this.stopsContainer.indexOfChild(this.dropoffLocationEditRow) + 1);
                } else {
                    this.altStopListLayout.removeView(this.altRow);
                    this.altStopListLayout.removeView(this.altDivider);
                    this.altStopListLayout.addView(this.altRow, this.altStopListLayout.indexOfChild(this.dropoffLocationViewRow) + 1);
                    this.altStopListLayout.addView(this.altDivider, this.altStopListLayout.indexOfChild(this.dropoffLocationViewRow) + 1);
                }
            }

            if (options.getFieldTitle() != null && options.getFieldTitle() != "") {
                if (!this.isAlternate)
                    this.authorizedWaitTitleEdit.setText(options.getFieldTitle());
                else
                    this.altLabel.setText(options.getFieldTitle());
            }

            if (options.getFieldInfo() != "" && options.getFieldInfo() != null) {
                if (!this.isAlternate)
                    this.infoIcon.setVisibility(View.VISIBLE);
                else
                    this.altNoteIcon.setVisibility(View.VISIBLE);
            }

            // Input type 1 shows a count taken from passengerCount2. Input type 0 shows a switch.
            if (options.getFieldInputType() == 1) {
                if (!this.isAlternate) {
                    this.authorizedWaitMinutesEdit.setVisibility(View.VISIBLE);
                    this.authorizedWaitMinutesEdit.setText(Integer.toString((this.passengerCount2)));
                    this.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    this.altCountText.setVisibility(View.VISIBLE);
                    this.altCountText.setText(Integer.toString(this.passengerCount2));
                }
            }

            if (options.getFieldInputType() == 0) {
                if (!this.isAlternate) {
                    this.authorizedWaitSwitchEdit.setVisibility(View.VISIBLE);
                } else {
                    this.altToggle.setVisibility(View.VISIBLE);
                }
            }
        }

        // Extras are hidden whenever hideExtras is 1, whatever the ride type.
        if (options.getHideExtras() == 1) {
            this.extraLayout.setVisibility(View.GONE);
            this.flatRow.setVisibility(View.GONE);
        }
    }

    private boolean hasRideType() {
        try {
            // Null options are treated as having no ride type.
            return (this.options.getRideType() != 0);
        } catch (NullPointerException ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

    private class DataFetchTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... httpUrl)
        {
            // A failed download returns "" and is still passed on to the route task.
            String data = "";
            try
            {
                data = AppUtils.downloadUrl(httpUrl[0]);
                Log.d("Background Task data", data.toString());
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // This runs on the main thread, and it starts route fetching only after the download
            // has finished.
            new RouteFetchTask().execute(new String[]{result});
        }
    }
}
