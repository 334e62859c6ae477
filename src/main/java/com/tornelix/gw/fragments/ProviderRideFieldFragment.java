/*
 * Builds a form of ride fields at runtime from the field definitions held by AppState, sorted by
 * id, with one row per field. Rows with a nonzero input type show a tappable value label, and rows
 * with input type 0 show an inline EditText with a clear icon. Tapping a label row either opens
 * ProviderRideFieldListActivity for a result (display types 0 and 1) or, for display type 2, loads
 * a pick list through ApiManager into the hidden spinner. Either path writes the chosen text into
 * the label with the same tag and records its key in fieldKeys. On save, collectValues rebuilds
 * fieldValues from the views, validate checks it, and the list is returned to the caller as
 * "prfList".
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.ProviderRideFieldListActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.GroupList;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.ProviderSettings;
import com.tornelix.gw.model.RequiredField;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.utils.ApiManager;
import com.tornelix.gw.utils.AppState;
import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ProviderRideFieldFragment extends Fragment {
	private final String fragmentTag = "ProviderRideFieldFragment";

private ApiManager fieldApi = null;

private String sessionToken = null;

private View rootView = null;

private AppState appState = null;

/**
 * Field definitions from AppState, sorted by id. rowClickListener reads this list at index (row id
 * - 1), so ids must run 1, 2, 3… in sorted order. For example, the row with id 3 reads element 2.
 */
private ArrayList<RequiredField> rideFields = null;

private LinearLayout fieldContainer = null;

private Spinner pickSpinner = null;

private ArrayAdapter<String> pickAdapter = null;

/**
 * Value labels of the pick-type rows, matched to fields by a tag equal to the field's tag name.
 */
private ArrayList<TextView> textViews = null;

/**
 * Inline editors of the typed rows (input type 0), tagged with the field's tag name like the
 * labels.
 */
private ArrayList<EditText> editTexts = null;

/**
 * Starts empty, or holds the caller's "prfList" so the rows can be prefilled; collectValues later
 * clears it and refills it with the current screen values.
 */
private ArrayList<RideField> fieldValues = null;

private ArrayList<View> allViews = null;

/**
 * Items of the most recently loaded pick list; apiCallback clears and refills it on each response.
 */
private ArrayList<PickListItem> pickItems = null;

/**
 * The pick-list key of the value chosen for each field, by tag name; collectValues sends it with
 * the value.
 */
private HashMap<String, String> fieldKeys = new HashMap<String, String>();

/**
 * The row tapped for a display-type-2 field. The spinner listener copies its selection into views
 * whose tag equals this row's tag.
 */
private View pendingView = null;

/**
 * Read from the "isOnlyViewRide" extra; it controls whether editors are disabled and whether
 * arrows or clear icons are shown.
 */
private boolean viewOnly = false;

/**
 * Read from "isFromBookRide"; when true, buildFieldViews skips all editor-disabling logic.
 */
private boolean fromBookRide = false;

/**
 * Provider settings from AppState. An edit mode of 1 makes typed fields read-only, and an edit
 * mode of 0 allows the clear icon.
 */
private ProviderSettings viewPolicy = null;

/**
 * Finds the tapped row's field through its view id, then branches on display type; a display type
 * other than 0, 1 or 2 does nothing.
 */
private View.OnClickListener rowClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		
		RequiredField field = new RequiredField();
		field = rideFields.get(v.getId() - 1);
		String tagName = field.getTagName().toString(); 
		switch(field.getDisplayType()){
		case 0:
			// Only display type 0 passes the caption, which the list screen uses in its title.
			Intent i = new Intent(getActivity(), ProviderRideFieldListActivity.class);
			i.putExtra("display_type", field.getDisplayType());
			i.putExtra("caption", field.getCaption());
			i.putExtra("tag_name", field.getTagName());
			getActivity().startActivityForResult(i, 1357);
			break;
		case 1:
			Intent intent = new Intent(getActivity(), ProviderRideFieldListActivity.class);
			intent.putExtra("display_type", field.getDisplayType());
			intent.putExtra("tag_name", field.getTagName());
			getActivity().startActivityForResult(intent, 1357);
			break;
		case 2:
			// pendingView is assigned after the request is sent. The callback reads it only once
			// the user picks from the spinner it opens.
			fieldApi.getUserRideFieldPickList(getActivity(), apiCallback, "API_KEY_PLACEHOLDER", sessionToken, tagName);
			pendingView = v;
		}
    }
};


