/*
 * List adapter for Ride entries. Each row shows the pickup and drop-off descriptions, the
 * reservation number, status text coloured by status code, and the pickup date and time. Rides
 * arrive through add, which refreshes the list; clear empties it without a refresh. getView reuses
 * rows through a RideViewHolder kept in the view tag and sets all six fields on each bind, so
 * recycled rows keep no stale values.
 */
package com.tornelix.gw.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.Ride;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RidesAdapter extends BaseAdapter {
    private ArrayList<Ride> items = null;
    private LayoutInflater inflater = null;

    public class RideViewHolder {
        public TextView cityFromView;
        public TextView cityToView;
        public TextView dateView;
        public TextView idView;
        public TextView statusView;
        public TextView timeView;
    }

    public RidesAdapter(Context context) {
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public Ride getRideAt(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
    }

    public void add(Ride ride) {
        items.add(ride);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRideAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"SimpleDateFormat"})
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Fetched once and used for every field bound below.
        Ride item = items.get(position);
        RideViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new RideViewHolder();
            result = inflater.inflate(R.layout.item_my_rides, null);
            viewHolder.statusView = (TextView) result.findViewById(R.id.tvRideStatus);
            viewHolder.idView = (TextView) result.findViewById(R.id.tvRideId);
            viewHolder.cityFromView = (TextView) result.findViewById(R.id.tvCityFrom);
            viewHolder.cityToView = (TextView) result.findViewById(R.id.tvCityTo);
            viewHolder.dateView = (TextView) result.findViewById(R.id.tvRideDate);
            viewHolder.timeView = (TextView) result.findViewById(R.id.tvRideTime);
            result.setTag(viewHolder);
        } else {
            viewHolder = (RideViewHolder) convertView.getTag();
            result = convertView;
        }
        // Status colour by ride status code
        if (item.getStatusCode() == 11 || item.getStatusCode() == 200) {
            // Codes 11 and 200 are shown in red (#FF0000).
            viewHolder.statusView.setTextColor(Color.parseColor("#FF0000"));
        } else if (item.getStatusCode() == 10 || item.getStatusCode() == 12 || item.getStatusCode() == 13 || item.getStatusCode() == 15 || item.getStatusCode() == 16 || item.getStatusCode() == 40 || item.getStatusCode() == 60 || item.getStatusCode() == 210) {
            // This group of eight codes is shown in orange (#FFA500).
            viewHolder.statusView.setTextColor(Color.parseColor("#FFA500"));
        } else if (item.getStatusCode() == 220) {
            // Code 220 alone uses the dark_blue colour resource, read through the row's Resources.
            viewHolder.statusView.setTextColor(result.getResources().getColor(R.color.dark_blue));
        } else {
            // Any other code, including ones not listed above, falls back to forest green
            // (#228B22).
            viewHolder.statusView.setTextColor(Color.parseColor("#228B22"));
        }
        viewHolder.cityFromView.setText(item.getPickupDescription());
        // The drop-off line is prefixed with an arrow and a space, for example "→ Terminal".
        viewHolder.cityToView.setText("→ " + item.getDropoffDescription());
        viewHolder.statusView.setText(item.getStatusText());
        viewHolder.idView.setText(item.getResNo());
        Date pickupTime = item.getPickupDate();
        String date = "";
        String time = "";
        // A missing pickup date leaves both date and time empty instead of passing null to the
        // formatter.
        if (pickupTime == null) {
            date = "";
        } else {
            // The pattern gives an abbreviated month, a two-digit day and a four-digit year in the
            // default locale and time zone; a new formatter is built on every bind.
            SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy");
            date = f.format(pickupTime);
        }
        if (pickupTime == null) {
            time = "";
        } else {
            // A 12-hour clock with a zero-padded hour and an AM/PM marker, so 15:05 shows as
            // "03:05 PM" in an English locale.
            time = new SimpleDateFormat("hh:mm a").format(pickupTime);
        }
        viewHolder.dateView.setText(date);
        viewHolder.timeView.setText(time);
        return result;
    }
}
