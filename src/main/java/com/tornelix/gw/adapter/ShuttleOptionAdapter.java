/*
 * Builds the rows of a vehicle option list from VehicleType objects added one at a time. Each row
 * view is inflated once, its child views are cached in a ViewHolder stored as the view's tag, and
 * reused views are rebound from the option at that position. Hourly rate and minimum hours show
 * only when AppState reports rate type 3, and the row whose option id equals selectedType gets the
 * orange background.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.utils.AppState;

import java.util.ArrayList;

public class ShuttleOptionAdapter extends BaseAdapter {
    private ArrayList<VehicleType> options = null;
    private LayoutInflater inflater = null;
    /**
     * Compared against each option's id to pick the highlighted row and against the literal
     * "Shuttle/Share" to decide whether descriptions show; getView calls equals on it, so it must
     * not be null when an option has a description.
     */
    private String selectedType = null;
    Context context = null;
    SharedPreferences prefs = null;

    public ShuttleOptionAdapter(Context context, String selectedType) {
        options = new ArrayList<VehicleType>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Preferences are opened privately under a file name built from "PREFS_FILE" followed by
        // the app_name string.
        prefs = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), context.MODE_PRIVATE);
        this.selectedType = selectedType;
    }

    public VehicleType getOption(int i)
    {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return (VehicleType)options.get(i);
    }

    public void addOption(VehicleType item)
    {
        // Each call refreshes the list, so adding five options triggers five refreshes.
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
        // Row ids are positions, so they are not tied to a particular VehicleType.
        return position;
    }

    //return a row for the option
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if(convertView==null) {
            holder = new ViewHolder();
            // Inflated without a parent view; the ViewHolder fields below are looked up once per
            // new row.
            convertView = inflater.inflate(R.layout.item_shuttleshare_option, null);

            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.description = convertView.findViewById(R.id.tvDescription);
            holder.maxPassengers = convertView.findViewById(R.id.tvMaxPassengers);
            holder.maxBags = convertView.findViewById(R.id.tvMaxBags);
            holder.minHours = convertView.findViewById(R.id.tvMinHours);
            holder.hourlyRate = convertView.findViewById(R.id.tvHourlyRate);
            holder.bagsLogo = convertView.findViewById(R.id.ivBagsLogo);
            holder.passengersLogo = convertView.findViewById(R.id.ivPassengersLogo);
            holder.mainLayout = convertView.findViewById(R.id.llMain);
            holder.hourlyRateLayout = convertView.findViewById(R.id.llHourlyRate);
            holder.maxPassengersAndBagsLayout = convertView.findViewById(R.id.llMaxPassengersAndBags);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VehicleType type = options.get(position);

        // Rate type 3 shows the hourly fields; any other type hides both enclosing layouts. The
        // placeholders must match exactly: " 0.00/hr" with its leading space is hidden, while
        // "0.00/hr" without the space would be shown.
        if (AppState.getInstance(context).getRateType()==3) {

            if (type.hourlyRate.isEmpty() || type.hourlyRate.equals(" 0.00/hr")) {
                holder.hourlyRate.setText("");
                holder.hourlyRate.setVisibility(View.GONE);
            } else {
                holder.hourlyRate.setText(type.hourlyRate);
                holder.hourlyRate.setVisibility(View.VISIBLE);
            }

            if (type.minHours.isEmpty() || type.minHours.equals("0 hour minimum")) {
                holder.minHours.setText("");
                holder.minHours.setVisibility(View.GONE);
            } else {
                holder.minHours.setText(type.minHours);
                holder.minHours.setVisibility(View.VISIBLE);
            }

        } else {
            holder.hourlyRateLayout.setVisibility(View.GONE);
            holder.maxPassengersAndBagsLayout.setVisibility(View.GONE);
        }

        String typeName = type.getName();

        // Both branches set text and visibility, so a reused row never keeps the previous option's
        // title.
        if (typeName!=null && !typeName.isEmpty()) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(typeName);
        } else {
            holder.title.setText("");
            holder.title.setVisibility(View.GONE);
        }

        // Descriptions appear only while selectedType is "Shuttle/Share"; any other selection
        // hides them even when present.
        if (type.getDescription()!=null && !type.getDescription().isEmpty() && selectedType.equals("Shuttle/Share")) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(type.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Zero or negative counts hide the number and its icon together.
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

        // getId() must not be null for any option.
        if (options.get(position).getId().equals(selectedType)) {
            holder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_orange_button_press));
        } else {
            holder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_white_button_press));
        }

        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so reused rows skip findViewById.
     */
    public class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView maxPassengers;
        public TextView maxBags;
        public TextView hourlyRate;
        public TextView minHours;
        public ImageView passengersLogo;
        public ImageView bagsLogo;
        public LinearLayout mainLayout;
        public LinearLayout hourlyRateLayout;
        public LinearLayout maxPassengersAndBagsLayout;
    }
}