/**
 * Rebuilds pickItems from the response. Result code 999 with a GroupList adds its groups, 999 with
 * any other response type adds one blank item, and any other code leaves the list empty. The
 * labels are then sorted alphabetically, bound to the spinner, and the dropdown is opened with
 * performClick.
 */
private ApiManager.ResultCallback apiCallback = new ApiManager.ResultCallback() {
    @Override
    public void onResult(ApiResponse result) {
    	ArrayList<String> labels = new ArrayList<String>();
    			
        if(pickItems != null)
        	pickItems.clear();
        Context ctx = getActivity();
    	
        // The fragment may be detached when the response arrives; returning here avoids touching
        // views with no activity.
        if (ctx == null) {
    		return;
    	}
    	
        if(pickItems == null)
        	pickItems = new ArrayList<PickListItem>();
        
        if(result.getResultCode() == 999) {
        	
        	if(result instanceof GroupList) {
        		GroupList list = (GroupList)result;
        		
        		if(list.getGroups().size() > 0) {
        			pickItems.addAll(list.getGroups());
        		} 
        	} else {
        		PickListItem i = new PickListItem();
        		pickItems.add(i);
        	}
        } 
        
        for(PickListItem item: pickItems) {
        	labels.add(item.getName());
        }
        
        Collections.sort(labels);
        
        pickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels);
        pickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        pickSpinner.setAdapter(pickAdapter);
        // The chosen label's key is found by comparing names, so if two items share a name, the id
        // of the later one in pickItems wins.
        pickSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if(pendingView != null) {
					
					for(EditText t: editTexts) {						
						if(t.getTag().equals(pendingView.getTag()))
							t.setText("here");
					}
					
					for(TextView t: textViews) {
						
						if(t.getTag().equals(pendingView.getTag()))
							t.setText((String)pickSpinner.getSelectedItem());
					}

					for (PickListItem item : pickItems) {
						if (item.getName().equals(pickSpinner.getSelectedItem()))
							fieldKeys.put((String) pendingView.getTag(), item.getId());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
        	
		});
        
        pickSpinner.performClick();        
    }
};


/**
 * Handles the list screen's reply. On RESULT_OK with a tag name, the label with that tag shows
 * "value" and its normal color. The key is then taken from the returned "prfList" entry whose
 * value text equals the choice; if several entries match, the last one wins.
 */
private ProviderRideFieldActivity.ActivityResultListener activityResultListener = new ProviderRideFieldActivity.ActivityResultListener() {
	
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			String tagName = data.getStringExtra("tag_name");
			
			if(tagName != null) {
				for (TextView t: textViews) {
					try {
						if(t.getTag().equals(tagName)) {
							t.setText(data.getStringExtra("value"));
							t.setTextColor(Color.parseColor("#003366"));
						}
					} catch (NullPointerException e) {
						// A label with no tag makes getTag().equals throw; each such label
						// produces this dialog.
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString() , "Value was not saved", null);
					}
				}
				for (RideField r : (ArrayList<RideField>) data.getSerializableExtra("prfList")) {
					if (r.getFieldValue().equals(data.getStringExtra("value")))
						fieldKeys.put(tagName, r.getFieldKey());
				}
			}
		}
	}
};

