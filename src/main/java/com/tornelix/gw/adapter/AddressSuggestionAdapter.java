/*
 * Feeds an autocomplete list with place suggestions. When the filter runs, text of 3 to 29
 * characters is sent to AppUtils.fetchPlacePredictions, and the description string of each
 * returned JSON prediction becomes a list item. publishResults then hands the raw prediction list
 * to static fields of two fragments and swaps in the new descriptions, so item positions and those
 * fields are read together by the screens that use them.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.tornelix.gw.fragments.EditLocationFragment;
import com.tornelix.gw.fragments.PickupDropoffFragment;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSuggestionAdapter extends ArrayAdapter implements Filterable {

    private ArrayList <String>descriptions;
    private ArrayList <JSONObject>predictions = new ArrayList<>();
    public AddressSuggestionAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Returns an empty string rather than throwing when i is outside the current descriptions.
     */
    public String getDescription(int i)
    {
        try {
            return descriptions.get(i);
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    @Override
    public int getCount() {
        return descriptions.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // Text shorter than 3 or longer than 29 characters, such as "ab", skips the fetch
                // and returns results with null values and count 0.
                if (charSequence != null && charSequence.length()>2 && charSequence.length()<30) {

                    ArrayList<String> descriptions = new ArrayList<>();

                    predictions = AppUtils.fetchPlacePredictions(charSequence.toString());

                    for (JSONObject prediction : predictions) {
                        try {
                            // A prediction without a string "description" is skipped, so later
                            // descriptions shift down and no longer share an index with
                            // predictions.
                            String description = prediction.getString("description");
                            descriptions.add(description);
                        } catch (JSONException e) {
                        }
                    }

                    // Assign the data to the FilterResults
                    filterResults.values = descriptions;
                    filterResults.count = descriptions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Both fragments get the same list object as this adapter; when no fetch ran, it
                // is still the list from the previous fetch.
                PickupDropoffFragment.placePredictions = predictions;
                EditLocationFragment.predictions = predictions;

                // Null values, from too short or too long text, keep the previous descriptions
                // even though the list is invalidated below.
                if (filterResults != null && filterResults.values != null) {
                    descriptions = (ArrayList<String>) filterResults.values;
                }

                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getDescription(position);
    }
}
