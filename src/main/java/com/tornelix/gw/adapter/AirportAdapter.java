/*
 * List adapter for airports, each held as an AddressFormatter, showing a name, a "city, state"
 * line, a code and a radio image for the code chosen at construction. Entries arrive through add,
 * which refreshes the list, while clear empties the list without a refresh. findByCode returns the
 * entry for an upper-cased code or a placeholder built from that code. getView recycles rows
 * through an AirportViewHolder kept in the view tag.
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
import com.tornelix.gw.entity.AddressFormatter;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class AirportAdapter extends BaseAdapter {
    private ArrayList<AddressFormatter> items = null;
    private LayoutInflater inflater = null;
    private String selectedCode = null;

    public class AirportViewHolder {
        public TextView cityStateView;
        public TextView codeView;
        public TextView nameView;
        public ImageView radioView;
    }

    public AirportAdapter(Context context, String code) {
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        selectedCode = code;
    }

    public AddressFormatter getAirportAt(int position) {
        return items.get(position);
    }

    /**
     * Scans in insertion order and returns the first match on the upper-cased code. With no match
     * it returns a new AddressFormatter that holds only that code, with empty strings and a null
     * last field, so callers never get null; a null code throws.
     */
    public AddressFormatter findByCode(String code) {
        AddressFormatter defaultAirport = new AddressFormatter(code.toUpperCase(), "", "", "", "", "", "", null);
        AddressFormatter record;
        Iterator<AddressFormatter> it = items.iterator();
        while (it.hasNext()) {
            record = it.next();
            if (record.getCode().equals(code.toUpperCase())) {
                return record;
            }
        }
        record = defaultAirport;
        return record;
    }

    /**
     * Does not notify observers; the list shows its old rows until a later add sends the refresh.
     */
    public void clear() {
        items.clear();
    }

    public void add(AddressFormatter airport) {
        items.add(airport);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAirportAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AirportViewHolder viewHolder;
        if (view == null) {
            viewHolder = new AirportViewHolder();
            view = inflater.inflate(R.layout.item_airport, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvAirportName);
            viewHolder.cityStateView = (TextView) view.findViewById(R.id.tvAirportCityState);
            viewHolder.codeView = (TextView) view.findViewById(R.id.tvAirportCode);
            viewHolder.radioView = (ImageView) view.findViewById(R.id.ivRadio);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AirportViewHolder) view.getTag();
        }
        String state;
        if (items.size() > 0) {
            String code;
            viewHolder.nameView.setText(items.get(position).getName());
            code = "";
            state = "";
            if (items.get(position).getCity() != null) {
                code = items.get(position).getCity();
            }
            if (items.get(position).getState() != null) {
                state = items.get(position).getState();
            }
            // A null city or state counts as empty. When both are empty the line is blank;
            // otherwise both are joined, so city "Austin" with a null state gives "Austin, ".
            if (code.isEmpty() && state.isEmpty()) {
                viewHolder.cityStateView.setText("");
            } else {
                viewHolder.cityStateView.setText(code + ", " + state);
            }
            viewHolder.codeView.setText(items.get(position).getCode());
            viewHolder.radioView.setImageResource(R.drawable.tick);
            // The state variable is reused to hold the code. A null code, or one different from
            // selectedCode, shows the inactive radio.
            state = items.get(position).getCode();
            if (state == null || !state.equals(selectedCode)) {
                viewHolder.radioView.setImageResource(R.drawable.radio_not_active);
            } else {
                viewHolder.radioView.setImageResource(R.drawable.radio_active);
            }
        }
        return view;
    }
}