/**
 * Runs two passes over rideFields in sorted order. The first flags required fields whose collected
 * value is empty. The second flags fields with a non-empty validation pattern whose value fails
 * String.matches, which must match the whole string: with pattern "[0-9]{5}", "1234a" fails and
 * "12345" passes. The first failure shows one dialog and returns false, so the user sees one
 * problem at a time.
 */
private boolean validate(){
	
	for (RequiredField rideField : rideFields) {
	  if(rideField.isRequired()){
		String fieldTagName;
		 fieldTagName= rideField.getTagName();
		 for (RideField ridefield : fieldValues){
			 if(ridefield.getTagName() == fieldTagName && (ridefield.getFieldValue().toString()).equals(""))
			 {
				 AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), "Please fill in a value for "+ rideField.getCaption(), null);
				 return false;
			}
		 }
	  }
	}
	
	// values must match the field's validation pattern, if it has one
	for (RequiredField rideField : rideFields) {
	  if(rideField.getValidationPattern() != null && !rideField.getValidationPattern().equals("")){
		String fieldTagName;
		String pattern;
		fieldTagName= rideField.getTagName();
		pattern=rideField.getValidationPattern();
		 for (RideField ridefield : fieldValues){
			 if(ridefield.getTagName() == fieldTagName && !(ridefield.getFieldValue().matches(pattern)))
			 {
				 // If showing the field's own validation message throws NullPointerException, a
				 // message built from the caption is shown instead.
				 try {
					 AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), rideField.getValidationMessage(), null);
					}
					 catch (NullPointerException e) {
						 AppUtils.showMessageDialog(getActivity(),getActivity().getTitle().toString(), 
								 "Format of "+rideField.getCaption()+" is not valid", null);
					}
					 return false;
			}
		 }
	  }
	}
	return true;
}
/**
 * Appends one row per field to fieldContainer in rideFields order. The value shown follows this
 * precedence: the hint ("optional" or "required"), then any default value, then any matching entry
 * in fieldValues, with the last match winning. Required fields get a red caption.
 */
