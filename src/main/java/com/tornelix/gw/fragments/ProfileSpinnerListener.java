/*
 * Reacts to booker selection in a spinner of BookRideFragment and writes the outcome straight into
 * that fragment's fields and static AppUtils state. Position 0 books for the logged-in user,
 * position 1 leaves the name inputs empty, and higher positions pick a linked profile whose
 * details are fetched; ProfileLookupCallback then calls applyLinkedProfile with the reply.
 * firstSelectionPending is read while selecting and applying a profile, and cleared at the end of
 * every onItemSelected call.
 */
package com.tornelix.gw.fragments;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.Preferences;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.utils.AppUtils;

import java.util.Collections;

class ProfileSpinnerListener implements AdapterView.OnItemSelectedListener {
    private static final String API_KEY = "YOUR_API_KEY";

    final BookRideFragment fragment;

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * nameInput receives the first name and codeInput the last name of the chosen booker.
     */
    final EditText nameInput;
    final EditText codeInput;

    ProfileSpinnerListener(BookRideFragment fragment, EditText nameInput, EditText codeInput) {
        this.fragment = fragment;
        this.nameInput=nameInput; this.codeInput=codeInput;
    }

    /**
     * Replaces required fields and payment options with the profile's and sorts the options by
     * sort value. When firstSelectionPending is set, the first option after sorting becomes the
     * payment.
     */
    protected void applyLinkedProfile(ProfileResponse profile) {
        // Names are joined with ';' and split with limit -1, which keeps a trailing empty part:
        // 'Ann;' gives ['Ann', ''], so booker[1] exists even when the last name is empty.
        fragment.bookerName = profile.getPreferences().getFirstName() + ";" + profile.getPreferences().getLastName();
        String[] booker = fragment.bookerName.split(";", -1);
        nameInput.setText(booker[0]);
        codeInput.setText(booker[1]);

        fragment.requiredFields.clear();
        fragment.requiredFields.addAll(profile.getRequiredFields());
        fragment.paymentOptions.clear();
        fragment.paymentOptions.addAll(profile.getPaymentMethodConfigs());
        // The sorted list is then handed to AppUtils.userProfile as its payment method configs.
        Collections.sort(fragment.paymentOptions, new ProximityComparator(this));
        AppUtils.userProfile.setPaymentMethodConfigs(fragment.paymentOptions);
        // This branch reads element 0, so it relies on the profile having at least one payment
        // option.
        if(fragment.firstSelectionPending){
            fragment.paymentInfoText.setText(fragment.paymentOptions.get(0).getName());
            // A fresh empty payment method carries only the type id of the top option and becomes
            // the current one app-wide.
            fragment.paymentMethod = AppUtils.createEmptyPaymentMethod();
            fragment.paymentMethod.setPaymentMethodType(fragment.paymentOptions.get(0).getId());
            AppUtils.currentPaymentMethod = fragment.paymentMethod;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        fragment.selectedBookerIndex = pos;
        // Position 0 resets the selected and detailed profile and fills the inputs from the
        // logged-in user before calling loadProviderData.
        if (fragment.selectedBookerIndex == 0) {
            AppUtils.selectedProfile = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            fragment.bookingMode = 2;

            fragment.bookerName = fragment.appSettings.getUser().getFirstName() + ";" + fragment.appSettings.getUser().getLastName();
            String[] booker1 = fragment.bookerName.split(";", -1);
            nameInput.setText(booker1[0]);
            codeInput.setText(booker1[1]);

            fragment.loadProviderData();
        } else if (fragment.selectedBookerIndex == 1) {
            AppUtils.selectedProfile = new Preferences();
            AppUtils.userProfile = new ProfileResponse();
            fragment.bookingMode = 3;

            nameInput.setText("");
            codeInput.setText("");

            // bookerName is cleared only when firstSelectionPending is false at this point.
            if(!fragment.firstSelectionPending) fragment.bookerName = "";
        } else {
            fragment.bookingMode = 1;
            // Positions 0 and 1 are fixed entries, so pos 3 maps to linkedProfiles index 1.
            AppUtils.selectedProfile = AppUtils.linkedProfiles.get(pos-2);

            if(AppUtils.selectedProfile != null) Log.e("LinkedProfile", AppUtils.selectedProfile.getFirstName() + " " + AppUtils.selectedProfile.getLastName() + " " + AppUtils.selectedProfile.getProfileId());

            // The request carries the chosen linked profile and the fragment's session token; its
            // reply goes to a new ProfileLookupCallback.
            GetLinkedProfileDetailRequest profileData = new GetLinkedProfileDetailRequest();
            profileData.setApiKey(API_KEY);
            profileData.setSessionToken(fragment.sessionToken);
            profileData.setLinkedProfile(AppUtils.selectedProfile);

            fragment.rideService.getLinkedProfileDetail(fragment.getActivity(), new ProfileLookupCallback(this), profileData);
        }
        // Cleared after every selection, whichever branch ran.
        fragment.firstSelectionPending = false;
    }
}
