/*
 * Shows the company information page in a WebView and adds a contact action to the options menu.
 * onCreateView only inflates the layout and binds the WebView. onActivityCreated then gets the
 * AppState singleton, reads the page URL from it, sets up the WebView and loads the page. The
 * Contact us item reads the contact name and phone from that same AppState, so it relies on
 * onActivityCreated having assigned companyData first.
 */
package com.tornelix.gw.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

public class CompanyInfoFragment extends Fragment{
	
	private View rootView;
	private AppState companyData;
	private WebView webView;
	private String url;
	private String supportContact;
	
	private final String tag = "CompanyInfoFragment";
	
	public CompanyInfoFragment() {
	    rootView = null;
	    companyData = null;
	    webView = null;
	    url = null;
	    supportContact = null;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Inflated with no parent, so the container's layout parameters are not applied to the
		// root view.
		rootView = inflater.inflate(R.layout.company_info_web,null);  
		
		webView = (WebView) rootView.findViewById(R.id.webView_about_us);
		
		return rootView;  

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.company_info_menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
	        case R.id.contact_us:
	           // companyData is assigned in onActivityCreated(Bundle). It is null until that method has run.
	           AppUtils.showCallDialog(getActivity(), companyData.getContactName(), companyData.getContactPhone());
	           return true;
	        default:
	            return super.onOptionsItemSelected(menuItem);
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Crashlytics.setString("Current Fragment", "CompanyInfoFragment");
		
		// Without this the contact item from onCreateOptionsMenu is never shown.
		setHasOptionsMenu(true);
		
		getActivity().setTitle(getString(R.string.company_info));
		
		companyData = AppState.getInstance(getActivity());
		url = companyData.getCompanyInfoUrl();
		
		WebSettings webSettings = webView.getSettings();
		
        // A plain WebViewClient keeps links opening inside this WebView instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
		webSettings.setDefaultTextEncodingName("utf-8");
		 // The wide viewport together with an initial scale of 1, the smallest, opens the page
		 // zoomed out to its full width. Pinch zoom stays available while the on-screen zoom
		 // buttons are hidden.
		 webSettings.setBuiltInZoomControls(true);
		 webSettings.setDisplayZoomControls(false);
		 webSettings.setUseWideViewPort(true);
		 webView.setInitialScale(1);
		 webView.loadUrl(url);
		 supportContact = companyData.getContactPhone();
		 
	}
	
	@Override
    public String toString(){
    	return tag;
    } 
}