private void buildFieldViews() {

	for (final RequiredField rideField : rideFields) {
		final String pattern = rideField.getValidationPattern();
		if(rideField.getInputType() != 0) {
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, 1, 0, 0);
	
			final LinearLayout rowLayout = new LinearLayout(getActivity());
			rowLayout.setLayoutParams(rowParams);
			rowLayout.setBackgroundResource(R.drawable.white_background);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setBaselineAligned(true);
			// The tag and id tie the row back to its field: the tag is used for matching values,
			// and the id is used by rowClickListener's index lookup.
			rowLayout.setTag(rideField.getTagName());
			rowLayout.setId(rideField.getId());
			rowLayout.setOnClickListener(rowClickListener);
	
			// Second level of the row is another linear layout
			LinearLayout.LayoutParams nestLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			nestLayoutParams.weight = 1;
			nestLayoutParams.topMargin = 1;
	
			final LinearLayout centerLayout = new LinearLayout(getActivity());
			centerLayout.setLayoutParams(nestLayoutParams);
			centerLayout
					.setBackgroundResource(R.drawable.white_background);
			centerLayout.setOrientation(LinearLayout.VERTICAL);
			rowLayout.addView(centerLayout);
	
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			labelParams.setMargins(16, 4, 16, 2);
	
			final TextView valueLabel = new TextView(getActivity());
			if (rideField.isRequired()) {
				valueLabel.setTextColor(getResources().getColor(
						R.color.red));
			}
			valueLabel.setLayoutParams(labelParams);
			valueLabel.setGravity(Gravity.CENTER_VERTICAL);
			valueLabel.setText(rideField.getCaption());
			valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.text_size_larger));
			valueLabel.setPadding(0, 0, 0, 15);
			valueLabel.setTypeface(null, Typeface.BOLD);
			centerLayout.addView(valueLabel);
	
			LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			valueParams.setMargins(16, 4, 16, 2);
	
			final TextView valueField = new TextView(getActivity());
			valueField.setLayoutParams(valueParams);
			valueField.setGravity(Gravity.CENTER_VERTICAL);
			valueField.setTextColor(Color.parseColor("#003366"));
			valueField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.text_size_location_data));
			valueField.setPadding(20, 0, 0, 12);
			valueField.setTypeface(null, Typeface.BOLD);
			valueField.setHint("optional");
			valueField.setTag(rideField.getTagName());
			if (rideField.isRequired()) {
				valueField.setHint("required");
			}
			if (rideField.getDefaultValue() != "" && rideField.getDefaultValue() != null) { 
				valueField.setText(rideField.getDefaultValue());
			}
			
			for (RideField r : fieldValues) {
				try {
					if (r.getTagName().equals(rideField.getTagName()) && r.getFieldValue() != null) {
						valueField.setText(r.getFieldValue());
						// Restoring the saved key means an unchanged pick is still sent with its
						// key when collectValues runs.
						fieldKeys.put(r.getTagName(), r.getFieldKey());
					} 
				} catch (NullPointerException e) {}
			}			
			allViews.add(valueField);
			textViews.add(valueField);
	
			centerLayout.addView(valueField);
	
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			imageLayoutParams.weight = 0;
			imageLayoutParams.rightMargin = 23;
	
			ImageView arrow = new ImageView(getActivity());
			arrow.setLayoutParams(imageLayoutParams);
			arrow.setImageResource(R.drawable.arrow);
			arrow.setBaselineAlignBottom(true);
	
			// The arrow is added when viewOnly is set and the edit mode is 0, or when reading the
			// edit mode throws.
			try {
				if(viewOnly == true && viewPolicy.getFieldEditMode() == 0) {
					rowLayout.addView(arrow);
				}
			} catch (Exception e) {
				rowLayout.addView(arrow);
			}
	
			fieldContainer.addView(rowLayout);
		} else {
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, 1, 0, 0);
	
			LinearLayout rowLayout = new LinearLayout(getActivity());
			rowLayout.setLayoutParams(rowParams);
			rowLayout.setBackgroundResource(R.drawable.white_background);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setBaselineAligned(true);
			rowLayout.setTag(rideField.getTagName());
			rowLayout.setId(rideField.getId());	
	
			// Second level of the row is another linear layout
			LinearLayout.LayoutParams nestLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			nestLayoutParams.weight = 1;
			nestLayoutParams.topMargin = 1;
	
			final LinearLayout centerLayout = new LinearLayout(getActivity());
			centerLayout.setLayoutParams(nestLayoutParams);
			centerLayout
					.setBackgroundResource(R.drawable.white_background);
			centerLayout.setOrientation(LinearLayout.VERTICAL);
			rowLayout.addView(centerLayout);
	
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			labelParams.setMargins(16, 4, 16, 2);
	
			TextView valueLabel = new TextView(getActivity());
			if (rideField.isRequired()) {
				valueLabel.setTextColor(getResources().getColor(
						R.color.red));
			}
			valueLabel.setLayoutParams(labelParams);
			valueLabel.setGravity(Gravity.CENTER_VERTICAL);
			valueLabel.setText(rideField.getCaption());
			valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.text_size_larger));
			valueLabel.setTypeface(null, Typeface.BOLD);
			centerLayout.addView(valueLabel);
	
			LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			editParams.setMargins(16, 4, 16, 2);
	
			final EditText valueField = new EditText(getActivity());
			valueField.setLayoutParams(editParams);
			valueField.setGravity(Gravity.CENTER_VERTICAL);
			valueField.setTextColor(Color.parseColor("#003366"));
			valueField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.text_size_location_data));
			valueField.setTypeface(null, Typeface.BOLD);
			valueField.setHint("optional");
			valueField.setTag(rideField.getTagName());
			valueField.setBackgroundColor(Color.TRANSPARENT);
			
			// A form opened from booking stays editable. Otherwise, either viewOnly or an edit
			// mode of 1 makes the field read-only.
			if(fromBookRide != true){		
				if ((viewOnly == true)) {
					valueField.setEnabled(false);
					valueField.setFocusable(false);
				}	
				
				if ((viewPolicy.getFieldEditMode() == 1)) {
					valueField.setEnabled(false);
					valueField.setFocusable(false);
				} 
			}
			
			// Recolors the text on every change: red while it fails the whole-string pattern
			// match, and normal once it matches. For example, with "\\d+", "12a" turns red and
			// "12" does not.
			if (pattern != null){
			//add text watcher logic only if the field has a validation pattern
			valueField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					//change color to red if the text does not match the validation pattern
					if (!(valueField.getText().toString() != "") || (valueField.getText().toString()).matches(pattern)) {
						valueField.setTextColor(Color.parseColor("#003366"));						
					} else {
						valueField.setTextColor(getResources().getColor(	R.color.red));
					}
				}
			});
		}
			if (rideField.isRequired()) {
				valueField.setHint("required");
			}
			
			if (rideField.getDefaultValue() != "" && rideField.getDefaultValue() != null) { 
				valueField.setText(rideField.getDefaultValue());
			}
			
			for (RideField r : fieldValues) {
				try {
					if (r.getTagName().equals(rideField.getTagName()) && r.getFieldValue() != null) {
						valueField.setText(r.getFieldValue());
					} 
				} catch (NullPointerException e) {}
			}
			
			allViews.add(valueField);
			editTexts.add(valueField);				
			centerLayout.addView(valueField);
	
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			imageLayoutParams.weight = 0;
			imageLayoutParams.rightMargin = 23;
		
			final ImageView clearIcon = new ImageView(getActivity());
			clearIcon.setLayoutParams(imageLayoutParams);
			clearIcon.setImageResource(R.drawable.x_icon);	
			clearIcon.setVisibility(View.GONE);				
				
			// The clear icon starts visible only when the default or saved value left text in the
			// field.
			if (valueField.getText().length() != 0) {
				clearIcon.setVisibility(View.VISIBLE);	
			} 
			clearIcon.setBaselineAlignBottom(true);
			
			clearIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					valueField.setText("");
				}
			});
			
			// The clear icon is attached only when the field is editable in view terms: not
			// view-only and an edit mode of 0.
			if(viewOnly != true && viewPolicy.getFieldEditMode() == 0) {
				rowLayout.addView(clearIcon);
			}	
			
			// Shows the clear icon on any text change and hides it when the text becomes empty,
			// including after the icon itself sets "".
			valueField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					clearIcon.setVisibility(View.VISIBLE);
					if(valueField.getText().length() == 0){
						clearIcon.setVisibility(View.GONE);
					} 
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {	
				}
			});
		
			fieldContainer.addView(rowLayout);
		} 
	}
}

