/*
 * Single-choice dialog that lists favorite locations by label and reports the chosen list index to
 * a SelectionListener when OK is pressed. The caller passes the locations and the listener to the
 * two-argument constructor, which builds the label array at once. The caller must also set an
 * arguments bundle holding the "position" to preselect. Cancel closes the dialog without calling
 * the listener, and tapping a row only moves the check mark.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.model.Location2;

import java.util.List;

@SuppressLint("ValidFragment")
public class FavoriteLocationDialogFragment extends DialogFragment {

	/**
	 * Receives an index into the locations list given to the constructor, because the labels are
	 * built in that same order.
	 */
	public interface SelectionListener {
		public void onItemSelected(int position);
	}

	private SelectionListener selectionListener = null;
	private List<Location2> locations = null;
	private String[] locationNames = null;

	public FavoriteLocationDialogFragment() {
	}

	public FavoriteLocationDialogFragment(List<Location2> locations,
			SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
		this.locations = locations;
		locationNames = getLocationNames();
	}

	/**
	 * Builds one label per location in list order, so array index i is location i. An empty list
	 * gives an empty array, and a null list throws a NullPointerException at size().
	 */
	public String[] getLocationNames() {
		String[] locationNames = new String[locations.size()];

		for (int i = 0; i < locations.size(); i++) {
			locationNames[i] = locations.get(i).getLabel();
		}

		return locationNames;
	}

	/**
	 * Reads the checked row when OK is pressed, not when a row was tapped. If no row is checked,
	 * the ListView reports -1 (ListView.INVALID_POSITION), and that value is passed on unchanged.
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			int selectedItem = alertDialog.getListView()
					.getCheckedItemPosition();
			selectionListener.onItemSelected(selectedItem);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system recreates has lost its locations and listener, so it closes.
		if (locations == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		// getArguments() must not be null here; a missing "position" key yields 0, which
		// preselects the first row.
		int position = args.getInt("position");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		TextView title = new TextView(getActivity());
		title.setText(getString(R.string.favorite_locations));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources()
				.getDimension(R.dimen.main_menu_actionbar_title_textsize));
		builder.setCustomTitle(title);
		builder.setSingleChoiceItems(locationNames, position, null);
		builder.setPositiveButton("OK", clickListener);
		builder.setNegativeButton("Cancel", null);

		return builder.create();
	}
}
