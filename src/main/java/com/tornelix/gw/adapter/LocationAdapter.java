/*
 * List adapter for Location2 entries, each row showing a label and a one-line description. The
 * address type decides whether the description is an airport code and name or a formatted street
 * address. When the description is empty it falls back to the text "blank". The list may be
 * supplied by the caller or created empty, and both add and clear refresh the view.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
    private List<Location2> locations = null;
    private LayoutInflater inflater = null;
    private boolean hideLabel = false;
    private String selectedCode;

    public class LocationViewHolder {
        public TextView detailsView;
        public TextView labelView;
    }

    public LocationAdapter(Context context) {
        locations = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    /**
     * The caller's list is kept by reference, so later add and clear calls change that same list.
     * A null list is replaced by a new empty one.
     */
    public LocationAdapter(Context context, List<Location2> locations, boolean hideLabel) {
        if (locations == null) {
            locations = new ArrayList<>();
        }
        this.locations = locations;
        this.hideLabel = hideLabel;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public Location2 getLocationAt(int position) {
        return locations.get(position);
    }

    public void clear() {
        locations.clear();
        notifyDataSetChanged();
    }

    public void add(Location2 location) {
        locations.add(location);
        notifyDataSetChanged();
    }

    public void setSelectedCode(String code) {
        selectedCode = code;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return getLocationAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        LocationViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new LocationViewHolder();
            result = inflater.inflate(R.layout.item_location, null);
            viewHolder.labelView = (TextView) result.findViewById(R.id.tvLabelLocation);
            viewHolder.detailsView = (TextView) result.findViewById(R.id.tvLocationDetails);
            result.setTag(viewHolder);
        } else {
            viewHolder = (LocationViewHolder) convertView.getTag();
            result = convertView;
        }
        // Visibility 8 is View.GONE, so the label takes no space. hideLabel is only set in this
        // constructor form, so every row of one adapter takes the same branch.
        if (hideLabel) {
            viewHolder.labelView.setVisibility(8);
        } else {
            viewHolder.labelView.setText(locations.get(position).getLabel());
        }
        // Type 1 locations are shown as "name - description", others as a joined address
        if (locations.get(position).getAddressType() == 1) {
            TextView textView = viewHolder.detailsView;
            // A null or empty airport code becomes an empty prefix, so a type 1 row without a code
            // reads " - " followed by the airport name.
            String address = locations.get(position).getAirportCode() != null && !locations.get(position).getAirportCode().isEmpty() ? "" + locations.get(position).getAirportCode() : "";
            textView.setText((address + " - " + locations.get(position).getAirportName()));
        } else {
            viewHolder.detailsView.setText(Location2.formatAddress(locations.get(position).getAddress1(), locations.get(position).getAddress2(), locations.get(position).getCity(), locations.get(position).getState(), locations.get(position).getPostalCode(), locations.get(position).getCountryCode()));
        }
        // Runs after either branch; text that trims to nothing, whitespace included, is replaced
        // with the literal "blank".
        if (viewHolder.detailsView.getText().toString().trim().isEmpty()) {
            viewHolder.detailsView.setText("blank");
        }
        return result;
    }
}