/**
 * Rebuilds fieldValues from the views: all editors first, then all labels, each with its tag name
 * and current text. Labels also carry their fieldKeys entry as id, which is null when no key was
 * recorded. Hint text is not part of getText, so an untouched field collects as "", which validate
 * treats as missing when the field is required. pickItems is emptied as well.
 */
private void collectValues() {
	fieldValues.clear();
	pickItems.clear();
	
	for (EditText r: editTexts) {
		
		RideField rf = new RideField();
		rf.setTagName(r.getTag().toString());
		rf.setFieldValue(r.getText().toString());
		fieldValues.add(rf);
	}
	
	for (TextView t: textViews) {
		RideField rf = new RideField();
		rf.setTagName(t.getTag().toString());
		rf.setFieldValue(t.getText().toString());
		rf.setId(fieldKeys.get(rf.getTagName()));
		fieldValues.add(rf);
	}
}

/**
 * Inflates the layout, finds the row container and the spinner, and creates the empty lists, a
 * placeholder pendingView and default settings that onActivityCreated then fills or replaces. The
 * cast requires the host to be ProviderRideFieldActivity; any other host throws
 * ClassCastException.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Crashlytics.setString("Current Fragment", fragmentTag);
	
	((ProviderRideFieldActivity)getActivity()).setResultListener(activityResultListener);
	((ProviderRideFieldActivity)getActivity()).setResultListener(activityResultListener);
	
	rootView = inflater.inflate(R.layout.provider_fields_layout, null);
	fieldContainer = (LinearLayout) rootView.findViewById(R.id.llPFMain);
	pickSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
	
	fieldValues = new ArrayList<RideField>();
	allViews = new ArrayList<View>();
	pickItems = new ArrayList<PickListItem>();
	textViews = new ArrayList<TextView>();
	editTexts = new ArrayList<EditText>();
	pendingView = new View(getActivity());
	viewPolicy = new ProviderSettings();

	return rootView;
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
}

//Handle options menu
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	inflater.inflate(R.menu.save_menu, menu);
	super.onCreateOptionsMenu(menu, inflater);
}

/**
 * On save, a validation failure leaves the screen open with the dialog validate already showed. On
 * success, fieldValues goes back as "prfList" with RESULT_OK and the activity finishes. All items
 * still reach super.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
	switch (item.getItemId()) {
	case R.id.menu_save:
		collectValues();
		if ( validate() == true ) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("prfList", fieldValues);
			Intent i = new Intent();
			i.putExtras(bundle);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	}
	
	return super.onOptionsItemSelected(item);
}

/**
 * Loads the session token (empty when none is stored), the provider settings and the field
 * definitions, then reads the optional intent extras. It sorts the fields and builds the rows
 * last, because buildFieldViews reads fieldValues, viewOnly, fromBookRide and viewPolicy.
 */
