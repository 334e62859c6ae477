/*
 * Shows one ride field's pick list and returns the user's choice to the caller. onActivityCreated
 * reads the tag name, caption and display type from the intent and requests the list through
 * ApiManager. fetchCallback fills pickItems, and populateList shows the sorted names while
 * recording each item as a RideField in selectedValues. Tapping a row returns the chosen text, the
 * tag name, the items and selectedValues with RESULT_OK, then finishes. onCreateView must run
 * first, since populateList uses the list view and selectedValues it creates.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GroupList;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.utils.ApiManager;

import java.util.ArrayList;
import java.util.Collections;

public class ProviderRideFieldListFragment extends Fragment { 
	private final String tag = "ProviderRideFieldListFragment";
	
	private View rootView = null; 
	
	private ApiManager fieldApi = null;
	
	private String sessionToken = null;
	
	private ArrayAdapter<String> adapter = null; 
	
	private ArrayList<PickListItem> pickItems = null;
	
	private ArrayList<RideField> selectedValues = null;
	
	private int displayType = 0;
	
	private String tagName = "";
	
	private String caption = "";
	
	private ArrayList<String> labels = null;
	
	private ListView listView = null;
	
	private TextView emptyView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView = inflater.inflate(R.layout.list_view, null);
		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		selectedValues = new ArrayList<RideField>();
		
		return rootView;
	}

	/**
	 * Result code 999 with a GroupList adds its groups, 999 with any other response type adds one
	 * blank item, and any other code adds nothing; every display type ends in populateList.
	 */
	private ApiManager.ResultCallback fetchCallback = new ApiManager.ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
		

			if (getActivity() == null) {
				return;
			}

			if (pickItems == null) {
				pickItems = new ArrayList<PickListItem>();
			}

			if (result.getResultCode() == 999) {

				if (result instanceof GroupList) {
					GroupList list = (GroupList) result;

					if (list.getGroups().size() > 0) {
						pickItems.addAll(list.getGroups());
					}
				} else {
					PickListItem i = new PickListItem();
					pickItems.add(i);
				}
			}
			
			if (displayType == 0) 
				populateList();
			else 
				refreshList();
		}
	};
	
	protected void refreshList() {
		populateList();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			
			// The cast holds because simple_list_item_1 rows are TextViews.
			TextView tv = (TextView) view;
			Bundle bundle = new Bundle();			
			bundle.putSerializable("prfPickList", pickItems);
			
			Bundle values = new Bundle();
			values.putSerializable("prfList", selectedValues);
			
			Intent i = new Intent();
			i.putExtra("value",tv.getText());
			i.putExtra("tag_name", tagName);
			i.putExtras(bundle);
			i.putExtras(values);
			
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
			
		}
		
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		fieldApi = ApiManager.getInstance();

		try {
			tagName = (String) getActivity().getIntent().getExtras().get("tag_name");
			caption = (String) getActivity().getIntent().getExtras().get("caption");
			// A missing display type reads as 0. With no extras at all, the tag name is empty and
			// the caption stays unset.
			displayType = getActivity().getIntent().getIntExtra("display_type", 0);
		} catch(NullPointerException n) {
			displayType = 0;
			tagName = "";
		}
		
		getActivity().setTitle("Select " + caption);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE"
				+ getString(R.string.app_name), android.content.Context.MODE_PRIVATE);
		
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		pickItems = new ArrayList<PickListItem>();
		
		fieldApi.getUserRideFieldPickList(getActivity(), fetchCallback, "API_KEY_PLACEHOLDER", sessionToken, tagName);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
	}
	
	/**
	 * Labels are sorted but selectedValues keeps response order, so the caller must match the
	 * choice by value text, not by position. For example, "Zeta" then "Alpha" display as Alpha,
	 * Zeta while selectedValues keeps Zeta first.
	 */
	private void populateList() {
		
		labels = new ArrayList<String>();
		
		for (PickListItem _pickItem :  pickItems) 
		{
			RideField r = new RideField();	
			labels.add(_pickItem.getName());
			r.setId(_pickItem.getId());
			r.setFieldValue(_pickItem.getName());
			r.setTagName(tagName);
			selectedValues.add(r); 
		}
		
		Collections.sort(labels);
		adapter.addAll(labels);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setEmptyView(emptyView);
	}
	
	@Override
	public String toString() {
		return tag;
	}

}
