/*
 * Lets the user add a new saved payment method or edit an existing one, with card number, holder
 * name, expiry month and year, card type, postal code and a default flag. onActivityCreated fills
 * a PaymentMethod model from the launching Intent's extras (edit) or from blank values (new), then
 * copies it into the widgets. Widget listeners and the expiry dialog write back into that model
 * and into the cardNumber field. The save menu item copies the remaining widgets into the model,
 * validates card fields when the method uses them, and sends an add or update request whose
 * callback finishes the activity on success.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Switch;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.Booking;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.model.AddPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.payment.CardTypeCode;
import com.tornelix.gw.payment.PaymentLookup;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PaymentInfoFragment extends android.support.v4.app.Fragment {

    private final String logTag = "PaymentInfoFragment";

    private View rootView = null;

    private TextView currentMethodText = null;

    private EditText cardNumberInput = null;

    private EditText holderNameInput = null;

    private TextView expiryDateText = null;

    /**
     * Month-precision expiry used as the starting value of the picker; set in onActivityCreated,
     * so the expiry row must not be clicked before that runs.
     */
    private GregorianCalendar expiryCalendar = null;

    private ApiManager apiClient = null;

    private AppState paymentHelper = null;

    private String sessionToken = null;

    private LinearLayout expiryLayout = null;

    private LinearLayout methodLayout = null;

    private LinearLayout cardNumberLayout = null;

    private LinearLayout holderNameLayout = null;

    /**
     * Replaced on every expiry click; dialogClickListener reads the picked month and year from
     * whichever instance is current.
     */
    private DateTimePickerDialog expiryDialog = null;

    /**
     * The model that is sent to the server. Widgets are copied into it at save time, while card
     * type and expiry are written into it as soon as they are picked.
     */
    private PaymentMethod cardDetails = null;

    /**
     * Set only by setCardFieldsVisible; when false, validateFields skips all card checks.
     */
    private boolean isCardMethod = false;

    /**
     * Chooses between addPaymentMethod and updatePaymentMethod on save, and sets the screen title.
     */
    private boolean isNewMethod = true;

    private ImageView tickIcon;

    private String[] methodNames = null;

    private int[] methodIds = null;

    private boolean[] methodDefaults = null;

    /**
     * Counts the enabled payment method configs; when exactly one is enabled, onActivityCreated
     * forces the model to that method.
     */
    private int methodCount = 0;

    /**
     * Left at the index of the last enabled config found by the loop in onActivityCreated.
     */
    private int selectedIndex = 0;

    private ArrayList<PaymentMethodConfig> paymentMethods;

    /**
     * Raw card number that gets saved. It holds the unmasked stored number until the user edits
     * the field, after which the TextWatcher replaces it with whatever text was typed.
     */
    private String cardNumber = "";

    private Button amexButton = null;
    private Button mcButton = null;
    private Button dinersButton = null;
    private Button discoverButton = null;
    private Button visaButton = null;

    private Switch defaultSwitch = null;

    private EditText zipCodeInput = null;

    /**
     * Each card type button must carry a tag that parses as an integer; a missing tag throws a
     * NullPointerException and a non-numeric one a NumberFormatException.
     */
    private View.OnClickListener cardTypeListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            int tag = Integer.parseInt(view.getTag().toString());

            selectCardType(tag);

        }

    };

    /**
     * Stores the type code and its display name in the model, then shows the chosen button as
     * white text on black and the rest as black on white. Codes map to buttons as 1 Amex, 2 MC, 3
     * Visa, 4 Diners, 5 Discover; any other code, such as the 0 set when card fields are hidden,
     * is still stored but leaves the button colours untouched.
     */
    private void selectCardType(int tag) {

        cardDetails.setCreditCardType(tag);
        cardDetails.setCardTypeName(AppUtils.cardTypeName(tag));

        switch(tag) {

            case 1:

                amexButton.setTextColor(getResources().getColor(R.color.white));

                amexButton.setBackgroundColor(getResources().getColor(R.color.black));

                mcButton.setTextColor(getResources().getColor(R.color.black));

                mcButton.setBackgroundColor(getResources().getColor(R.color.white));

                dinersButton.setTextColor(getResources().getColor(R.color.black));

                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));

                discoverButton.setTextColor(getResources().getColor(R.color.black));

                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));

                visaButton.setTextColor(getResources().getColor(R.color.black));

                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;

            case 2:

                amexButton.setTextColor(getResources().getColor(R.color.black));

                amexButton.setBackgroundColor(getResources().getColor(R.color.white));

                mcButton.setTextColor(getResources().getColor(R.color.white));

                mcButton.setBackgroundColor(getResources().getColor(R.color.black));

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

                mcButton.setTextColor(getResources().getColor(R.color.black));

                mcButton.setBackgroundColor(getResources().getColor(R.color.white));

                dinersButton.setTextColor(getResources().getColor(R.color.black));

                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));

                discoverButton.setTextColor(getResources().getColor(R.color.black));

                discoverButton.setBackgroundColor(getResources().getColor(R.color.white));

                visaButton.setTextColor(getResources().getColor(R.color.white));

                visaButton.setBackgroundColor(getResources().getColor(R.color.black));

                break;

            case 4:

                amexButton.setTextColor(getResources().getColor(R.color.black));

                amexButton.setBackgroundColor(getResources().getColor(R.color.white));

                mcButton.setTextColor(getResources().getColor(R.color.black));

                mcButton.setBackgroundColor(getResources().getColor(R.color.white));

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

                mcButton.setTextColor(getResources().getColor(R.color.black));

                mcButton.setBackgroundColor(getResources().getColor(R.color.white));

                dinersButton.setTextColor(getResources().getColor(R.color.black));

                dinersButton.setBackgroundColor(getResources().getColor(R.color.white));

                discoverButton.setTextColor(getResources().getColor(R.color.white));

                discoverButton.setBackgroundColor(getResources().getColor(R.color.black));

                visaButton.setTextColor(getResources().getColor(R.color.black));

                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;

        }

    }

    /**
     * Consumes clicks on the payment method row so they trigger no action.
     */
    private View.OnClickListener emptyClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //do nothing

        }

    };

    private View.OnClickListener expiryClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            expiryDialog=createExpiryDialog(expiryCalendar);

            expiryDialog.show();

        }

    };

    /**
     * The picker opens at expDate and reports positive and negative presses to
     * dialogClickListener.
     */
    private DateTimePickerDialog createExpiryDialog(GregorianCalendar expDate) {

        DateTimePickerDialog cardExpiryDateTimeDialog = new DateTimePickerDialog(getActivity(), expDate);

        cardExpiryDateTimeDialog.createMonthYearDialog(R.layout.card_expired_dialog, dialogClickListener);

        return cardExpiryDateTimeDialog;

    }

    private DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                // The picker's month is 1-based, so month - 1 turns it into the 0-based Calendar
                // month; month 7 becomes Calendar month 6, July, shown as its full name followed
                // by the four-digit year.
                int year = expiryDialog.getYear(), month = expiryDialog.getMonth();

                // Any year after the current one is accepted and any earlier year is refused. For
                // the current year the month must be at least the current 1-based month, so in
                // March month 2 is refused and 3 is taken.
                if (year > Calendar.getInstance().get(Calendar.YEAR)) {

                    expiryCalendar = createCalendar(year, month-1);

                    // The model keeps the 1-based month, matching the check in onActivityCreated
                    // that subtracts one again before building the calendar.
                    cardDetails.setCreditCardExpMonth(month);

                    cardDetails.setCreditCardExpYear(year);

                    SimpleDateFormat method = new SimpleDateFormat("MMMMMM yyyy");

                    setExpiryText(method.format(expiryCalendar.getTime()));

                } else {

                    if ((year < Calendar.getInstance().get(Calendar.YEAR))||(month < (Calendar.getInstance().get(Calendar.MONTH) + 1))) {

                        AppUtils.showMessageDialog(PaymentInfoFragment.this.getActivity(),

                                "Edit Payment Method",

                                getString(R.string.invalid_date),

                                null);

                    } else {

                        expiryCalendar = createCalendar(year, month - 1);

                        cardDetails.setCreditCardExpMonth(month);

                        cardDetails.setCreditCardExpYear(year);

                        SimpleDateFormat method = new SimpleDateFormat("MMMMMM yyyy");

                        setExpiryText(method.format(expiryCalendar.getTime()));

                    }

                }

            }

            if (which == DialogInterface.BUTTON_NEGATIVE) {

                if (expiryDialog != null) {

                    expiryDialog.dismiss();

                }

            }

        }

    };

    /**
     * Returning false leaves the long press unhandled, so the field's default long-click behaviour
     * still runs.
     */
    private View.OnLongClickListener emptyLongClickListener=new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            return false;

        }

    };

    /**
     * Gaining focus wipes the masked " ***1234" text, so the user must retype the whole number;
     * the TextWatcher then sets cardNumber to the new text, starting from an empty string.
     */
    private View.OnFocusChangeListener cardNumberClearFocus=new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean gotFocus) {

            if (gotFocus) {

                cardNumberInput.setText("");

            }

        }

    };

    /**
     * Receives the result of both add and update requests.
     */
    private ApiManager.ResultCallback saveCallback=new ApiManager.ResultCallback() {

        @Override
        public void onResult(ApiResponse result) {

            // status 999 means the save succeeded
            if (result.getResultCode() == 999) {

                Intent data = new Intent();

                data.putExtra("update_data", true);

                // On success the activity returns RESULT_OK with update_data set to true, then
                // finishes.
                PaymentInfoFragment.this.getActivity().setResult(Activity.RESULT_OK, data);

                PaymentInfoFragment.this.getActivity().finish();

            } else {

                // A server message made only of whitespace counts as empty, so the generic error
                // text is shown instead.
                if ((result.getMessage()!=null)&&(result.getMessage().trim().length()!=0)) {

                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", result.getMessage(), null);

                } else {

                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", "An error occured", null);

                }

            };

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        super.onCreate(savedInstance);

        com.crashlytics.android.Crashlytics.setString("Current Fragment", "PaymentInfoFragment");

        // Only finds views and wires listeners; model values are pushed into these views later, in
        // onActivityCreated.
        rootView = inflater.inflate(R.layout.edit_add_payment_method, null);

        AppUtils.attachHideKeyboardListener(rootView, getActivity());

        AppUtils.setupNavMenuVisibility(rootView, getActivity());

        methodLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentMethod);

        methodLayout.setOnClickListener(emptyClickListener);

        expiryLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);

        expiryLayout.setOnClickListener(expiryClickListener);

        cardNumberLayout = (LinearLayout) rootView.findViewById(R.id.llCardNo);

        holderNameLayout = (LinearLayout) rootView.findViewById(R.id.llName);

        currentMethodText = (TextView) rootView.findViewById(R.id.tvCurrentPaymentMethod);

        cardNumberInput = (EditText) rootView.findViewById(R.id.etCardData);

        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);

        mcButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);

        dinersButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);

        discoverButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);

        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);

        zipCodeInput = (EditText) rootView.findViewById(R.id.etZipCode);

        amexButton.setOnClickListener(cardTypeListener);

        mcButton.setOnClickListener(cardTypeListener);

        dinersButton.setOnClickListener(cardTypeListener);

        discoverButton.setOnClickListener(cardTypeListener);

        visaButton.setOnClickListener(cardTypeListener);

        cardNumberInput.setOnLongClickListener(emptyLongClickListener);

        cardNumberInput.setOnFocusChangeListener(cardNumberClearFocus);

        cardNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {


            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {


            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Copies the field on every change. This includes programmatic setText calls, so
                // the masked text set in onActivityCreated briefly lands here before being
                // overwritten.
                cardNumber = cardNumberInput.getText().toString();

            }

        });


        holderNameInput = (EditText) rootView.findViewById(R.id.etHolderName);

        expiryDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);

        tickIcon = (ImageView) rootView.findViewById(R.id.ivTick12);

        defaultSwitch = (Switch) rootView.findViewById(R.id.switchIsDefault);

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Shown only because onActivityCreated calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.save_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * When hiding, this also resets the card type to 0, which needs cardDetails to be non-null at
     * that point.
     */
    public void setCardFieldsVisible(boolean visible) {

        isCardMethod = visible;

        if (visible) {

            cardNumberLayout.setVisibility(View.VISIBLE);

            holderNameLayout.setVisibility(View.VISIBLE);

            expiryLayout.setVisibility(View.VISIBLE);

        } else {

            cardNumberLayout.setVisibility(View.GONE);

            holderNameLayout.setVisibility(View.GONE);

            expiryLayout.setVisibility(View.GONE);

            cardDetails.setCreditCardType(0);

        }

    }

    /**
     * Checks run in order and stop at the first failure, which shows one dialog: number present,
     * number accepted by AppUtils.validateCardNumber, holder name present, expiry chosen. The
     * holder name is read from the model, so the caller must copy it from the widget first, as
     * onOptionsItemSelected does. The expiry check fails only when both month and year are 0.
     */
    private boolean validateFields() {

        if (isCardMethod) {

            if ((cardNumber == null)||(cardNumber.equals(""))) {

                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_credit_card_number), null);

                return false;

            }

            HashMap<Boolean, String> values = new HashMap<>();

            values = AppUtils.validateCardNumber(getContext(), cardNumber, cardDetails.getCreditCardType());

            // validateCardNumber reports a rejection as a map entry with key false, whose value is
            // the message to show.
            if (values.containsKey(false)) {

                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", values.get(false), null);

                return false;

            }

            if (cardDetails.getCreditCardHolderName().equals("")) {

                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_first_and_last_name), null);

                return false;

            }

            if ((cardDetails.getCreditCardExpMonth() == 0)&&(cardDetails.getCreditCardExpYear() == 0)) {

                AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.enter_date), null);

                return false;

            }

        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The widget values are copied into the model before any validation, because
        // validateFields reads the holder name from the model.
        if (item.getItemId() == R.id.menu_save) {

            cardDetails.setCreditCardNumber(cardNumber);

            cardDetails.setCreditCardHolderName(holderNameInput.getText().toString());

            cardDetails.setDefault(defaultSwitch.isChecked());

            cardDetails.setCreditCardPostalCode(zipCodeInput.getText().toString());

            if (isCardMethod) {

                // For card methods this validates here, and add or update validate again; the
                // second pass sees the same data and so gives the same answer.
                if (validateFields()) {

                    if (!isNewMethod) {

                        updatePaymentMethod();

                    } else {

                        addPaymentMethod();

                    }

                }

            } else {

                if (!isNewMethod) {

                    updatePaymentMethod();

                } else {

                    addPaymentMethod();

                }

            }

        }

        // Returns the superclass result for every item, including save.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Sends the model with the session token read in onActivityCreated; saveCallback handles the
     * response.
     */
    public void updatePaymentMethod() {

        if (validateFields()) {

            AddPaymentMethodRequest request = new AddPaymentMethodRequest();

            request.setApiKey("YOUR_API_KEY");

            request.setSessionToken(sessionToken);

            request.setPaymentMethod(cardDetails);

            apiClient.updateUserPaymentMethod(getActivity(), saveCallback, request, "YOUR_API_KEY", sessionToken);

        }

    }

    /**
     * clear() zeroes every field before year and month are set, so the result is the first day of
     * that month at midnight; month is 0-based here.
     */
    public GregorianCalendar createCalendar(int year, int month) {

        GregorianCalendar calendar = new GregorianCalendar();

        calendar.clear();

        calendar.set(Calendar.YEAR, year);

        calendar.set(Calendar.MONTH, month);

        return calendar;

    }

    protected void setExpiryText(String date) {

        expiryDateText.setText(date);

    }

    /**
     * Keeps only the last four characters behind " ***", so "4111111111111111" becomes " ***1111".
     * Input shorter than four characters, or null, throws inside the try and is returned unchanged
     * by the empty catch.
     */
    public String maskCardNumber(String cardNumber) {

        try {

            if (cardNumber != "") {

                cardNumber = " ***" + cardNumber.substring(cardNumber.length() - 4);

            }

        } catch (Exception e) {


        }

        return cardNumber;

    }

    /**
     * Same flow as updatePaymentMethod, but it sends a Booking request to the add endpoint.
     */
    public void addPaymentMethod() {

        if (validateFields()) {

            Booking request = new Booking();

            request.setApiKey("YOUR_API_KEY");

            request.setSessionToken(sessionToken);

            request.setPaymentMethod(cardDetails);

            apiClient.addPaymentMethod(getActivity(), saveCallback, request, "YOUR_API_KEY", sessionToken);

        }

    }

    /**
     * Public entry point to selectCardType, used when the model's stored type is applied to the
     * buttons.
     */
    public void onCardTypeSelected(int typeId) {

        selectCardType(typeId);

    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {

        super.onActivityCreated(savedInstance);

        setHasOptionsMenu(true);

        getActivity().setTitle(getString(R.string.payment_info));

        apiClient = ApiManager.getInstance();

        paymentHelper = AppState.getInstance(getActivity());

        // Builds name, id and card-field arrays sized to all configs. Enabled names are packed
        // from index 0 by methodCount, while ids and card-field flags stay at each config's own
        // index i. Any exception stops the loop and is swallowed.
        paymentMethods = paymentHelper.getPaymentMethodConfigs();

        methodNames = new String[paymentMethods.size()];

        methodIds = new int[paymentMethods.size()];

        methodDefaults = new boolean[paymentMethods.size()];

        try {

            for (int i = 0; i < paymentMethods.size(); i++) {

                if (paymentMethods.get(i).isEnabled()) {

                    methodNames[methodCount] = paymentMethods.get(i).getName();

                    methodIds[i] = paymentMethods.get(i).getId();

                    methodDefaults[i] = paymentMethods.get(i).hasCardFields();

                    selectedIndex = i;

                    methodCount++;

                }

            }

        } catch (Exception e) {


        }

        // A missing token yields an empty string, which is then sent with requests unchanged.
        sessionToken=getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name),

                Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");

        cardDetails=new PaymentMethod();

        // The launching Intent must carry extras, because getExtras() is dereferenced here without
        // a check.
        cardDetails.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));

        cardDetails.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));

        cardDetails.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));

        isNewMethod=getActivity().getIntent().getBooleanExtra("is_new_payment_method", true);

        if (isNewMethod) {

            getActivity().setTitle(R.string.add_payment_method);

        } else {

            getActivity().setTitle(R.string.edit_payment_method);

        }

        if (isNewMethod) {

            currentMethodText.setText(PaymentLookup.getPaymentNameById(getActivity(),

                    PaymentLookup.getCreditCardId(getActivity())));

            setCardFieldsVisible(true);

            // A new method starts from a fresh model typed as credit card, with no id, not
            // default, an American Express card type and empty or zero card fields.
            cardDetails=new PaymentMethod();

            cardDetails.setPaymentMethodType(PaymentLookup.getCreditCardId(getActivity()));

            cardDetails.setPaymentMethodId(0);

            cardDetails.setDefault(false);

            cardDetails.setCreditCardType(CardTypeCode.getCardTypeCode("AmericanExpress"));

            cardDetails.setCreditCardNumber("");

            cardDetails.setCreditCardHolderName("");

            cardDetails.setCreditCardExpYear(0);

            cardDetails.setCreditCardExpMonth(0);

            cardDetails.setCreditCardPostalCode("");

            // The type was just set to the same credit card id, so this check compares it against
            // that same lookup.
            if (cardDetails.getPaymentMethodType()!=PaymentLookup.getCreditCardId(getActivity())) {

                setCardFieldsVisible(false);

            } else {

                setCardFieldsVisible(true);

            }

        } else {

            // IS_DEFAULT is read again below, so its value overrides CREDIT_CARD_IS_DEFAULT.
            cardDetails.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));

            cardDetails.setCreditCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));

            cardDetails.setCreditCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));

            cardDetails.setCreditCardHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));

            cardDetails.setCreditCardExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));

            cardDetails.setCreditCardExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));

            cardDetails.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));

            cardDetails.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));

            cardDetails.setDefault(getActivity().getIntent().getExtras().getBoolean("IS_DEFAULT"));

            cardDetails.setCreditCardPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));

            if (cardDetails.getPaymentMethodType()!=PaymentLookup.getCreditCardId(getActivity())) {

                setCardFieldsVisible(false);

            } else {

                setCardFieldsVisible(true);

            }

            currentMethodText.setText(PaymentLookup.getPaymentNameById(getActivity(), cardDetails.getPaymentMethodType()));

        }

        // Only a stored month and year both above zero are shown. Otherwise the picker starts at
        // the current month and the expiry text keeps its layout value.
        if ((cardDetails.getCreditCardExpMonth()>0)&&(cardDetails.getCreditCardExpYear()>0)) {

            expiryCalendar=createCalendar(cardDetails.getCreditCardExpYear(), cardDetails.getCreditCardExpMonth()-1);

            SimpleDateFormat method = new SimpleDateFormat("MMMMMM yyyy");

            setExpiryText(method.format(expiryCalendar.getTime()));

        } else {

            Calendar calendar=Calendar.getInstance();

            expiryCalendar=createCalendar(calendar.get(calendar.YEAR),

                    calendar.get(calendar.MONTH));

        }

        // The masked text must be set before cardNumber is assigned on the next lines, because
        // setText fires the TextWatcher, which would otherwise leave the masked text in
        // cardNumber.
        cardNumberInput.setText(maskCardNumber(cardDetails.getCreditCardNumber()));

        zipCodeInput.setText(cardDetails.getCreditCardPostalCode());

        cardNumber=cardDetails.getCreditCardNumber();

        // Runs after setCardFieldsVisible, so a non-card method's type 0 leaves the buttons in
        // their layout colours.
        onCardTypeSelected(cardDetails.getCreditCardType());

        defaultSwitch.setChecked(cardDetails.isDefault());


        if (cardDetails.getCreditCardHolderName()!="") {

            holderNameInput.setText(cardDetails.getCreditCardHolderName());

        }

        holderNameInput.requestFocus();

        // With a single enabled method, that method replaces the id, type, label and card-field
        // visibility chosen above, and the tick icon is hidden.
        if (methodCount == 1) {

            cardDetails.setPaymentMethodId(paymentMethods.get(selectedIndex).getId());

            cardDetails.setPaymentMethodType(PaymentLookup.getPaymentIdByName(getActivity(),

                    paymentMethods.get(selectedIndex).getName()));

            currentMethodText.setText(paymentMethods.get(selectedIndex).getName());

            setCardFieldsVisible(paymentMethods.get(selectedIndex).hasCardFields());

            tickIcon.setVisibility(View.INVISIBLE);

        }

        // touch focus is re-enabled shortly after setup
        holderNameInput.setFocusableInTouchMode(false);

        // While touch focus is off, a tap cannot focus the card field, so cardNumberClearFocus
        // cannot wipe the freshly loaded number during setup.
        cardNumberInput.setFocusableInTouchMode(false);

        // The Handler is created on the thread running onActivityCreated, so the re-enable step
        // runs there after 250 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                PaymentInfoFragment.this.holderNameInput.setFocusableInTouchMode(true);

                PaymentInfoFragment.this.cardNumberInput.setFocusableInTouchMode(true);

            }

        }, 250);

    }

    /**
     * Returns the fixed log tag rather than the default class name with hash.
     */
    @Override
    public String toString() {

        return logTag;

    }

}
