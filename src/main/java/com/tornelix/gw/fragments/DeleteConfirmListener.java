/*
 * Carries out a confirmed payment-method delete by reading the index that
 * PaymentMethodDeleteListener recorded, mapping it through the fragment's paymentMethodIds to an
 * id, asking the fragment to delete that id, then dismissing the picker dialog if one was given.
 */
package com.tornelix.gw.fragments;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final PaymentMethodDeleteListener deleteListener;
	final DialogInterface pickerDialog;

	DeleteConfirmListener(PaymentMethodDeleteListener paymentmethoddeletelistener, DialogInterface dialog1)
	{
		deleteListener = paymentmethoddeletelistener;
		pickerDialog = dialog1;
	}

	public void onClick(DialogInterface dialog,
			int which) {
		deleteListener.fragment.deletePaymentMethod(((Integer) deleteListener.fragment.paymentMethodIds.get(deleteListener.selectedIndex)).intValue());
		if (pickerDialog != null)
		{
			pickerDialog.dismiss();
		}
	}
}
