/*
 * Handles a tap on a row of the delete picker by recording the tapped index and then asking for
 * confirmation. It passes the picker dialog to DeleteConfirmListener and supplies
 * DeleteCancelListener for the other button.
 */
package com.tornelix.gw.fragments;

import android.content.DialogInterface;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.utils.AppUtils;

class PaymentMethodDeleteListener implements DialogInterface.OnClickListener {
	final PaymentMethodsFragment fragment;
    int selectedIndex;

    PaymentMethodDeleteListener(PaymentMethodsFragment fragment) {
    	this.fragment = fragment;
    }

   

    public void onClick(DialogInterface dialog, final int which) {
    	// Kept in a field because DeleteConfirmListener reads it later to look up the
    	// payment-method id.
    	this.selectedIndex = which;
    	
    	AppUtils.showAirportNearbyDialog(fragment.getActivity(),
				fragment.getString(R.string.delete_payment_confirmation),
				new DeleteConfirmListener(this, dialog), new DeleteCancelListener(this));

        
    }
        
       
    
}
