package com.tornelix.gw.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornelix.driverprovider.R;

/**
 * Loads the "url" intent extra into a WebView with built-in zoom controls.
 */
public class WebViewFragment extends g {
	private WebView webView;
	private View rootView = null;
	
	@Override
	    public View a(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	super.a(savedInstanceState);
	        
    		rootView = inflater.inflate(R.layout.web_view, null);

    		Intent intent = m().getIntent();
    		String url = intent.getStringExtra("url");

    		int activityId = intent.getIntExtra("activity", 0);

    		webView = (WebView) rootView.findViewById(R.id.webView1);
    		webView.getSettings().setBuiltInZoomControls(true);

    		// A wide viewport is used only when the "activity" extra is 8. A missing extra counts
    		// as 0.
    		if (activityId == 8)
    			webView.getSettings().setUseWideViewPort(true);
    		
    		webView.loadUrl(url);

    		return rootView;
	    }
	
	@Override
	public void d(Bundle savedInstanceState) {
    	super.d(savedInstanceState);
    	
    	// webView is assigned in a(), so this must run after it.
    	webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	}


}
