/*
 * Runs the screen where a user picks a payment method and, for a credit card, enters number,
 * holder name, card type, expiry month and postal code, then returns them to the host activity.
 * onCreateView binds the views and listeners, and onActivityCreated then fills them from the
 * stored method configs, the launching intent's extras and the session token. Every listener reads
 * and writes the one shared paymentMethod object, which onActivityCreated creates. cardNumber
 * keeps the full number apart from the field's masked text. Saved methods come from the user
 * profile or an API request and are shown in a list dialog, and tapping Done validates the data,
 * puts it into the result intent and finishes the activity.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.adapter.PaymentAdapter;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ChangeList;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * SimpleDateFormat is built with the default locale for the "MMMMMM yyyy" expiry text, which
 * writes the full month name and four-digit year.
 */
@SuppressLint("SimpleDateFormat")
public class PaymentInfoFragment2 extends android.support.v4.app.Fragment {

    /**
     * Sent to Crashlytics as the current fragment in onCreateView and returned by toString.
     */
    private final String logTag = "PaymentInfoFragment";

    private View rootView = null;
    private TextView paymentMethodText = null;
    private EditText cardNumberField = null;
    private EditText holderNameField = null;
    private TextView expDateText = null;
    /**
     * Month-precision expiry (day and time cleared) that seeds each new picker dialog;
     * onActivityCreated always sets it, to the intent's expiry or else the current month.
     */
    private GregorianCalendar expDate = null;

    /**
     * Both singletons are fetched in onActivityCreated, so they are null before that runs.
     */
    private ApiManager paymentApi = null;
    private AppState paymentStore = null;
    /**
     * Read from the "SESSION_TOKEN" preference, defaulting to an empty string, and passed to the
     * payment-methods API request.
     */
    private String sessionToken = null;

    private LinearLayout creditCardLayout = null;
    private LinearLayout expDateLayout = null;
    private LinearLayout paymentMethodLayout = null;

    private ImageView tickIcon;

    private DateTimePickerDialog expiryDialog = null;

    private PaymentMethod paymentMethod = null;
    /**
     * Kept equal to the card layout's visibility by setCreditCardVisible; isInputValid fails at
     * once when it is false.
     */
    private boolean creditCardSelected = false;

    /**
     * Names of enabled configs only, packed at the front in slots 0 to defaultCount-1; the
     * remaining slots stay null.
     */
    private String[] savedMethodNames = null;
    /**
     * Indexed by config position, disabled configs included, so a picker position found here
     * matches savedPaymentMethods, not savedMethodNames.
     */
    private int[] savedMethodIds = null;
    private boolean[] savedMethodDefaults = null;
    /**
     * Counts enabled configs; exactly 1 hides the tick, fixes the method and turns the method
     * row's click into a no-op.
     */
    private int defaultCount = 0;

    /**
     * Starts with AppState's configs and is replaced by the user profile's configs when the
     * profile provides them.
     */
    private ArrayList<PaymentMethodConfig> savedPaymentMethods = null;
    /**
     * Rebuilt in showPaymentMethodDialog in the same order as availableMethods, one label and one
     * id per method.
     */
    private List<String> methodLabels = new ArrayList<String>();
    private ArrayList<Integer> methodIds = new ArrayList<Integer>();
    /**
     * Backs the selection dialog; its item click indexes this list by position, so it must keep
     * the same order as methodAdapter.
     */
    private List<PaymentMethod> availableMethods = null;
    private PaymentAdapter methodAdapter = null;

    private Button amexButton = null;
    private Button mastercardButton = null;
    private Button dinersButton = null;
    private Button discoverButton = null;
    private Button visaButton = null;

    private Button myPaymentMethodsButton = null;

    /**
     * Full card number, separate from the EditText, which may show a masked form; the TextWatcher
     * overwrites it on every text change, including programmatic setText calls.
     */
    private String cardNumber = "";

    /**
     * Captured when the menu is inflated so activityResultListener can run the Done handling
     * without a tap; null until then.
     */
    private MenuItem doneMenuItem = null;

    private EditText zipCodeField = null;

