/*
 * Cancels the dialog whose button was pressed; as the delete confirmation's cancel action it
 * leaves the payment-method picker untouched.
 */
package com.tornelix.gw.fragments;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
	final PaymentMethodDeleteListener deleteListener;

	DeleteCancelListener(PaymentMethodDeleteListener paymentmethoddeletelistener) {
		deleteListener = paymentmethoddeletelistener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();

	}
}