@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	
	SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE"
			+ getString(R.string.app_name), android.content.Context.MODE_PRIVATE);
	
	fieldApi = ApiManager.getInstance();
	appState = AppState.getInstance(getActivity());
	
	viewPolicy = appState.getProviderSettings();
	sessionToken = prefs.getString("SESSION_TOKEN", "");
	
	setHasOptionsMenu(true);
	
	rideFields = appState.getRequiredFields();
	
	String title;
	
	try {
		// Missing extras or a missing "title" throw NullPointerException, and the activity title
		// is left unchanged.
		title = (String) getActivity().getIntent().getExtras().get("title").toString();
		getActivity().setTitle(title);
	} catch (NullPointerException n) {
		// no title passed in
	}
	
	Bundle bundle = getActivity().getIntent().getExtras();			
	
	if (getActivity().getIntent().hasExtra("prfList")) {
		fieldValues = (ArrayList<RideField>) bundle.getSerializable("prfList");
	}
	
	if (getActivity().getIntent().hasExtra("prfPickList")) {
		pickItems = (ArrayList<PickListItem>) bundle.getSerializable("prfPickList");
	}	
	
	if (getActivity().getIntent().hasExtra("isOnlyViewRide")) {
		viewOnly = (Boolean)bundle.getSerializable("isOnlyViewRide");
	}	
	
	if (getActivity().getIntent().hasExtra("isFromBookRide")) {
		fromBookRide = (Boolean)bundle.getSerializable("isFromBookRide");
	}	
	
	// Sorts ascending by numeric id, so ids 3, 1, 2 become 1, 2, 3; this is the order the rows are
	// built in and that rowClickListener's index lookup expects.
	Collections.sort(rideFields, new Comparator<RequiredField>() {
		public int compareById(RequiredField field1, RequiredField field2) {
			return Double.compare(field1.getId(), field2.getId());
		}
		@Override
		public int compare(RequiredField a, RequiredField b) {
			return compareById(a, b);
		}
	});
	
	buildFieldViews();
}

@Override
public String toString() {
	return fragmentTag;
}

}
