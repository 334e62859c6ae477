/*
 * Lists one ride's fare and gratuity rows and its rating and comment rows, then sends the chosen
 * rating, comments and gratuity back to the server. onActivityCreated reads the session token and
 * the reservation number and asks ApiManager for the ride data. loadCallback then builds the
 * currency format and an ActionsAdapter from the segments and options in the reply. The adapter
 * and the custom-gratuity popup share the fragment fields selectedGratuity, customGratuity,
 * baseTotal and submitRequest. Button clicks, popup edits and rating or comment changes all write
 * into that shared state, and submitReview reads it when the submit button is pressed.
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.components.ExpandableHeightListView;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GratuityButton;
import com.tornelix.gw.model.ActionDetail;
import com.tornelix.gw.model.Choice;
import com.tornelix.gw.model.SubmitRideFinalActionsRequest;
import com.tornelix.gw.model.Itinerary;
import com.tornelix.gw.model.PhoneNumber;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RideFinalActionsFragment extends Fragment {

    private ApiManager rideService = null;
    private View rootView = null;
    private LinearLayout mainLayout = null;
    private AppState userSession = null;
    private ExpandableHeightListView actionsList = null;
    private Button submitButton = null;
    Itinerary rideDetails;
    DecimalFormat currencyFormat;
    private View popupMask = null;
    /**
     * Read from shared preferences in onActivityCreated and empty when nothing is stored there; it
     * is sent both when loading the ride and when submitting.
     */
    private String sessionToken = "";

    /**
     * Sum that the gratuity is added to for display. It is built from the "$" values of referenced
     * rows, or reset to the TotalWithoutTip segment's value when the custom button is clicked.
     */
    double baseTotal = 0;

    /**
     * Created in onActivityCreated before the load request is sent; the rating and comment
     * listeners write into it as the user edits.
     */
    SubmitRideFinalActionsRequest submitRequest;

    /**
     * Taken from the intent extra "RES_NO"; it is null if the extra is absent.
     */
    String resNumber = "";


    /**
     * Binds two row kinds, matching getViewTypeCount: type 0 holds an ActionDetail segment
     * (caption, value or gratuity buttons) and type 1 holds a Choice option (rating bar or
     * comments field).
     */
    private class ActionsAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private ArrayList<ListItem> items = null;

        /**
         * Holder of the row currently being bound; it is overwritten on every getRowView call.
         */
        private GratuityViewHolder gratuityHolder = null;
        /**
         * Holder of the total row, the one whose value contains "+". showTotal writes into it, so
         * it has to be set by binding that row before any gratuity click updates the total.
         */
        private GratuityViewHolder currentGratuityHolder = null;

        /**
         * Holder of the last rating or comment row bound; the clear-button listeners reassign it
         * from the clicked button's tag.
         */
        private RatingViewHolder ratingHolder = null;

        /**
         * Handles preset gratuity buttons: it clears every highlight, marks the tapped button's
         * model selected and puts its amount into selectedGratuity. For example, with baseTotal 40
         * and a preset of 6, the total row shows 46.00 in currencyFormat.
         */
        private View.OnClickListener gratuityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing a preset discards any custom amount, so on the next rebind the custom
                // button shows plain "Custom" again.
                customGratuity = 0;

                TextView tv = (TextView) v;
                GratuityButton gb = (GratuityButton) v.getTag();
                clearSelection();
                gb.setSelected(true);
                // The rebind that follows redraws each button from its GratuityButton's selected
                // flag, so setting the model flag on the line above is what keeps this highlight.
                tv.setBackground(getResources().getDrawable(R.color.light_green));
                selectedGratuity = gb.getAmount();
                showTotal(baseTotal + selectedGratuity);

                ((ActionsAdapter) actionsList.getAdapter()).notifyDataSetChanged();
            }
        };

        private View currentView = null;

        /**
         * Filled while the buttons row is bound and capped at that row's button count, so repeated
         * rebinds do not grow it; it keeps the TextViews added first.
         */
        private ArrayList<TextView> gratuityButtons = new ArrayList<TextView>();

        public ActionsAdapter(Context context)
        {
            items = new ArrayList<ListItem>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Resets the background of each tracked button and clears the selected flag on both the
         * model and the view, then rebinds the list.
         */
        public void clearSelection()
        {
            for (TextView tv : gratuityButtons) {

                tv.setBackground(getResources().getDrawable(android.R.drawable.btn_default));

                GratuityButton gb = (GratuityButton) tv.getTag();
                if (gb.isSelected()) {
                    gb.setSelected(false);
                    tv.setSelected(false);
                }
            }
            ActionsAdapter adapter = ((ActionsAdapter) actionsList.getAdapter());
            adapter.notifyDataSetChanged();
        }

        /**
         * Formats the total with the fragment's currencyFormat and writes it into the total row's
         * value view.
         */
        public void showTotal(double total)
        {
            currentGratuityHolder.valueView.setText(RideFinalActionsFragment.this.currencyFormat.format(total));
        }

        public void setGratuityHolder(GratuityViewHolder item) {
            currentGratuityHolder = item;
        }

        public void setItems(ArrayList<ListItem> itemsList) {
            this.items = itemsList;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent, false);
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Every row reports id 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the ListItem as loadCallback built it: 0 for segments, 1 for
            // options.
            return items.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent, true);
        }

        /**
         * Inflates a view for the row's type or reuses convertView together with the holder stored
         * in its tag, then binds it according to the item's own type field.
         */
        public View getRowView(final int position, View convertView, ViewGroup parent, boolean clear)
        {
            // currentView is an adapter field, so the view built or reused here is what gets
            // returned at the end.
            currentView = convertView;

            final ListItem currentItem = items.get(position);
            int viewType = getItemViewType(position);

            try {

                if (currentView == null) {

                    // A fresh gratuity holder is made for either row type, but it is only filled
                    // and tagged for type 0.
                    gratuityHolder = new GratuityViewHolder();

                    if (viewType == 0)
                    {
                        currentView = inflater.inflate(R.layout.item_ride_final_gratuity_actions, null);

                        gratuityHolder.titleLayout = (LinearLayout) currentView.findViewById(R.id.llTitleWithValue);
                        gratuityHolder.captionView = (TextView) currentView.findViewById(R.id.tvCaption);
                        gratuityHolder.valueView = (TextView) currentView.findViewById(R.id.tvValue);
                        gratuityHolder.buttonsLayout = (LinearLayout) currentView.findViewById(R.id.llGratuityButtons);
                        currentView.setTag(gratuityHolder);

                    } else {

                        ratingHolder = new RatingViewHolder();

                        currentView = inflater.inflate(R.layout.item_ride_final_rating_actions, null);

                        ratingHolder.ratingBarLayout = (LinearLayout) currentView.findViewById(R.id.llRatingBar);
                        ratingHolder.commentsLayout = (LinearLayout) currentView.findViewById(R.id.llComments);

                        ratingHolder.commentsField = (EditText) currentView.findViewById(R.id.etComments);

                        ratingHolder.ratingCaption = (TextView) currentView.findViewById(R.id.tvRatingBarCaption);

                        ratingHolder.clearRatingButton = (ImageButton) currentView.findViewById(R.id.btnRatingsBarClear);
                        ratingHolder.clearCommentsButton = (ImageButton) currentView.findViewById(R.id.btnCommentsClear);

                        // Each clear button carries its row's holder in its tag, so its listener
                        // reaches the right row even after views are recycled.
                        ratingHolder.clearCommentsButton.setTag(ratingHolder);


                        ratingHolder.ratingBar = (RatingBar) currentView.findViewById(R.id.rbRatingBar);

                        ratingHolder.clearRatingButton.setTag(ratingHolder);

                        // If tinting fails, the error is printed and the row is still built.
                        try {
                            DrawableCompat.setTint(ratingHolder.ratingBar.getProgressDrawable(), Color.parseColor("#E6C200"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        currentView.setTag(ratingHolder);
                    }

                } else {

                    // A recycled view always comes back for the same type because the ListView is
                    // told the type count and each row's type.
                    if (viewType == 0) {
                        gratuityHolder = (GratuityViewHolder) currentView.getTag();
                    } else {
                        ratingHolder = (RatingViewHolder) currentView.getTag();
                    }
                }

                if (viewType == 0) {

                    ActionDetail det = (ActionDetail) items.get(position).item;

                    // Records each segment bound through this holder once. The total row later
                    // looks up its referenced keys only among segments already bound into this
                    // same view.
                    if (!gratuityHolder.seenItems.contains(det)) {
                        gratuityHolder.seenItems.add(det);
                    }

                    // Types 0 to 3 show a caption, type 4 shows the gratuity buttons, and any
                    // other type leaves the view as it was last bound.
                    switch (det.getType()) {

                        case 0:
                        case 1:
                        case 2:
                        case 3: {

                            gratuityHolder.buttonsLayout.setVisibility(View.GONE);

                            gratuityHolder.titleLayout.setVisibility(View.VISIBLE);

                            gratuityHolder.valueView.setVisibility(View.GONE);

                            gratuityHolder.captionView.setText(det.getCaption());
                            if (det.getCaptionStyle() != null && !det.getCaptionStyle().isEmpty()) {
                                applyStyle(gratuityHolder.captionView, det.getCaptionStyle());
                            }

                            // Caption alignment by type: 0 centre, 1 left, 2 right, and 3 left
                            // with a right-aligned value beside it.
                            if (det.getType() == 0) {
                                gratuityHolder.captionView.setGravity(Gravity.CENTER);
                            }

                            if (det.getType() == 1) {
                                gratuityHolder.captionView.setGravity(Gravity.LEFT);
                            }

                            if (det.getType() == 2) {
                                gratuityHolder.captionView.setGravity(Gravity.RIGHT);
                            }

                            if (det.getType() == 3) {

                                gratuityHolder.captionView.setGravity(Gravity.LEFT);

                                gratuityHolder.valueView.setVisibility(View.VISIBLE);

                                gratuityHolder.valueView.setGravity(Gravity.RIGHT);

                                // A value containing "+" is a total built from the referenced rows plus the gratuity
                                if (det.getValue().contains("+")) {

                                    // Makes this row the target of later showTotal calls.
                                    setGratuityHolder(gratuityHolder);

                                    // Matches by substring of this row's value. A matched segment
                                    // with buttons takes the first selected button; if that button
                                    // is a preset (type 0), its amount becomes selectedGratuity. A
                                    // matched segment without buttons is queued as an amount to
                                    // add. Example: value "Fare+Tip", Fare "$30.00" with no
                                    // buttons, Tip with the preset 5 selected gives pendingItems
                                    // [Fare] and selectedGratuity 5.
                                    for (ActionDetail di : gratuityHolder.seenItems) {

                                        if (det.getValue().contains(di.getKey())) {

                                            if (di.getButtons() != null)
                                            {
                                                for (GratuityButton gb : di.getButtons()) {
                                                    if (gb.isSelected()) {
                                                        if (gb.getType() == 0)
                                                            selectedGratuity = gb.getAmount();
                                                        break;
                                                    }
                                                }
                                            } else {
                                                pendingItems.add(di);
                                            }
                                        }
                                    }

                                    // itemsAccumulated lets the pending amounts be summed only
                                    // once, so rebinding the total row does not add them again.
                                    // Continuing the example, baseTotal becomes 30 and the row
                                    // shows 35.00.
                                    if (!itemsAccumulated && pendingItems != null && !pendingItems.isEmpty())
                                    {
                                        itemsAccumulated = true;

                                        for (ActionDetail di : pendingItems) {
                                            // Only "$" is removed before parsing; any other
                                            // non-numeric character throws NumberFormatException,
                                            // which the outer catch logs, and the row stays partly
                                            // bound.
                                            baseTotal += Double.parseDouble(di.getValue().replace("$", ""));
                                        }
                                    }

                                    try {
                                        gratuityHolder.valueView.setText(currencyFormat.format(baseTotal + selectedGratuity));
                                    } catch (Exception ex) {
                                        gratuityHolder.valueView.setText("$" + baseTotal + selectedGratuity);
                                    }

                                } else {
                                    // A value without "+" is shown exactly as supplied.
                                    gratuityHolder.valueView.setText(det.getValue());
                                }

                                if (det.getValueStyle() != null && !det.getValueStyle().isEmpty()) {
                                    applyStyle(gratuityHolder.valueView, det.getValueStyle());
                                }
                            }

                            break;
                        }

                        case 4: {

                            gratuityHolder.buttonsLayout.setVisibility(View.VISIBLE);

                            gratuityHolder.titleLayout.setVisibility(View.GONE);

                            // The button row is rebuilt from the model on every bind, so the
                            // selection state must live in the GratuityButton objects, not in the
                            // views.
                            gratuityHolder.buttonsLayout.removeAllViewsInLayout();

                            for (GratuityButton gb : det.getButtons()) {

                                TextView btn = new TextView(RideFinalActionsFragment.this.getActivity(), null, android.R.style.Holo_ButtonBar);

                                btn.setTag(gb);

                                // Width 0 with weight 1 gives every button an equal share of the
                                // row.
                                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

                                p.weight = 1.0f;

                                btn.setLayoutParams(p);

                                btn.setGravity(Gravity.CENTER);
                                btn.setBackground(getResources().getDrawable(android.R.drawable.btn_default));

                                // A preset button shows its title and, on a second line, its
                                // subtitle; it is green when its model is selected.
                                if (gb.getType() == 0) {

                                    String txt = "";
                                    if (gb.getTitle() != null && !gb.getTitle().isEmpty()) {
                                        txt += " " + gb.getTitle();
                                    }

                                    if (gb.getSubtitle() != null && !gb.getSubtitle().isEmpty()) {
                                        txt += "\n" + gb.getSubtitle();
                                    }

                                    btn.setText(txt);

                                    btn.setOnClickListener(gratuityClickListener);

                                    if (gb.isSelected()) {
                                        btn.setBackground(getResources().getDrawable(R.color.light_green));
                                    }

                                } else {

                                    // A button of any other type is the custom button. It shows
                                    // "Custom" and, when a custom amount is above zero or the
                                    // button is flagged selected, the formatted amount below it.
                                    String txt = "Custom";
                                    try {
                                        if (customGratuity > 0 || ((GratuityButton)btn.getTag()).isSelected()) {
                                            btn.setBackground(getResources().getDrawable(R.color.light_green));
                                            txt += "\n" + currencyFormat.format(customGratuity);
                                        }
                                    } catch (Exception ex) {}
                                    btn.setText(txt);

                                    // Zeroes the preset gratuity and resets baseTotal to the
                                    // TotalWithoutTip segment's value before opening the popup.
                                    // For example, "$42.50" gives 42.5. With no such segment,
                                    // baseTotal keeps its current value.
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selectedGratuity = 0;

                                            for (ActionDetail item : rideDetails.getSegments())
                                            {
                                                if (item.getKey().equals("TotalWithoutTip"))
                                                {
                                                    baseTotal = Double.parseDouble(item.getValue().replace("$", ""));
                                                }
                                            }

                                            showGratuityPopup(v);
                                        }
                                    });
                                }

                                gratuityHolder.buttonsLayout.addView(btn);

                                // Adds buttons only until the list holds as many as this row
                                // defines.
                                if (gratuityButtons.size() < det.getButtons().size()) {
                                    gratuityButtons.add(btn);
                                }
                            }

                            break;
                        }
                    }

                } else {

                    Choice ch = (Choice) items.get(position).item;

                    switch (ch.getType()) {

                        // Rating row: hides the comments part and shows the caption only when one
                        // is given.
                        case 0: {

                            ratingHolder.commentsLayout.setVisibility(View.GONE);
                            ratingHolder.ratingBarLayout.setVisibility(View.VISIBLE);

                            if (ch.getCaption() != null && !ch.getCaption().isEmpty()) {
                                ratingHolder.ratingCaption.setVisibility(View.VISIBLE);
                                ratingHolder.ratingCaption.setText(ch.getCaption());

                            } else {
                                ratingHolder.ratingCaption.setVisibility(View.GONE);
                            }

                            // Setting the rating to 0 also fires the change listener below, which
                            // stores rating 0 in the request.
                            ratingHolder.clearRatingButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        ratingHolder = (RatingViewHolder) v.getTag();
                                        ratingHolder.ratingBar.setRating(0);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                            });

                            ratingHolder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                @Override
                                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                    // The star value is truncated, so 3.5 stars is sent as 3.
                                    submitRequest.setRating((int) rating);
                                }
                            });

                            break;
                        }

                        // Comments row: the caption, when present, becomes the field's hint.
                        case 1: {

                            ratingHolder.commentsLayout.setVisibility(View.VISIBLE);
                            ratingHolder.ratingBarLayout.setVisibility(View.GONE);

                            if (ch.getCaption() != null && !ch.getCaption().isEmpty()) {
                                ratingHolder.commentsField.setHint(ch.getCaption());
                            }

                            ratingHolder.clearCommentsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        ratingHolder = (RatingViewHolder) v.getTag();
                                        ratingHolder.commentsField.setText("");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            // The earlier watcher is removed before a new one is added, so a
                            // recycled field carries only one watcher writing into the request.
                            ratingHolder.commentsField.removeTextChangedListener(ratingHolder.commentsWatcher);
                            ratingHolder.commentsWatcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Every edit replaces the comments stored in the request with
                                    // the field's full text.
                                    submitRequest.setComments(s.toString());
                                }
                            };
                            ratingHolder.commentsField.addTextChangedListener(ratingHolder.commentsWatcher);

                            break;
                        }
                    }
                }

            } catch (NullPointerException ne) {
                AppUtils.logException(ne);
            } catch (NumberFormatException nfe) {
                AppUtils.logException(nfe);
            }

            return currentView;
        }
    }

    /**
     * Parses up to three parts separated by ";" or "|": background colour, text colour and "bold".
     * Colours are hex digits without "#", with an optional ",opacity" suffix. Each part has its
     * own try block, so one bad part does not stop the others. Example: "FFFFFF;000000;bold".
     */
    private void applyStyle(TextView textView, String styleString)
    {
        String[] splitters;
        splitters = styleString.replace("|", ";").split(";");


        try {

            // An empty first part clears the background to transparent instead of leaving it
            // unchanged.
            if (!splitters[0].isEmpty()){

                String color = splitters[0];

                if (color.contains(",")) {
                    String[] colorVals = color.split(",");
                    try {
                        // "RRGGBB,opacity" becomes an alpha prefix built from opacity × 255 as
                        // two hex digits. For example, "FF0000,0.5" becomes "80FF0000", which is
                        // parsed as "#80FF0000".
                        color = String.format("%02X", Math.round(Double.parseDouble(colorVals[1]) * 255)) + colorVals[0];
                    } catch (Exception e) { e.printStackTrace(); }
                }

                // If the colour fails to parse, the outer catch prints the error and the
                // background stays as it was.
                textView.setBackgroundColor(Color.parseColor("#" + color));

            } else {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Text colour is applied only when a second, non-empty part exists; it uses the same
            // opacity rule as the background.
            if (splitters.length > 1 && !splitters[1].isEmpty()){

                String color = splitters[1];

                if (color.contains(",")) {
                    String[] colorVals = color.split(",");
                    try {
                        color = String.format("%02X", Math.round(Double.parseDouble(colorVals[1]) * 255)) + colorVals[0];
                    } catch (Exception e) { e.printStackTrace(); }
                }

                textView.setTextColor(Color.parseColor("#" + color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (splitters.length > 2 && !splitters[2].isEmpty()) {

                // Only "bold", in any letter case, changes the typeface; any other third part is
                // ignored.
                if (splitters[2].equalsIgnoreCase("bold")) {
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Pairs a segment or option object with the view type the adapter uses to pick its layout and
     * binding.
     */
    public class ListItem {

        private Object item;
        private int type;

        public ListItem(Object item, int type)
        {
            this.item = item;
            this.type = type;
        }

        public int getType()
        {
            return type;
        }
    }

    /**
     * Result code 999 shows a toast and finishes the activity. Any other code shows the server's
     * message, or a generic error when that message is blank.
     */
    private ApiManager.ResultCallback submitCallback = new ApiManager.ResultCallback() {
        @Override
        public void onResult(ApiResponse result) {

            if (result.getResultCode() == 999) {

                AppUtils.showToast(RideFinalActionsFragment.this.getActivity(), "Ride Review Successfully submitted");

                RideFinalActionsFragment.this.getActivity().finish();

            } else {

                if (result.getMessage() != null && result.getMessage().trim().length() != 0) {
                    AppUtils.showMessageDialog(RideFinalActionsFragment.this.getActivity(), "Ride Review", result.getMessage(), null);
                } else {
                    AppUtils.showMessageDialog(RideFinalActionsFragment.this.getActivity(), "Ride Review", "An error occured", null);
                }
            }
        }
    };

    /**
     * Acts only on result code 999 with an Itinerary; any other result is ignored and the list
     * stays as it was.
     */
    private ApiManager.ResultCallback loadCallback = new ApiManager.ResultCallback() {

        @Override
        public void onResult(ApiResponse result) {

            if (result.getResultCode() == 999) {
                if (result instanceof Itinerary) {

                    rideDetails = (Itinerary) result;

                    // The itinerary's name becomes a literal prefix in the pattern, and "$" is
                    // used when it is null or empty; with "$", 12.5 formats as "$12.50".
                    currencyFormat = new DecimalFormat((rideDetails.getName() == null || rideDetails.getName().equals("") ? "$" : rideDetails.getName()) + "0.00");

                    try {
                        if (rideDetails.getSummary() != null && !rideDetails.getSummary().isEmpty()) {
                            // The summary, reference and footer fill in the activity title, the
                            // submit button's text and the submit button's style, each only when
                            // present.
                            RideFinalActionsFragment.this.getActivity().setTitle(rideDetails.getSummary());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (rideDetails.getReference() != null && !rideDetails.getReference().isEmpty()) {
                            submitButton.setText(rideDetails.getReference());
                        }
                    } catch (Exception ex) { }

                    try {
                        if (rideDetails.getFooter() != null && !rideDetails.getFooter().isEmpty()) {
                            applyStyle(submitButton, rideDetails.getFooter());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {

                        // Segments go first as type 0 and options after them as type 1, so all
                        // fare and gratuity rows come before the rating rows.
                        ArrayList<ListItem> listItems = new ArrayList<ListItem>();

                        if (rideDetails.getSegments() != null && !rideDetails.getSegments().isEmpty()) {
                            for (ActionDetail det : rideDetails.getSegments()) {
                                listItems.add(new ListItem(det, 0));
                            }
                        }

                        if (rideDetails.getOptions() != null && !rideDetails.getOptions().isEmpty()) {
                            for (Choice ch : rideDetails.getOptions()) {
                                listItems.add(new ListItem(ch, 1));
                            }
                        }

                        ActionsAdapter adapter = new ActionsAdapter(RideFinalActionsFragment.this.getActivity());

                        adapter.setItems(listItems);
                        adapter.notifyDataSetChanged();

                        RideFinalActionsFragment.this.actionsList.setAdapter(adapter);

                        RideFinalActionsFragment.this.actionsList.setExpanded(true);
                        RideFinalActionsFragment.this.actionsList.setVisibility(View.VISIBLE);
                    } catch(Exception ex) { }

                }
            }
        }
    };

    /**
     * Inflates the layout, looks up the views and wires the submit button. It does not start
     * loading, which happens in onActivityCreated once the activity exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        rideService = ApiManager.getInstance();

        // Tags crash reports with the current screen name.
        Crashlytics.setString("Current Fragment", "GetRideFinalActionsFragment");

        userSession = AppState.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.ride_final_actions, null);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.llMain);

        actionsList = (ExpandableHeightListView) rootView.findViewById(R.id.lvRideActionItems);

        submitButton = (Button) rootView.findViewById(R.id.btnSubmit);

        popupMask = rootView.findViewById(R.id.vPopupMask);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });

        return rootView;
    }

    /**
     * Reads the token stored under "SESSION_TOKEN" in a preferences file whose name includes the
     * app name. It creates the submit request before the load starts, so the request exists when
     * the adapter's listeners begin writing into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

        SharedPreferences sessionParams = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        sessionToken = sessionParams.getString("SESSION_TOKEN", "");

        resNumber = getActivity().getIntent().getStringExtra("RES_NO");

        submitRequest = new SubmitRideFinalActionsRequest();

        // Carries the lookup values to getRideFinalActions: the country-code field holds the same
        // constant string later sent as the API key, the area-code field holds the session token,
        // and the number field holds the reservation number.
        PhoneNumber pn = new PhoneNumber();
        pn.setCountryCode("YOUR_API_KEY");
        pn.setAreaCode(sessionToken);
        pn.setNumber(resNumber);

        rideService.getRideFinalActions(getActivity(), loadCallback, pn, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.save_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fills the identity fields and the gratuity at submit time. Rating and comments are already
     * in the request, placed there by the row listeners.
     */
    private void submitReview()
    {
        submitRequest.setApiKey("YOUR_API_KEY");
        submitRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));
        submitRequest.setSessionToken(sessionToken);
        submitRequest.setReservationNumber(resNumber);
        submitRequest.setGratuity(selectedGratuity);
        rideService.submitRideFinalActions(getActivity(), submitCallback, submitRequest, "YOUR_API_KEY", sessionToken);
    }

    public class RatingViewHolder
    {
        public LinearLayout ratingBarLayout;
        public LinearLayout commentsLayout;

        public EditText commentsField;
        /**
         * Kept so the watcher can be removed when this field is bound again.
         */
        public TextWatcher commentsWatcher;

        public RatingBar ratingBar;

        public TextView ratingCaption;

        public ImageButton clearRatingButton;
        public ImageButton clearCommentsButton;
    }

    /**
     * The gratuity sent on submit. It is set by preset clicks, by binding the total row, by saving
     * the popup, and by cancelling it while a preset is still selected.
     */
    double selectedGratuity = 0;
    /**
     * Amount edited in the custom popup; a preset click resets it to 0.
     */
    double customGratuity = 0;

    /**
     * Becomes true once pendingItems have been added into baseTotal and is never reset here.
     */
    boolean itemsAccumulated = false;

    public class GratuityViewHolder
    {
        public LinearLayout titleLayout;
        public TextView captionView;
        public TextView valueView;
        public LinearLayout buttonsLayout;
        /**
         * Segments seen by this holder's view, searched by the total row for the keys named in its
         * value.
         */
        public ArrayList<ActionDetail> seenItems = new ArrayList<ActionDetail>();
    }

    /**
     * Referenced segments without buttons whose "$" values are added into baseTotal.
     */
    ArrayList<ActionDetail> pendingItems = new ArrayList<ActionDetail>();

    /**
     * Opens a modal editor for the custom gratuity, anchored on the custom button. Save makes the
     * edited amount the selected gratuity; Cancel goes back to any preset that is still selected.
     */
    public void showGratuityPopup(View anchorView) {

        final GratuityButton gratuityBtn = (GratuityButton) anchorView.getTag();

        // Plain number format for the amount field, without the currency prefix; for example, 7.5
        // shows as "7.50".
        final DecimalFormat df = new DecimalFormat("#,###,##0.00");

        TextView tv = (TextView) anchorView;

        View popupView = getLayoutInflater().inflate(R.layout.custom_gratuity_popup, null);

        final PopupWindow mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        Button saveBtn = (Button) popupView.findViewById(R.id.btnSave);

        Button cancelBtn = (Button) popupView.findViewById(R.id.btnCancel);

        ImageButton lessBtn = (ImageButton) popupView.findViewById(R.id.btnMinus);

        ImageButton moreBtn = (ImageButton) popupView.findViewById(R.id.btnPlus);

        TextView title = (TextView) popupView.findViewById(R.id.tvTitle);

        TextView totalCaption = (TextView) popupView.findViewById(R.id.tvGratuityTotalCaption);

        final TextView totalLabel = (TextView) popupView.findViewById(R.id.tvTotal);

        final EditText amount = (EditText) popupView.findViewById(R.id.etAmount);

        // The text is set before the watcher is attached, so this first value does not pass
        // through it.
        amount.setText(df.format(customGratuity));

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Rounds typed input to two decimals, e.g. "7.257"
                    // becomes 7.26. Unparseable text is ignored and leaves the last amount in
                    // place.
                    double value = Math.round(Double.parseDouble(s.toString()) * 100) / 100.0;
                    customGratuity = value;
                    totalLabel.setText(currencyFormat.format(baseTotal + customGratuity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Detail and notes from the itinerary replace the popup title and total caption only when
        // present.
        if (rideDetails.getDetail() != null && !rideDetails.getDetail().isEmpty()) {
            title.setText(rideDetails.getDetail());
        }

        // The running total in the popup is baseTotal plus the custom amount, with no preset
        // gratuity included.
        totalLabel.setText(currencyFormat.format(baseTotal + customGratuity));

        if (rideDetails.getNotes() != null && !rideDetails.getNotes().isEmpty()) {
            totalCaption.setText(rideDetails.getNotes());
        }

        // Steps down by one cent only while the amount is above zero. setText then fires the
        // watcher, which re-parses the text and rounds the value, so it becomes exactly 0.09 after
        // 0.10, for example.
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customGratuity > 0) {
                    customGratuity -= 0.01;
                    amount.setText(df.format(customGratuity));
                    totalLabel.setText(currencyFormat.format(baseTotal + customGratuity));
                }
            }
        });

        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up only while the amount is at or below 99.99, so the plus button stops at
                // 100.00.
                if (customGratuity <= 99.99) {
                    customGratuity += 0.01;
                    amount.setText(df.format(customGratuity));
                    totalLabel.setText(currencyFormat.format(baseTotal + customGratuity));
                }
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens a dialog and keeps the popup open.
                if (amount.getText().toString().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), title.getText().toString(), "Please enter a value or click Cancel", null);
                } else {

                    ActionsAdapter adapter = ((ActionsAdapter) actionsList.getAdapter());
                    adapter.clearSelection();
                    // This total uses selectedGratuity before it takes the custom amount. The
                    // rebind that follows redraws the total row with the new selectedGratuity.
                    adapter.showTotal(baseTotal + selectedGratuity);

                    selectedGratuity = customGratuity;

                    // Flagging the model selected keeps the custom button green when the button
                    // row is rebuilt.
                    gratuityBtn.setSelected(true);

                    tv.setText("Custom\n" + currencyFormat.format(customGratuity));
                    tv.setBackground(getResources().getDrawable(R.color.light_green));

                    ((ActionsAdapter) actionsList.getAdapter()).notifyDataSetChanged();

                    // The mask and the popup are closed together here and in Cancel.
                    popupMask.setVisibility(View.GONE);

                    mPopupWindow.dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A preset that is still highlighted stays the gratuity sent.
                for (TextView b : ((ActionsAdapter) actionsList.getAdapter()).gratuityButtons) {
                    GratuityButton g = (GratuityButton) b.getTag();
                    if (g.getType() == 0 && g.isSelected()) {
                        selectedGratuity = g.getAmount();
                    }
                }
                // customGratuity keeps whatever was typed, so it shows again the next time the
                // popup opens.
                popupMask.setVisibility(View.GONE);
                mPopupWindow.dismiss();
            }
        });

        // Focusable so the amount field can receive keyboard input.
        mPopupWindow.setFocusable(true);

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // Centred over the fragment's root view and shifted down by one sixth of the window's
        // layout height attribute.
        mPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, getActivity().getWindow().getAttributes().height / 6);

        // The mask is shown behind the popup and hidden again by Save or Cancel.
        popupMask.setVisibility(View.VISIBLE);
    }
}
