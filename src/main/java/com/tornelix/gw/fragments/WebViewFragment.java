/*
 * Shows a web page whose address comes from the host activity's "url" extra, with the built-in
 * zoom controls on. The page is loaded in onCreateView, and onActivityCreated then sets the
 * default zoom on the same WebView.
 */
package com.tornelix.gw.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornelix.driverprovider.R;

public class WebViewFragment extends Fragment {
	private WebView webView;
	private View rootView = null;
	
	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	        
    		rootView = inflater.inflate(R.layout.web_view, null);

    		Intent intent = getActivity().getIntent();
    		String url = intent.getStringExtra("url");

    		// The extra defaults to 0 when absent, so the wide viewport is turned on only when the
    		// caller passes 8.
    		int activityId = intent.getIntExtra("activity", 0);

    		webView = (WebView) rootView.findViewById(R.id.webView1);
    		webView.getSettings().setBuiltInZoomControls(true);

    		if (activityId == 8)
    			webView.getSettings().setUseWideViewPort(true);
    		
    		webView.loadUrl(url);

    		return rootView;
	    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// webView is assigned in onCreateView(), so this must run after it.
    	webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}


}
