/*
 * Single-choice dialog of payment methods that reports the picked method to a
 * PaymentMethodListener when OK is pressed. onCreateDialog takes the methods from the user profile
 * when the profile has a list, and otherwise from AppState. It fills three arrays (names, ids,
 * default flags) in that list's order, so one index addresses all three. The click listener maps
 * the checked row back through paymentMethods and paymentDefaults, and looks up a second id by
 * name through PaymentLookup.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class PaymentMethodDialogFragment extends DialogFragment {
	private String[] paymentNames = null;
	private int[] paymentIds = null;
	private boolean[] paymentDefaults = null;
	private AppState paymentStore = null;
	private ArrayList<PaymentMethodConfig> paymentMethods = null;

	/**
	 * methodId is the config's own id, and paymentId is the value PaymentLookup returns for the
	 * config's name.
	 */
	public interface PaymentMethodListener {
		public void onPaymentSelected(int methodId, int paymentId,
				String paymentName, boolean isDefault);
	}

	@SuppressLint("ValidFragment")
	private PaymentMethodListener listener = null;

	public PaymentMethodDialogFragment() {
	}

	public PaymentMethodDialogFragment(PaymentMethodListener listener) {
		this.listener = listener;
	}

	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			int selectedItem = alertDialog.getListView()
					.getCheckedItemPosition();

			// Any exception while building the callback is caught and dropped, so the listener is
			// simply not called. One example is no checked row, which gives index -1 and makes
			// ArrayList.get throw.
			try {
				listener.onPaymentSelected(paymentMethods.get(selectedItem)
						.getId(), PaymentLookup.getPaymentIdByName(getActivity(), paymentMethods
						.get(selectedItem).getName()), paymentMethods
						.get(selectedItem).getName(), paymentDefaults[selectedItem]);
			} catch (Exception e) {

			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		paymentStore = AppState.getInstance(getActivity());
		paymentMethods = new ArrayList<PaymentMethodConfig>();
		paymentMethods.addAll(paymentStore.getPaymentMethodConfigs());

		// When the profile has a list, it replaces the AppState list. A NullPointerException while
		// reading the profile falls back to adding the AppState configs again.
		try {
			if (AppUtils.userProfile != null
					&& AppUtils.userProfile.getPaymentMethodConfigs() != null) {
				paymentMethods.clear();
				paymentMethods.addAll(AppUtils.userProfile.getPaymentMethodConfigs());
			}
		} catch (NullPointerException ne) {
			paymentMethods.addAll(paymentStore.getPaymentMethodConfigs());
		}

		paymentNames = new String[paymentMethods.size()];
		paymentIds = new int[paymentMethods.size()];
		paymentDefaults = new boolean[paymentMethods.size()];

		for (int i = 0; i < paymentMethods.size(); i++) {
			paymentNames[i] = paymentMethods.get(i).getName();
			paymentIds[i] = paymentMethods.get(i).getId();
			paymentDefaults[i] = paymentMethods.get(i).isDefault();
		}

		// An arguments bundle is required; a missing "position" key preselects row 0.
		Bundle args = this.getArguments();
		int position = args.getInt("position");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.current_payment_method));
		builder.setSingleChoiceItems(paymentNames, position, null);
		builder.setPositiveButton("OK", clickListener);
		builder.setNegativeButton("Cancel", null);

		return builder.create();
	}
}
