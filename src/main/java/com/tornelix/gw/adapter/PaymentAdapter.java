/*
 * ArrayAdapter that shows saved payment methods, with a radio image on the method at
 * selectedPosition; it keeps its own list rather than ArrayAdapter's. add appends a PaymentMethod
 * and moves the selection to it when it is flagged as default. The normal view and the drop-down
 * view both come from getPaymentView and differ only in the type label's layout size. Each row
 * shows the payment type name, a masked card number with its last four digits and the expiry as
 * "(month/year)".
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

public class PaymentAdapter extends ArrayAdapter {
    /**
     * cachedView and viewHolder are instance fields overwritten on every getPaymentView call, so
     * they only describe the row bound most recently.
     */
    private View cachedView = null;
    private LayoutInflater inflater = null;
    private ArrayList<PaymentMethod> items = null;
    private int layoutResId = 0;
    /**
     * Starts at 0, so the first row shows as selected until a default method is added.
     */
    private int selectedPosition;
    private PaymentViewHolder viewHolder = null;

    public class PaymentViewHolder {
        public TextView detailsView;
        public ImageView radioView;
        public TextView expView;
        public TextView typeView;
    }

    /**
     * layoutResourceId is the row layout inflated for each new view. It must contain the four view
     * ids looked up in getPaymentView.
     */
    public PaymentAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        layoutResId = layoutResourceId;
    }

    public View getPaymentView(int postion, View convertView, ViewGroup parent, boolean wrapToCard) {
        cachedView = convertView;
        try {
            if (cachedView == null) {
                viewHolder = new PaymentViewHolder();
                cachedView = inflater.inflate(layoutResId, null);
                viewHolder.typeView = (TextView) cachedView.findViewById(R.id.tvPaymentType);
                viewHolder.detailsView = (TextView) cachedView.findViewById(R.id.tvPaymentTypeDetails);
                viewHolder.expView = (TextView) cachedView.findViewById(R.id.tvExpDate);
                viewHolder.radioView = (ImageView) cachedView.findViewById(R.id.ivRadio);
                cachedView.setTag(viewHolder);
            } else {
                viewHolder = (PaymentViewHolder) cachedView.getTag();
            }
            // Only the row at selectedPosition gets the active radio. Every other bind resets the
            // radio to inactive, which clears the image a recycled row carried.
            if (selectedPosition == postion) {
                viewHolder.radioView.setImageResource(R.drawable.radio_active);
            } else {
                viewHolder.radioView.setImageResource(R.drawable.radio_not_active);
            }
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT. The drop-down label wraps its width at
            // 48 pixels high, while the card view fills its parent in both directions.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, 48);
            if (wrapToCard) {
                params = new LinearLayout.LayoutParams(-1, -1);
            }
            viewHolder.typeView.setLayoutParams(params);
            TextView textView = viewHolder.typeView;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");
            stringBuilder.append(PaymentLookup.getPaymentNameById(getContext(), getPaymentAt(postion).getPaymentMethodType()));
            textView.setText(stringBuilder.toString());
            TextView textView2 = viewHolder.expView;
            StringBuilder stringBuilder2 = new StringBuilder();
            // Month and year are appended as stored with no padding, so a single-digit month stays
            // one digit inside the parentheses.
            stringBuilder2.append("(");
            stringBuilder2.append(getPaymentAt(postion).getCreditCardExpMonth());
            stringBuilder2.append("/");
            stringBuilder2.append(getPaymentAt(postion).getCreditCardExpYear());
            stringBuilder2.append(")");
            textView2.setText(stringBuilder2.toString());
            // Card type followed by the last four digits; falls back to the type alone
            try {
                StringBuilder stringBuilder3 = new StringBuilder();
                stringBuilder3.append(AppUtils.cardTypeName(getPaymentAt(postion).getCreditCardType()));
                stringBuilder3.append(" ***");
                // The characters at length-4 through length-1 are the last four, so a number
                // "123456789" is shown as the type name followed by " ***6789".
                stringBuilder3.append(getPaymentAt(postion).getCreditCardNumber().charAt(getPaymentAt(postion).getCreditCardNumber().length() - 4));
                stringBuilder3.append(getPaymentAt(postion).getCreditCardNumber().charAt(getPaymentAt(postion).getCreditCardNumber().length() - 3));
                stringBuilder3.append(getPaymentAt(postion).getCreditCardNumber().charAt(getPaymentAt(postion).getCreditCardNumber().length() - 2));
                stringBuilder3.append(getPaymentAt(postion).getCreditCardNumber().charAt(getPaymentAt(postion).getCreditCardNumber().length() - 1));
                viewHolder.detailsView.setText(stringBuilder3.toString());
            } catch (Exception e) {
                // A null number, or one shorter than four characters, throws inside the block
                // above, and the row then shows only the type name and " ***".
                viewHolder.detailsView.setText(AppUtils.cardTypeName(getPaymentAt(postion).getCreditCardType()) + " ***");
            }
        } catch (NullPointerException e) {
        }
        return cachedView;
    }

    public PaymentMethod getPaymentAt(int position) {
        return items.get(position);
    }

    /**
     * The default flag moves the selection. If defaults are added at positions 1 and 3,
     * selectedPosition ends at 3, so the last default added wins.
     */
    public void add(PaymentMethod payment) {
        items.add(payment);
        if (payment.isDefault()) {
            selectedPosition = items.size() - 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Drop-down rows use the compact 48-pixel label, while getView below uses the layout that
     * fills its parent.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getPaymentView(position, convertView, parent, false);
    }

    @Override
    public Object getItem(int position) {
        return getPaymentAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getPaymentView(position, convertView, parent, true);
    }
}