    /**
     * A new month/year dialog seeded with the given calendar; its buttons report to
     * expDateDialogListener, which reads the chosen values back from the expiryDialog field.
     */
    private DateTimePickerDialog createExpiryDialog(GregorianCalendar expiryDate) {

        DateTimePickerDialog expiryDialog = new DateTimePickerDialog(getActivity(), expiryDate);
        expiryDialog.createMonthYearDialog(R.layout.card_expired_dialog, expDateDialogListener);
        return expiryDialog;
    }

    /**
     * Returns true only when the card layout is active, paymentMethod exists, and the number,
     * holder name and expiry all pass; the first failing check shows its own message and stops.
     * When no card is selected it returns false without any message.
     */
    private boolean isInputValid() {

        if (creditCardSelected && paymentMethod != null) {

            if (paymentMethod.getCreditCardNumber().equals("")) {

                AppUtils.showMessageDialog(getActivity(),
                        "Payment Info", getString(R.string.enter_credit_card_number), null);
                return false;
            } else {

                // The empty map is replaced by the validator's result, in which a false key
                // carries the error text to show; the validator checks the cardNumber field, which
                // Done has just copied into paymentMethod.
                HashMap<Boolean, String> cardResult = new HashMap<Boolean, String>();

                cardResult = AppUtils.validateCardNumber(getContext(),
                        cardNumber, paymentMethod.getCreditCardType());

                if (cardResult.containsKey(false)) {

                    AppUtils.showMessageDialog(getActivity(),
                            "Edit Payment Method", cardResult.get(false), null);
                    return false;
                }
            }

            if (paymentMethod.getCreditCardHolderName().equals("")) {
                AppUtils.showMessageDialog(getActivity(),
                        "Payment Info", getString(R.string.enter_first_and_last_name), null);
                return false;
            }

            // Expiry is rejected only when month and year are both 0, the values a missing intent
            // extra yields.
            if (paymentMethod.getCreditCardExpMonth() == 0 && paymentMethod.getCreditCardExpYear() == 0) {

                AppUtils.showMessageDialog(getActivity(),
                        "Payment Info", getString(R.string.enter_date), null);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Stores the type and its name on paymentMethod, then shows the matching button as white on
     * black and the other four as black on white. Type 1 is the Amex button, 2 Mastercard, 3 Visa,
     * 4 Diners and 5 Discover; any other value is still stored but leaves the button colours
     * unchanged.
     */
    private void updateCardTypeButtons(int type) {

        paymentMethod.setCreditCardType(type);
        paymentMethod.setCardTypeName(AppUtils.cardTypeName(type));

        switch (type) {
            case 1:
                amexButton.setTextColor(getResources().getColor(R.color.white));
                amexButton.setBackgroundColor(getResources().getColor(R.color.black));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 4:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.white));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.black));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 5:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.white));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.black));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 2:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.white));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.black));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 3:
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mastercardButton.setTextColor(getResources().getColor(R.color.black));
                mastercardButton.setBackgroundColor(getResources().getColor(R.color.white));
                dinersButton.setTextColor(getResources().getColor(R.color.black));
                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));
                discoverButton.setTextColor(getResources().getColor(R.color.black));
                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.white));
                visaButton.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    /**
     * Shared by all five card buttons; the type comes from each button's view tag, so every tag
     * must parse as an int or parseInt throws NumberFormatException.
     */
    private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int cardType = Integer.parseInt(v.getTag().toString());
            updateCardTypeButtons(cardType);
        }
    };

    /**
     * Opens the method picker only when the enabled count is not exactly 1, passing the picker the
     * position whose config id equals the current method type.
     */
    private View.OnClickListener paymentMethodClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (defaultCount != 1) {

                PaymentMethodDialogFragment methodSelect = new PaymentMethodDialogFragment(paymentMethodSelectListener);

                Bundle args = new Bundle();

                int position = 0;

                // The first matching id wins; if none matches, position stays 0 and the picker
                // opens on the first entry.
                for (int i = 0; i < savedMethodIds.length; i++) {

                    if (paymentMethod.getPaymentMethodType() == savedMethodIds[i]) {
                        position = i;
                        break;
                    }
                }

                args.putInt("position", position);
                methodSelect.setArguments(args);

                methodSelect.show(getActivity().getSupportFragmentManager(), "dialog_payment_method");

            }
        }
    };

    /**
     * Loads saved methods for the list dialog, taking them from the in-memory user profile when a
     * profile is selected and otherwise asking the API, whose reply goes to apiResponseListener. A
     * NullPointerException from the profile lookups falls back to the same API request.
     */
    private View.OnClickListener myPaymentMethodsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Both are reset on each tap so that showPaymentMethodDialog works on fresh
                // objects.
                availableMethods = new ArrayList<PaymentMethod>();
                methodAdapter = new PaymentAdapter(getActivity(), R.layout.item_select_payment_method);
                if (AppUtils.selectedProfile != null && AppUtils.selectedProfile != new Preferences()) {

                    // With a profile but no stored methods, only a message is shown and no dialog
                    // opens.
                    if (AppUtils.userProfile.getPaymentMethods().size() > 0) {
                        availableMethods.addAll(AppUtils.userProfile.getPaymentMethods());
                        showPaymentMethodDialog();
                    } else {
                        AppUtils.showMessageDialog(getActivity(), getActivity().getTitle()
                                .toString(), "No Payment Methods", null);
                    }
                } else {
                    paymentApi.getUserPaymentMethodsAll(getActivity(),
                            apiResponseListener, "YOUR_API_KEY", sessionToken, true);
                }
            } catch (NullPointerException ex) {

                paymentApi.getUserPaymentMethodsAll(getActivity(),
                        apiResponseListener, "YOUR_API_KEY", sessionToken, true);
            }
        }
    };

    private View.OnClickListener expDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A new dialog each time, seeded with expDate, so it opens on the last accepted month.
            expiryDialog = createExpiryDialog(expDate);
            expiryDialog.show();
        }
    };

    /**
     * On OK, any month of a future year is accepted; a past year, or a month earlier than the
     * current one in this year, is rejected with a message and leaves the stored expiry as it was.
     * The dialog's month is 1-based while Calendar.MONTH is 0-based, hence the +1 in the
     * comparison: with the current month index 7 (August), a chosen month 6 fails because 6 < 8,
     * and a chosen 8 is accepted.
     */
    private DialogInterface.OnClickListener expDateDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                int expYear = expiryDialog.getYear();
                int expMonth = expiryDialog.getMonth();

                if (expYear > Calendar.getInstance().get(Calendar.YEAR)) {

                    // createCalendar expects a 0-based month while paymentMethod stores the
                    // 1-based value, so 12 becomes 11 here (December).
                    expDate = createCalendar(expYear, expMonth - 1);

                    paymentMethod.setCreditCardExpMonth(expMonth);
                    paymentMethod.setCreditCardExpYear(expYear);
                    setExpDateText(new SimpleDateFormat("MMMMMM yyyy")
                            .format(expDate.getTime()));
                } else if (expYear < Calendar.getInstance().get(Calendar.YEAR)
                        || expMonth < Calendar.getInstance()
                        .get(Calendar.MONTH) + 1) {
                    AppUtils.showMessageDialog(getActivity(), "Payment Info",
                            getString(R.string.invalid_date), null);
                } else {

                    expDate = createCalendar(expYear, expMonth - 1);

                    paymentMethod.setCreditCardExpMonth(expMonth);
                    paymentMethod.setCreditCardExpYear(expYear);
                    setExpDateText(new SimpleDateFormat("MMMMMM yyyy")
                            .format(expDate.getTime()));
                }
            }

            // Cancel only closes the dialog; expDate and the displayed text stay as they were.
            if (which == DialogInterface.BUTTON_NEGATIVE) {

                if (expiryDialog != null) {
                    expiryDialog.dismiss();
                }
            }
        }
    };

    /**
     * Applies the id and type chosen in PaymentMethodDialogFragment and shows its name; the card
     * layout's visibility follows from the type alone.
     */
    private PaymentMethodDialogFragment.PaymentMethodListener paymentMethodSelectListener = new PaymentMethodDialogFragment.PaymentMethodListener() {

        @Override
        public void onPaymentSelected(int paymentMethodId,
                                      int paymentMethodType, String paymentMethodName,
                                      boolean creditCardSelected) {

            paymentMethod.setPaymentMethodId(paymentMethodId);
            paymentMethod.setPaymentMethodType(paymentMethodType);
            paymentMethodText.setText(paymentMethodName);

            setCreditCardVisible(paymentMethodType == PaymentLookup.getCreditCardId(getActivity()));
        }
    };

    private ApiManager.ResultCallback apiResponseListener = new ApiManager.ResultCallback() {

        @Override
        public void onResult( ApiResponse response) {

            // Every later step passes getActivity() on, so a reply that arrives when it is null is dropped.
            if (getActivity() == null) {
                return;
            }

            // 999 marks a successful response
            if (response.getResultCode() == 999) {

                // A successful non-ChangeList reply adds the entry from createEmptyPaymentMethod to
                // whatever availableMethods already holds.
                if (!(response instanceof ChangeList)) {
                    final PaymentMethod addMethod = AppUtils.createEmptyPaymentMethod();
                    availableMethods.add(addMethod);
                    showPaymentMethodDialog();
                } else {

                    // A ChangeList reply replaces the list and adapter with its changes, so
                    // earlier entries are dropped.
                    availableMethods = new ArrayList<PaymentMethod>();
                    methodAdapter = new PaymentAdapter(getActivity(), R.layout.item_select_payment_method);
                    if (((ChangeList) response).getChanges().size() > 0) {
                        availableMethods.addAll(((ChangeList) response).getChanges());
                        showPaymentMethodDialog();
                    } else {

                        // With no changes, the message dialog's button opens the
                        // add-payment-method screen through addPaymentMethodListener.
                        AppUtils.showMessageDialog(getActivity(),
                                        "No Payment Methods", null, addPaymentMethodListener);
                    }
                }
            } else {

                if (response.getMessage() != null) {
                    if (response.getMessage().trim().length() > 0) {

                    }
                }

                // Any result code other than 999 ends in the same message with the
                // add-payment-method action.
                AppUtils.showMessageDialog(getActivity(),
                        "No Payment Methods", null, addPaymentMethodListener);
            }
        }
    };

    /**
     * Starts EditPaymentMethodActivity in new-method mode with request code 1; because the host
     * activity starts it, the result reaches the activity's onActivityResult, not this fragment's.
     */
    private DialogInterface.OnClickListener addPaymentMethodListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Intent myPaymentInfoIntent = new Intent(getActivity(), EditPaymentMethodActivity.class);
            myPaymentInfoIntent.putExtra("is_new_payment_method", true);
            getActivity().startActivityForResult(myPaymentInfoIntent, 1);
        }
    };

    /**
     * Registered with PaymentInfoActivity in onCreateView; on RESULT_OK it runs the Done handling
     * as if the menu item had been tapped, whatever the request code, and does nothing while the
     * menu is not yet inflated.
     */
    private PaymentInfoActivity.ActivityResultListener activityResultListener = new PaymentInfoActivity.ActivityResultListener() {

        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {

            if (resultCode == Activity.RESULT_OK) {
                if (doneMenuItem != null) {
                    onOptionsItemSelected(doneMenuItem);
                }
            }
        }
    };

    /**
     * Inflates the layout and wires every view and listener, but fills no data; onActivityCreated
     * depends on these fields being bound. The host must be a PaymentInfoActivity, or the cast
     * that registers activityResultListener throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        com.crashlytics.android.Crashlytics.setString("Current Fragment", logTag);

        rootView = inflater.inflate(R.layout.payment_info, null);

        AppUtils.attachHideKeyboardListener(rootView, getActivity());
        AppUtils.setupNavMenuVisibility(rootView, getActivity());

        ((PaymentInfoActivity) getActivity())
                .setResultListener(activityResultListener);

        paymentMethodLayout = (LinearLayout) rootView
                .findViewById(R.id.llPaymentMethod);
        paymentMethodLayout.setOnClickListener(paymentMethodClickListener);

        creditCardLayout = (LinearLayout) rootView
                .findViewById(R.id.llCreditCardLayout);

        expDateLayout = (LinearLayout) rootView
                .findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expDateClickListener);

        tickIcon = (ImageView) rootView
                .findViewById(R.id.ivTick12_payment_info);

        paymentMethodText = (TextView) rootView
                .findViewById(R.id.tvCurrentPaymentMethod);

        holderNameField = (EditText) rootView.findViewById(R.id.etHolderName);
        expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);

        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        mastercardButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        dinersButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        discoverButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);

        amexButton.setOnClickListener(cardTypeClickListener);
        mastercardButton.setOnClickListener(cardTypeClickListener);
        dinersButton.setOnClickListener(cardTypeClickListener);
        discoverButton.setOnClickListener(cardTypeClickListener);
        visaButton.setOnClickListener(cardTypeClickListener);

        myPaymentMethodsButton = (Button) rootView.findViewById(R.id.btnMyPaymentMethods);
        myPaymentMethodsButton.setOnClickListener(myPaymentMethodsClickListener);
        zipCodeField = (EditText) rootView.findViewById(R.id.etZipCode);

        cardNumberField = (EditText) rootView.findViewById(R.id.etCardData);
        // Clears the field each time it gains focus, so a prefilled masked number is wiped and
        // must be typed again in full; through the TextWatcher this also sets cardNumber to "".
        cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (cardNumberField.hasFocus()) {

                    cardNumberField.setText("");
                }
            }
        });

        cardNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Keeps cardNumber in step with the field, including programmatic text changes.
                cardNumber = cardNumberField.getText().toString();
            }
        });

        return rootView;
    }

    /**
     * Called only because onActivityCreated calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_payment_info_menu, menu);

        doneMenuItem = menu.findItem(R.id.menu_done);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The only place that sets creditCardSelected, so the flag and the layout's visibility cannot
     * drift apart.
     */
    public void setCreditCardVisible(boolean creditCardSelected) {

        this.creditCardSelected = creditCardSelected;
        creditCardLayout.setVisibility(creditCardSelected == true ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Done copies the form into paymentMethod, then either validates and returns the full card
     * details or returns just the method id and type, saving the type in local preferences as
     * well. A failed validation returns true and keeps the screen open; success sets RESULT_OK and
     * finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_done:
                Intent resultIntent;

                String paymentMethodName = paymentMethodText.getText().toString();

                // The id is looked up from the displayed method name, replacing whatever id a
                // selection stored earlier.
                paymentMethod.setPaymentMethodId(PaymentLookup.getPaymentIdByName(getActivity(), paymentMethodName));
                paymentMethod.setCreditCardNumber(cardNumber);
                paymentMethod.setCreditCardHolderName(holderNameField.getText().toString());

                paymentMethod.setCreditCardPostalCode(zipCodeField.getText().toString());

                // The branch compares the looked-up id with the credit-card id, while visibility
                // elsewhere is decided by the type.
                if (paymentMethod.getPaymentMethodId() == PaymentLookup.getCreditCardId(getActivity())) {

                    if (!isInputValid()) {
                        return true;
                    }

                    resultIntent = new Intent();
                    resultIntent.putExtra("CREDIT_CARD_EXP_MONTH", paymentMethod.getCreditCardExpMonth());
                    resultIntent.putExtra("CREDIT_CARD_EXP_YEAR", paymentMethod.getCreditCardExpYear());
                    resultIntent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentMethod.getCreditCardHolderName());
                    resultIntent.putExtra("CREDIT_CARD_NUMBER", paymentMethod.getCreditCardNumber());
                    resultIntent.putExtra("CREDIT_CARD_TYPE", paymentMethod.getCreditCardType());
                    resultIntent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
                    resultIntent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
                    resultIntent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentMethod.getCreditCardPostalCode());
                } else {

                    resultIntent = new Intent();
                    resultIntent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
                    resultIntent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());

                    // Non-card choices also write the type to the
                    // "PREFS_FILE_BOOKRIDE_PAYMENT_INFO" file; commit writes synchronously, so the
                    // value is stored before finish runs.
                    SharedPreferences localPaymentPrefs =
                            getActivity().getSharedPreferences(
                                    "PREFS_FILE_BOOKRIDE_PAYMENT_INFO",
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor localPrefsEditor =
                            localPaymentPrefs.edit();

                    localPrefsEditor.putInt("PAYMENT_METHOD_TYPE",
                            paymentMethod.getPaymentMethodType());
                    localPrefsEditor.commit();
                }

                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expects a 0-based month; clear() unsets every field, so the unset day resolves to 1 and the
     * time to midnight, leaving only year and month significant.
     */
    public GregorianCalendar createCalendar(int year, int month) {

        GregorianCalendar calendar = new GregorianCalendar();

        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        return calendar;
    }

    protected void setExpDateText(String expDate) {

        expDateText.setText(expDate);
    }

    /**
     * Keeps the last four characters behind " ***", so "123456789" becomes " ***6789"; strings
     * shorter than four characters come back unchanged, and any exception leaves the input as it
     * was passed in.
     */
    public String maskCardNumber(String paymentMethodName) {

        try {
            if (paymentMethodName != "") {

                if (paymentMethodName.length() >= 4) {

                    paymentMethodName = paymentMethodName.substring(
                            paymentMethodName.length() - 4,
                            paymentMethodName.length());

                    paymentMethodName = " "
                            + "***" + paymentMethodName;
                }
            }
        } catch (Exception ex) {

        }

        return paymentMethodName;
    }

    /**
     * Needs methodAdapter and availableMethods to be set first. It refills the adapter from
     * availableMethods and shows a list dialog whose tap copies every field of the chosen method
     * into paymentMethod and refreshes the form. Card entries are labelled with the card type name
     * and number on two lines, other entries with the name for their type.
     */
    protected void showPaymentMethodDialog() {

        methodAdapter.clear();
        methodLabels.clear();
        methodIds.clear();

        for (int i = 0; i < availableMethods.size(); i++) {

            if (availableMethods.get(i).getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {
                methodLabels.add(AppUtils.cardTypeName(availableMethods.get(i).getCreditCardType())
                        + "\n" + availableMethods.get(i).getCreditCardNumber());
            } else {

                methodLabels.add(PaymentLookup.getPaymentNameById(getActivity(), availableMethods.get(i).getPaymentMethodType()));
            }

            methodIds.add(availableMethods.get(i).getPaymentMethodId());
        }

        for (PaymentMethod item : availableMethods) {
            methodAdapter.add(item);
        }

        String cancelTitle = getString(R.string.dialog_cancel);
        Spannable cancelSpannable = SpannableString
                .valueOf("" + cancelTitle);

        // The bold span covers the whole cancel title, which is set as the neutral button's label.
        cancelSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0,
                cancelTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(getActivity());
        logoutDialogBuilder.setTitle(getString(R.string.select_payment_method));
        logoutDialogBuilder.setNeutralButton(cancelSpannable, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        logoutDialogBuilder.setAdapter(methodAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // which is the tapped row, and it indexes availableMethods correctly
                        // because the adapter was filled from that list in the same order.
                        paymentMethod.setPaymentMethodId(availableMethods.get(which).getPaymentMethodId());
                        paymentMethod.setPaymentMethodType(availableMethods.get(which).getPaymentMethodType());
                        paymentMethod.setCreditCardType(availableMethods.get(which).getCreditCardType());
                        paymentMethod.setCreditCardNumber(availableMethods.get(which).getCreditCardNumber());
                        paymentMethod.setCreditCardHolderName(availableMethods.get(which).getCreditCardHolderName());
                        paymentMethod.setCreditCardExpMonth(availableMethods.get(which).getCreditCardExpMonth());
                        paymentMethod.setCreditCardExpYear(availableMethods.get(which).getCreditCardExpYear());
                        paymentMethod.setDefault(availableMethods.get(which).isDefault());
                        paymentMethod.setCreditCardPostalCode(availableMethods.get(which).getCreditCardPostalCode());

                        if (paymentMethod.getPaymentMethodType() != PaymentLookup.getCreditCardId(getActivity())) {
                            setCreditCardVisible(false);
                        } else {
                            setCreditCardVisible(true);
                        }

                        paymentMethodText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentMethod.getPaymentMethodType()));
                        // setText triggers the TextWatcher, which stores the masked text in
                        // cardNumber, so the next assignment must follow it to restore the full
                        // number.
                        cardNumberField.setText(maskCardNumber(paymentMethod.getCreditCardNumber()));
                        zipCodeField.setText(paymentMethod.getCreditCardPostalCode());

                        cardNumber = paymentMethod.getCreditCardNumber();

                        setCardType(paymentMethod.getCreditCardType());

                        // An empty stored holder name leaves whatever is already in the field.
                        if (!paymentMethod.getCreditCardHolderName().equals("")) {
                            holderNameField.setText(paymentMethod.getCreditCardHolderName());
                        }

                        if (paymentMethod.getCreditCardExpMonth() > 0 && paymentMethod.getCreditCardExpYear() > 0) {
                            expDate = createCalendar(paymentMethod.getCreditCardExpYear(), paymentMethod.getCreditCardExpMonth() - 1);

                            setExpDateText(new SimpleDateFormat("MMMMMM yyyy")
                                    .format(expDate.getTime()));
                        } else {

                            // With no stored expiry only the picker's seed moves to the current
                            // month; the expiry text shown is not cleared.
                            Calendar today = Calendar.getInstance();
                            expDate = createCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
                        }

                        dialogInterface.cancel();
                    }
                });

        AlertDialog selectPaymentDialog = logoutDialogBuilder.create();
        selectPaymentDialog.show();
        // AlertDialog creates its buttons when shown, so the neutral button can only be fetched
        // and resized after show().
        Button negativeButton = selectPaymentDialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_larger));
    }

    /**
     * Public entry to updateCardTypeButtons, which also writes the type onto paymentMethod.
     */
    public void setCardType(int type) {

        updateCardTypeButtons(type);
    }

    /**
     * Loads the method configs, counts the enabled ones, reads the session token, creates
     * paymentMethod and fills it and the form from the launching intent. It writes into views
     * bound in onCreateView and assumes the intent carries an extras bundle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        getActivity().setTitle(getString(R.string.payment_info));

        paymentApi = ApiManager.getInstance();
        paymentStore = AppState.getInstance(getActivity());

        savedPaymentMethods = new ArrayList<PaymentMethodConfig>();

        savedPaymentMethods.addAll(paymentStore.getPaymentMethodConfigs());

        // The profile's configs, when not null, replace the ones taken from AppState.
        try {
            if (AppUtils.userProfile != null) {
                if (AppUtils.userProfile.getPaymentMethodConfigs() != null) {
                    savedPaymentMethods.clear();
                    savedPaymentMethods.addAll(AppUtils.userProfile.getPaymentMethodConfigs());
                }
            }
        } catch (NullPointerException ex) {

            savedPaymentMethods.addAll(paymentStore.getPaymentMethodConfigs());
        }

        savedMethodNames = new String[savedPaymentMethods.size()];
        savedMethodIds = new int[savedPaymentMethods.size()];
        savedMethodDefaults = new boolean[savedPaymentMethods.size()];

        // Enabled names are packed by defaultCount, while ids and default flags keep each config's
        // own index.
        for (int i = 0; i < savedPaymentMethods.size(); i++) {

            if (savedPaymentMethods.get(i).isEnabled()) {
                savedMethodNames[defaultCount] = savedPaymentMethods.get(i).getName();
                defaultCount++;
            }

            savedMethodIds[i] = savedPaymentMethods.get(i).getId();
            savedMethodDefaults[i] = savedPaymentMethods.get(i).isDefault();
        }

        // With exactly one enabled method, the tick is hidden and that method's name is shown.
        if (defaultCount == 1) {
            tickIcon.setVisibility(View.GONE);
            paymentMethodText.setText(savedMethodNames[0]);
        }

        // Created here so that showPaymentMethodDialog works even when an API reply is the first
        // thing to use them.
        methodAdapter = new PaymentAdapter(getActivity(), R.layout.item_select_payment_method);
        availableMethods = new ArrayList<PaymentMethod>();

        // The preferences file name is "PREFS_FILE" followed by the app name string.
        SharedPreferences mPrefs = getActivity().getSharedPreferences(
                "PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("SESSION_TOKEN", "");

        paymentMethod = new PaymentMethod();

        // A single enabled method fixes the type to that enabled config's id.
        if (defaultCount == 1) {
            // A defaultCount of 1 means this scan finds the single enabled config; the id comes
            // from a lookup by its name.
            try {
                int enabledIndex = 0;
                while (!savedPaymentMethods.get(enabledIndex).isEnabled()) {
                    enabledIndex++;
                }
                paymentMethod.setPaymentMethodType(savedPaymentMethods.get(enabledIndex).getId());
                paymentMethod.setPaymentMethodId(PaymentLookup.getPaymentIdByName(getActivity(),
                        savedPaymentMethods.get(enabledIndex).getName()));
            } catch (IndexOutOfBoundsException ex) {

            }
        } else {

            // Otherwise the id and type come from the intent; Bundle.getInt gives 0 for a missing
            // key.
            paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras()
                    .getInt("PAYMENT_METHOD_ID"));
            paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras()
                    .getInt("PAYMENT_METHOD_TYPE"));
        }

        // Card layout visibility and the shown method name both follow the resolved type.
        if (paymentMethod.getPaymentMethodType() != PaymentLookup.getCreditCardId(getActivity())) {
            setCreditCardVisible(false);
        } else {
            setCreditCardVisible(true);
        }

        paymentMethodText.setText(PaymentLookup.getPaymentNameById(getActivity(), paymentMethod.getPaymentMethodType()));

        // The card fields always come from the intent, even when a single enabled method fixed the
        // type; missing keys give 0, false or null.
        paymentMethod.setDefault(getActivity().getIntent().getExtras()
                .getBoolean("CREDIT_CARD_IS_DEFAULT"));
        paymentMethod.setCreditCardType(getActivity().getIntent().getExtras()
                .getInt("CREDIT_CARD_TYPE"));
        paymentMethod.setCreditCardNumber(getActivity().getIntent().getExtras()
                .getString("CREDIT_CARD_NUMBER"));
        paymentMethod.setCreditCardHolderName(getActivity().getIntent().getExtras()
                .getString("CREDIT_CARD_HOLDER_NAME"));
        paymentMethod.setCreditCardExpYear(getActivity().getIntent().getExtras()
                .getInt("CREDIT_CARD_EXP_YEAR"));
        paymentMethod.setCreditCardExpMonth(getActivity().getIntent().getExtras()
                .getInt("CREDIT_CARD_EXP_MONTH"));
        paymentMethod.setCreditCardPostalCode(getActivity().getIntent().getExtras()
                .getString("CREDIT_CARD_POSTAL_CODE"));

        // Stored months are 1-based, so one is subtracted before building the calendar.
        if (paymentMethod.getCreditCardExpMonth() > 0 && paymentMethod.getCreditCardExpYear() > 0) {
            expDate = createCalendar(paymentMethod.getCreditCardExpYear(),
                    paymentMethod.getCreditCardExpMonth() - 1);

            setExpDateText(new SimpleDateFormat("MMMMMM yyyy")
                    .format(expDate.getTime()));
        } else {

            Calendar today = Calendar.getInstance();
            expDate = createCalendar(today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH));
        }

        // The card fields are prefilled only for a credit-card type with a non-empty holder name;
        // a null holder name throws here, and the catch writes " Name " into the holder field.
        try {
            if (!paymentMethod.getCreditCardHolderName().equals("")
                    && paymentMethod.getPaymentMethodType() == PaymentLookup.getCreditCardId(getActivity())) {

                // The masked setText fires the TextWatcher, so cardNumber is set to the full
                // number only afterwards.
                cardNumberField.setText(maskCardNumber(paymentMethod.getCreditCardNumber()));

                cardNumber = paymentMethod.getCreditCardNumber();

                setCardType(paymentMethod.getCreditCardType());
                holderNameField.setText(paymentMethod.getCreditCardHolderName());

                // While touch focus is off, a tap cannot focus the card field, so its focus
                // listener cannot clear the number just filled in.
                holderNameField.setFocusableInTouchMode(false);
                cardNumberField.setFocusableInTouchMode(false);
                zipCodeField.setText(paymentMethod.getCreditCardPostalCode());

                // Re-enable touch editing once the prefilled values are in place
                final Handler ccHandler = new Handler();
                // The Handler belongs to the thread running this lifecycle method, and the
                // runnable restores touch focus on both fields after 250 ms.
                ccHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        holderNameField.setFocusableInTouchMode(true);
                        cardNumberField.setFocusableInTouchMode(true);
                    }
                }, 250L);
            }
        } catch (NullPointerException ex) {

            holderNameField.setText(" Name ");
        }
    }

    /**
     * Returns logTag, the same name sent to Crashlytics.
     */
    @Override
    public String toString() {
        return logTag;
    }

    /**
     * Callback type carrying one full selection: method id and type, card type, default flag,
     * number, holder name, then expiry year before month, and postal code.
     */
    public interface PaymentSelectionCallback {
        void onSelectionMade(int paymentMethodId,
                             int paymentMethodType,
                             int creditCardType,
                             boolean defaultCard,
                             String cardNumber,
                             String holderName,
                             int expYear,
                             int expMonth,
                             String zipCode);
    }
}
