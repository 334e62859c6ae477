/*
 * List adapter that shows airlines as rows with a name, a code and a radio image marking the entry
 * whose code matches the code given at construction. Rows are added one at a time through add,
 * which refreshes the list. getView reuses inflated rows through an AirlineViewHolder stored in
 * the view tag. findByCode looks up an entry by its upper-cased code and hands back a placeholder
 * when none matches.
 */
package com.tornelix.gw.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.entity.Airline;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class AirlineAdapter extends BaseAdapter {
    private ArrayList<Airline> items = null;
    private LayoutInflater inflater = null;
    /**
     * Code of the airline shown as selected. getView compares it with equals as given, without
     * upper-casing, so its case must match the stored codes.
     */
    private String selectedCode = null;

    public class AirlineViewHolder {
        public ImageView radioView;
        public TextView codeView;
        public TextView nameView;
    }

    public AirlineAdapter(Context context, String code) {
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        selectedCode = code;
    }

    public Airline getAirlineAt(int position) {
        return items.get(position);
    }

    /**
     * Returns the first entry whose code equals the upper-cased argument, for example "ua" finds
     * "UA". With no match it returns a new Airline with that upper-cased code and an empty name,
     * so the result is never null. A null code throws.
     */
    public Airline findByCode(String code) {
        Airline found = new Airline(code.toUpperCase(), "");
        Iterator<Airline> it = items.iterator();
        while (it.hasNext()) {
            Airline record = it.next();
            if (record.getCode().equals(code.toUpperCase())) {
                found = record;
                break;
            }
        }
        return found;
    }

    public void add(Airline airline) {
        items.add(airline);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAirlineAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AirlineViewHolder viewHolder;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // kept in its tag.
        if (view == null) {
            viewHolder = new AirlineViewHolder();
            view = inflater.inflate(R.layout.item_airline, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvAirlineName);
            viewHolder.codeView = (TextView) view.findViewById(R.id.tvAirlineCode);
            viewHolder.radioView = (ImageView) view.findViewById(R.id.ivRadio);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AirlineViewHolder) view.getTag();
        }
        viewHolder.nameView.setText(items.get(position).getName());
        viewHolder.codeView.setText(items.get(position).getCode());
        viewHolder.radioView.setImageResource(R.drawable.tick);
        if (items.get(position).getCode().equals(selectedCode)) {
            viewHolder.radioView.setImageResource(R.drawable.radio_active);
        } else {
            viewHolder.radioView.setImageResource(R.drawable.radio_not_active);
        }
        return view;
    }
}
