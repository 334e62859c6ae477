/*
 * Lists the user's payment methods and lets the user add, edit, make default or delete them.
 * onActivityCreated reads the session token and fetches all methods. paymentMethodsCallback fills
 * paymentMethods, and refreshList rebuilds the adapter, the index-aligned labels and
 * paymentMethodIds lists used by the delete picker, and the add and delete menu items. Add and
 * edit open EditPaymentMethodActivity, first offering the location settings when location is off.
 * A long press makes a method the default and the delete picker removes one; both replies go to
 * addPaymentMethodCallback, which fetches the list again.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.model.AddPaymentMethodRequest;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ChangeList;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodsFragment extends Fragment {
	private ApiManager apiClient = null;
	private View rootView = null;
	private ListView listView = null;
	private String sessionToken = "";
	private List<PaymentMethod> paymentMethods = null;
	private PaymentAdapter adapter = null;
	private PaymentMethod selectedPaymentMethod = null;
	String label = null;
	/**
	 * Stored so the location dialog's callback, which runs later, edits the same row that was
	 * tapped.
	 */
	private int selectedPosition = 0;
	/**
	 * One display label per payment method, kept in the same order as paymentMethodIds and shown
	 * as the delete picker's choices.
	 */
	private List<String> labels = new ArrayList<String>();
	/**
	 * Package-visible because DeleteConfirmListener reads it with the picker index to get the id
	 * to delete.
	 */
	ArrayList<Integer> paymentMethodIds = new ArrayList<Integer>();
	/**
	 * Both menu items are assigned in onCreateOptionsMenu; refreshList and paymentMethodsCallback
	 * switch their visibility.
	 */
	private MenuItem addMenuItem = null;
	private MenuItem deleteMenuItem = null;
	public TextView emptyView = null;

	/**
	 * Registered with MyPaymentMethodsActivity in onCreateView. It fetches again only for
	 * RESULT_OK with update_data set to true. The new adapter is attached to listView later, when
	 * refreshList calls setAdapter.
	 */
	private MyPaymentMethodsActivity.ActivityResultListener resultListener = new MyPaymentMethodsActivity.ActivityResultListener() {

		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == Activity.RESULT_OK) {

				boolean needToUpdateData = data.getBooleanExtra("update_data", false);
				if (needToUpdateData) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					paymentMethods = new ArrayList<PaymentMethod>();
					adapter = new PaymentAdapter(getActivity(), R.layout.item_payment_method_type);
					apiClient.getUserPaymentMethodsAll(getActivity(), paymentMethodsCallback,
							"YOUR_API_KEY", sessionToken, true);
				}
			}
		}
	};

	private View.OnClickListener emptyViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// When location is off, the first listener opens the system location settings and the
			// second goes on to the editor without them.
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showAirportNearbyDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startNewPaymentMethod();
							}
						});
			} else {
				startNewPaymentMethod();
			}
		}
	};

	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Saved before the check because the editor may open only later, from the dialog's
			// callback.
			selectedPosition = position;
			
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showAirportNearbyDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								editPaymentMethod(selectedPosition);
							}
						});			
			} else {
				editPaymentMethod(selectedPosition);
			}
		}
		
	};

	private ApiManager.ResultCallback paymentMethodsCallback = new ApiManager.ResultCallback() {

		@Override
		public void onResult(ApiResponse response) {

			// The reply can arrive after getActivity() has gone null, so it returns before touching any
			// views.
			if (getActivity() == null) {
				return;
			}
			// With status 999, a ChangeList replaces the contents. Any other response type appends
			// the item AppUtils.createEmptyPaymentMethod returns.
			if (response.getResultCode() == 999) {
				if(response instanceof ChangeList) {
					paymentMethods.clear();
					ChangeList list = (ChangeList) response;
					if (list.getChanges().size() > 0) {
						paymentMethods.addAll(list.getChanges());
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					PaymentMethod tmpPayment = AppUtils.createEmptyPaymentMethod();
					paymentMethods.add(tmpPayment);
				}
				refreshList();
			} else {
				// On failure the delete item stays visible only if methods are already listed; the
				// empty text is shown either way.
				if (paymentMethods.size() == 0) {
					deleteMenuItem.setVisible(false);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					deleteMenuItem.setVisible(true);
				}
				emptyView.setVisibility(View.VISIBLE);

			}
		}
	};

	/**
	 * Copies the elements in order into a String array of the same length; an empty list gives an
	 * empty array.
	 */
	static String[] toStringArray(final List<String> list) {
		final ArrayList<String> result = new ArrayList<String>();
		for (final String it : list) {
			Collections.addAll(result, new String[] { it });
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Reads the row from the adapter and sends each of its fields to the editor.
	 * is_new_payment_method set to false marks this as an edit; the editor is started on the
	 * activity with request code 0.
	 */
	private void editPaymentMethod(int position) {
		PaymentMethod item = adapter.getPaymentAt(position);
		Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
		intent.putExtra("CREDIT_CARD_EXP_MONTH", item.getCreditCardExpMonth());
		intent.putExtra("CREDIT_CARD_EXP_YEAR", item.getCreditCardExpYear());
		intent.putExtra("CREDIT_CARD_HOLDER_NAME", item.getCreditCardHolderName());
		intent.putExtra("CREDIT_CARD_NUMBER", item.getCreditCardNumber());
		intent.putExtra("CREDIT_CARD_TYPE", item.getCreditCardType());
		intent.putExtra("PAYMENT_METHOD_ID", item.getPaymentMethodId());
		intent.putExtra("PAYMENT_METHOD_TYPE", item.getPaymentMethodType());
		intent.putExtra("IS_DEFAULT", item.isDefault());
		intent.putExtra("CREDIT_CARD_POSTAL_CODE", item.getCreditCardPostalCode());
		intent.putExtra("is_new_payment_method", false);
		getActivity().startActivityForResult(intent, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiClient = ApiManager.getInstance();
		
		Crashlytics.setString("Current Fragment", "MyPaymentMethodsFragment");
		
		getActivity().setTitle(getString(R.string.my_payment_methods));
		((MyPaymentMethodsActivity)getActivity()).setResultListener(resultListener);
		
		rootView = inflater.inflate(R.layout.my_payment_methods, null);

		listView = (ListView) rootView.findViewById(R.id.lvPaymentMethods);
		listView.setOnItemClickListener(itemClickListener);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		emptyView.setOnClickListener(emptyViewClickListener);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_payment_methods_menu, menu);
		addMenuItem = menu.findItem(R.id.menu_add_payment_method);
		// The references are kept so the list callbacks can hide or show these items later.
		deleteMenuItem = menu.findItem(R.id.menu_delete_payment_method);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_add_payment_method:
			if (AppUtils.isLocationDisabled(getActivity())) {
				AppUtils.showAirportNearbyDialog(
						getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startNewPaymentMethod();
							}
						});
			} else {
				startNewPaymentMethod();
			}
			return true;

		case R.id.menu_delete_payment_method:
			String title = getString(R.string.dialog_cancel);
			// The bold StyleSpan covers the whole cancel title, from 0 to its length.
			Spannable spannable = SpannableString.valueOf((title + ""));
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setNeutralButton(spannable,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			// Nothing is preselected (-1). Tapping a row passes its index to
			// PaymentMethodDeleteListener as which, and that index matches labels and
			// paymentMethodIds.
			b.setSingleChoiceItems(toStringArray(labels), -1,
					new PaymentMethodDeleteListener(this));

			AlertDialog dialog = b.create();

			dialog.show();

			// An AlertDialog's buttons exist only after show(), so the styling has to follow it.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
					Color.BLACK);
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_size_larger));

			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the new-method flag is sent, so the editor opens without any existing card fields.
	 */
	public void startNewPaymentMethod() {
		Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
		intent.putExtra("is_new_payment_method", true);
		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Sends whatever selectedPaymentMethod holds, so the long-press handler must set it first; the
	 * key and token go both in the request and as arguments.
	 */
	public void updatePaymentMethod() {
		AddPaymentMethodRequest apiRequest = new AddPaymentMethodRequest();
		apiRequest.setApiKey("YOUR_API_KEY");
		apiRequest.setSessionToken(sessionToken);
		apiRequest.setPaymentMethod(selectedPaymentMethod);
		apiClient.updateUserPaymentMethod(getActivity(), addPaymentMethodCallback, apiRequest, "YOUR_API_KEY", sessionToken);
	}
	
	/**
	 * Shared by update and delete. On status 999 it flags update_data on getActivity()'s result, refetches,
	 * and resets the list and adapter. The fetch callback fills whatever list paymentMethods
	 * refers to when it runs.
	 */
	private ApiManager.ResultCallback addPaymentMethodCallback = new ApiManager.ResultCallback() {

		@Override
		public void onResult(ApiResponse response) {
			if (getActivity() == null) {
				return;
			}
			if (response.getResultCode() == 999) {
				Intent intent = new Intent();
				intent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, intent);
				
				apiClient.getUserPaymentMethodsAll(getActivity(), paymentMethodsCallback, "YOUR_API_KEY", sessionToken, true);
				
				paymentMethods = new ArrayList<PaymentMethod>();
				adapter = new PaymentAdapter(getActivity(), R.layout.item_payment_method_type);
				listView.setAdapter(adapter);
			} else {
				// A null or blank server message is replaced by generic text.
				if(response.getMessage() == null || response.getMessage().trim().length() == 0) {
					AppUtils.showMessageDialog(getActivity(), "My Payment Methods", "An error occured", null);
				} else {
					AppUtils.showMessageDialog(getActivity(), "My Payment Methods", response.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Clears the adapter, labels and ids together before rebuilding, so all three follow
	 * paymentMethods index for index.
	 */
	protected void refreshList() {
		adapter.clear();
		adapter.notifyDataSetChanged();
		labels.clear();
		paymentMethodIds.clear();
		listView.setAdapter(adapter);
		// Ends as the index of the first method marked default, or the list size when none is; for
		// example, a default at index 2 leaves it at 2.
		int newDeafult = 0;
		for (int i = 0; i < paymentMethods.size(); i++) {
			if (paymentMethods.get(i).isDefault()) {
				break;
			} else {
				newDeafult++;
			}
		}

		for (int i = 0; i < paymentMethods.size(); i++) {

			

			 try {

				// Card methods are labelled as the card type name, then " ***", then the last four
				// characters of the number; a 16-character number yields substring(12). A shorter
				// or null number throws, and the label falls back to the type name.
				if (paymentMethods.get(i).getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {
				try {

				labels.add(AppUtils.cardTypeName(paymentMethods.get(i).getCreditCardType()) + " ***" + paymentMethods.get(i).getCreditCardNumber().substring(paymentMethods.get(i).getCreditCardNumber().length() - 4));

				} catch (Exception e) {
					labels.add(PaymentLookup.getPaymentNameById(getActivity(),paymentMethods.get(i).getPaymentMethodType()));
				}
				} else {
					labels.add(PaymentLookup.getPaymentNameById(getActivity(),paymentMethods.get(i).getPaymentMethodType()));
				}
			paymentMethodIds.add(paymentMethods.get(i).getPaymentMethodId());
			}catch(NullPointerException npe) {
				labels.add(PaymentLookup.getPaymentNameById(getActivity(),paymentMethods.get(i).getPaymentMethodType()));
				paymentMethodIds.add(paymentMethods.get(i).getPaymentMethodId());
			}
			

		}
		// Rows are added after the labels, in the same order, so a picker index and a list
		// position refer to the same method.
		for (PaymentMethod item : paymentMethods)
			adapter.add(item);
		adapter.notifyDataSetChanged();

		// The add item is hidden at four or more methods; with three it stays visible.
		if (paymentMethods.size() >= 4 ) {
			addMenuItem.setVisible(false);
		} else {
			addMenuItem.setVisible(true);
		}

		// With no methods there is nothing to delete, so the delete item is hidden.
		if (paymentMethods.size() == 0 ) {
			deleteMenuItem.setVisible(false);
		} else {
			deleteMenuItem.setVisible(true);
		}
	}

	/**
	 * Called by DeleteConfirmListener with the chosen id. The reply goes to
	 * addPaymentMethodCallback, so a successful delete fetches the list again.
	 */
	public void deletePaymentMethod(int paymentMethodId) {

		DeleteUserPaymentMethodRequest request = new DeleteUserPaymentMethodRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setPaymentMethodId(paymentMethodId);

		apiClient.deleteUserPaymentMethod(getActivity(), addPaymentMethodCallback, request, "YOUR_API_KEY", sessionToken);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// setup the list adapter
		adapter = new PaymentAdapter(getActivity(), R.layout.item_payment_method_type);

		// Position indexes paymentMethods, which refreshList put into the adapter in the same
		// order. The row is marked default and becomes selectedPaymentMethod before
		// updatePaymentMethod sends it; returning true consumes the long press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						PaymentMethod payment = paymentMethods.get(position);

						payment.setDefault(true);

						selectedPaymentMethod = paymentMethods.get(position);
						selectedPaymentMethod.setPaymentMethodType(paymentMethods.get(position)
								.getPaymentMethodType());
						selectedPaymentMethod.setPaymentMethodId(paymentMethods.get(position)
								.getPaymentMethodId());
						selectedPaymentMethod.setDefault(true);
						selectedPaymentMethod.setCreditCardType(paymentMethods.get(position).getCreditCardType());
						selectedPaymentMethod.setCreditCardNumber(paymentMethods.get(position).getCreditCardNumber());
						selectedPaymentMethod.setCreditCardHolderName(paymentMethods.get(position).getCreditCardHolderName());
						selectedPaymentMethod.setCreditCardExpYear(paymentMethods.get(position).getCreditCardExpYear());
						selectedPaymentMethod.setCreditCardExpMonth(paymentMethods.get(position).getCreditCardExpMonth());
						selectedPaymentMethod.setCreditCardPostalCode(paymentMethods.get(position).getCreditCardPostalCode());
					updatePaymentMethod();
					return true;
					}
				});

		// Read before the fetch below; it is empty when no token is stored.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), 0)
				.getString("SESSION_TOKEN", "");
		// The list must exist before the fetch returns, because paymentMethodsCallback clears it
		// and adds to it.
		paymentMethods = new ArrayList<PaymentMethod>();
		apiClient.getUserPaymentMethodsAll(getActivity(), paymentMethodsCallback, "YOUR_API_KEY", sessionToken, true);
	}

}
