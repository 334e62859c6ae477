/*
 * Handles the reply to a linked-profile detail request started by ProfileSpinnerListener. A
 * ProfileResponse with code 999 becomes AppUtils.userProfile and is applied to the booking form;
 * code -1 is dropped silently; any other code shows its message in a dialog when non-empty,
 * otherwise as a toast.
 */
package com.tornelix.gw.fragments;

import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ProfileResponse;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppUtils;

class ProfileLookupCallback implements ApiManager.ResultCallback {

    /**
     * Gives access to both the fragment and applyLinkedProfile.
     */
    final ProfileSpinnerListener spinnerListener;

    ProfileLookupCallback(ProfileSpinnerListener spinnerListener) {
        this.spinnerListener = spinnerListener;
    }

    @Override
    public void onResult(ApiResponse response) {

        // Ignore the result once the fragment has lost its activity
        if(spinnerListener.fragment.getActivity()==null)
            return;

        if(response.getResultCode() == 999){
            if(response instanceof ProfileResponse){

                AppUtils.userProfile = (ProfileResponse) response;
                spinnerListener.applyLinkedProfile(AppUtils.userProfile);
            }
        }else if(response.getResultCode() != -1){
            if (response.getMessage() != null && !response.getMessage().isEmpty())
                AppUtils.showMessageDialog(spinnerListener.fragment.getActivity(), "Book Ride", response.getMessage(), null);
            else
                AppUtils.showToast(spinnerListener.fragment.getActivity(), response.getMessage());
        }

    }
}
