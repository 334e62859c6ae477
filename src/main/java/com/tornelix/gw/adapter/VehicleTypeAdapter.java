/*
 * Builds the rows of a vehicle type list that also shows a quoted rate, a vehicle picture and
 * hourly pricing. getCount and the highlight follow this adapter's own options, while the data
 * shown in a row is read from AppUtils.vehicleRates at the same position when that lookup works.
 * While the map is ready and a rate is still empty, the row shows a progress spinner, and the
 * hourly fields are first set from AppState's rate type and then overridden by the pricing method
 * in the RateRequest given to the constructor.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.Callbacks;

import java.util.ArrayList;

public class VehicleTypeAdapter extends BaseAdapter {
    private ArrayList<VehicleType> options = null;
    private LayoutInflater inflater = null;
    /**
     * Compared against each option's id to choose the orange, highlighted row.
     */
    private String selectedType = null;
    /**
     * getView reads the pricing method from its ride details on every call, so it must not be
     * null.
     */
    private RateRequest settings = null;
    Context context = null;
    SharedPreferences prefs = null;
    private Callbacks.Marker fetchListener = new Callbacks.Marker() {
    };

    public VehicleTypeAdapter(Context context,String selectedType,RateRequest settings) {
        options = new ArrayList<VehicleType>();
        this.context = context;
        this.settings = settings;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), context.MODE_PRIVATE);
        this.selectedType = selectedType;
    }

    public VehicleType getOption(int i)
    {
        return (VehicleType)options.get(i);
    }

    /**
     * Does not notify the list; a following addOption does, otherwise the caller must call
     * notifyDataSetChanged.
     */
    public void clearOptions() {
        this.options.clear();
    }

    /**
     * Each call refreshes the list.
     */
    public void addOption(VehicleType item) {
        options.add(item);
        notifyDataSetChanged();
    }

    //return total number of options
    @Override
    public int getCount() {
        return options.size();
    }

    //return a specific item
    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    //return a specific position
    @Override
    public long getItemId(int position) {
        // Row ids are positions, not VehicleType ids.
        return position;
    }

    //return a row for the vehicle type
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if(convertView==null) {
            holder = new ViewHolder();
            // Inflated once per new row; the lookups below fill the ViewHolder that later reuses
            // read back from the tag.
            convertView = this.inflater.inflate(R.layout.item_vehicle_type, null);

            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.description = convertView.findViewById(R.id.tvDescription);
            holder.maxPassengers = convertView.findViewById(R.id.tvMaxPassengers);
            holder.maxBags = convertView.findViewById(R.id.tvMaxBags);
            holder.minHours = convertView.findViewById(R.id.tvMinHours);
            holder.hourlyRate = convertView.findViewById(R.id.tvHourlyRate);
            holder.rate = convertView.findViewById(R.id.tvRate);
            holder.vehicleImage = convertView.findViewById(R.id.ivVehicle);
            holder.bagsLogo = convertView.findViewById(R.id.ivBagsLogo);
            holder.passengersLogo = convertView.findViewById(R.id.ivPassengersLogo);
            holder.mainLayout = convertView.findViewById(R.id.llMain);
            holder.vehicleRateLayout = convertView.findViewById(R.id.llVehicleRate);
            holder.hourlyRateLayout = convertView.findViewById(R.id.llHourlyRate);
            holder.maxPassengersAndBagsLayout = convertView.findViewById(R.id.llMaxPassengersAndBags);
            holder.rateProgress = convertView.findViewById(R.id.pbGetRateProgressBar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VehicleType type = null;

        // The displayed type comes from AppUtils.vehicleRates at the same position when that
        // lookup succeeds. Any exception, such as a null list or a short list, falls back to this
        // adapter's own option.
        try{
            type = AppUtils.vehicleRates.get(position).vehicleType;
        } catch (Exception e) {
            type = options.get(position);
        }

        // With the map ready and no rate yet, the row shows gray "Getting rate..." with a spinner;
        // an empty rate before the map is ready shows empty text with no spinner.
        if (AppUtils.isMapReady && type.rate.isEmpty()) {
            holder.vehicleRateLayout.setVisibility(View.VISIBLE);
            holder.rate.setText("Getting rate...");
            holder.rateProgress.setVisibility(View.VISIBLE);
            holder.rate.setTextColor(context.getResources().getColor(R.color.gray));
        } else {
            holder.rate.setText(type.rate);
            holder.rateProgress.setVisibility(View.GONE);

            // Rate "n/a" is shown without changing the text color.
            if (!type.rate.equals("n/a")) {
                holder.rate.setTextColor(context.getResources().getColor(R.color.green));
            }

            holder.vehicleRateLayout.setVisibility(View.VISIBLE);
        }

        // Rate type from AppState: 3 fills the hourly fields, and 0 hides them in the pricing
        // check below.
        int colors = AppState.getInstance(context).getRateType();

        if (colors==3) {

            // Unlike the shuttle list, empty or zero values here are INVISIBLE, keeping their
            // space in the row.
            if (type.hourlyRate.isEmpty() || type.hourlyRate.equals(" 0.00/hr")) {
                holder.hourlyRate.setText("");
                holder.hourlyRate.setVisibility(View.INVISIBLE);
            } else {
                holder.hourlyRate.setText(type.hourlyRate);
                holder.hourlyRate.setVisibility(View.VISIBLE);
            }

            if (type.minHours.isEmpty() || type.minHours.equals("0 hour minimum")) {
                holder.minHours.setText("");
                holder.minHours.setVisibility(View.INVISIBLE);
            } else {
                holder.minHours.setText(type.minHours);
                holder.minHours.setVisibility(View.VISIBLE);
            }

        } else {
            holder.hourlyRateLayout.setVisibility(View.GONE);
            holder.maxPassengersAndBagsLayout.setVisibility(View.GONE);
        }

        // Runs after the rate-type block and overrides it. The hourly fields show when pricing
        // method is 1, or when both rates are empty after trimming and removing "n/a" and
        // "0.00/hr": rate "n/a" with hourlyRate " 0.00/hr" gives "" and "", so they show.
        // Otherwise rate type 0 or pricing method 0 makes them INVISIBLE, and any other case keeps
        // the earlier state.
        if (settings.getRideDetails().getPricingMethod() == 1 || (type.rate.trim().replace("n/a", "").replace("0.00/hr","").isEmpty() && type.hourlyRate.trim().replace("n/a", "").replace("0.00/hr","").isEmpty())) {
            holder.hourlyRateLayout.setVisibility(View.VISIBLE);
            holder.hourlyRate.setVisibility(View.VISIBLE);
            holder.minHours.setVisibility(View.VISIBLE);
        } else if (colors == 0 || settings.getRideDetails().getPricingMethod() == 0) {
            holder.hourlyRateLayout.setVisibility(View.INVISIBLE);
            holder.hourlyRate.setVisibility(View.INVISIBLE);
            holder.minHours.setVisibility(View.INVISIBLE);
        }

        // An empty name clears the text but leaves the title's visibility as it was.
        if (type.getName()!=null && !type.getName().isEmpty()) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(type.getName());
        } else {
            holder.title.setText("");
        }

        // A missing description is INVISIBLE rather than GONE, so its space in the row is kept.
        if (type.getDescription()!=null && !type.getDescription().isEmpty()) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(type.getDescription());
        } else {
            holder.description.setVisibility(View.INVISIBLE);
        }

        // Zero or negative counts hide the number with its icon; both branches reset the text so
        // reused rows carry nothing over.
        if (type.maximumPassengers>0) {
            holder.passengersLogo.setVisibility(View.VISIBLE);
            holder.maxPassengers.setVisibility(View.VISIBLE);
            holder.maxPassengers.setText(String.valueOf(type.maximumPassengers));
        } else {
            holder.passengersLogo.setVisibility(View.GONE);
            holder.maxPassengers.setVisibility(View.GONE);
            holder.maxPassengers.setText("");
        }

        if (type.maximumLuggage>0) {
            holder.bagsLogo.setVisibility(View.VISIBLE);
            holder.maxBags.setVisibility(View.VISIBLE);
            holder.maxBags.setText(String.valueOf(type.maximumLuggage));
        } else {
            holder.bagsLogo.setVisibility(View.GONE);
            holder.maxBags.setVisibility(View.GONE);
            holder.maxBags.setText("");
        }

        // Bytes that fail to decode leave the image view as it was; a decoded bitmap is copied at
        // its own width and height without filtering.
        if (type.vehicleImageBytes!=null && type.vehicleImageBytes.length!=0) {
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(type.vehicleImageBytes, 0, type.vehicleImageBytes.length);

            if (bitmapImage!=null) {
                holder.vehicleImage.setVisibility(View.VISIBLE);
                holder.vehicleImage.setImageBitmap(Bitmap.createScaledBitmap(bitmapImage, bitmapImage.getWidth(), bitmapImage.getHeight(), false));
            }
        } else {
            holder.vehicleImage.setVisibility(View.INVISIBLE);
        }

        // The highlight follows this adapter's own option at the position, even when the shown
        // type came from AppUtils.vehicleRates.
        if (options.get(position).getId().equals(selectedType)) {
            holder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_orange_button_press));
        } else {
            holder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_white_button_press));
        }

        return convertView;
    }

    /**
     * Child views found once per inflated row and kept as the view's tag.
     */
    public class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView maxPassengers;
        public TextView maxBags;
        public TextView rate;
        public TextView hourlyRate;
        public TextView minHours;
        public ImageView passengersLogo;
        public ImageView bagsLogo;
        public ImageView vehicleImage;
        public LinearLayout mainLayout;
        public LinearLayout vehicleRateLayout;
        public LinearLayout hourlyRateLayout;
        public LinearLayout maxPassengersAndBagsLayout;
        public ProgressBar rateProgress;
    }
}
