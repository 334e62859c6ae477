/*
 * Adapter for the main menu list, built from a raw list of MainMenuEntry objects and a
 * MainMenuActivity. Each row shows an entry's title in its own colour and an icon resolved by
 * name. Tapping a row calls back into the activity with that row's position. An empty list still
 * yields one row reading "No Data".
 */
package com.tornelix.gw.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.entity.MainMenuEntry;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private Activity activity;
    private ArrayList items;
    public Resources resources;
    int selectedIndex = 0;
    MainMenuEntry selectedItem = null;

    /**
     * Keeps the row position fixed when the row is bound. On a tap it casts the adapter's activity
     * to MainMenuActivity, so the adapter must be created with that activity type or the click
     * throws ClassCastException.
     */
    private class RowClickListener implements View.OnClickListener {
        private int position = 0;

        RowClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            ((MainMenuActivity) activity).startActivityForItem(position);
        }
    }

    public static class MainMenuViewHolder {
        public ImageView arrowView;
        public ImageView iconView;
        public TextView titleView;
    }

    public MainMenuAdapter(Activity a, ArrayList models, Resources resLocal) {
        activity = a;
        items = models;
        resources = resLocal;
        inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
        // Reports one row when the list is empty so that getView can show the "No Data"
        // placeholder.
        return items.size() <= 0 ? 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MainMenuViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.main_menu_row, null);
            holder = new MainMenuViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.tvAction);
            holder.iconView = (ImageView) view.findViewById(R.id.ivIcon);
            holder.arrowView = (ImageView) view.findViewById(R.id.ivArrow);
            view.setTag(holder);
        } else {
            holder = (MainMenuViewHolder) view.getTag();
        }
        if (items.size() <= 0) {
            holder.titleView.setText("No Data");
        } else {
            selectedItem = null;
            selectedItem = (MainMenuEntry) items.get(position);
            holder.titleView.setText(selectedItem.getTitle());
            // Color.parseColor throws IllegalArgumentException for a malformed colour string such
            // as "#12".
            holder.titleView.setTextColor(Color.parseColor(selectedItem.getFontColor()));
            // The resource name is built as package:drawable/name with
            // AppUtils.lastSelectedAirport as the package part; getIdentifier returns 0 when no
            // such drawable exists.
            holder.iconView.setImageResource(resources.getIdentifier(AppUtils.lastSelectedAirport + ":drawable/" + selectedItem.getIconName(), null, null));
            // A new listener is attached on each bind, so a recycled row always reports its
            // current position.
            view.setOnClickListener(new RowClickListener(position));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
    }
}
