/*
 * Builds four settings rows from string resources and shows them through SettingsAdapter in the
 * shared list layout. The home button opens or closes the host activity's navigation drawer.
 */
package com.tornelix.gw.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.adapter.SettingsAdapter;
import com.tornelix.gw.entity.MainMenuEntry;

import java.util.ArrayList;

/**
 * The settings menu. Its rows are in the order of SettingsActivity.showScreen, which a row tap
 * calls with the row's position: general settings, change password, favourite locations and
 * payment methods.
 */
public class SettingsFragment extends Fragment {
	private View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for onActivityCreated, which fills the list once the activity exists.
		rootView = inflater.inflate(R.layout.list_view, null);
		return rootView;
	}

	/**
	 * Title and snippet come from string resources and the font colour from app_font_color; the
	 * icon stays a name string.
	 */
	private MainMenuEntry createRow(int titleId, String iconName, int snippetId) {
		MainMenuEntry row = new MainMenuEntry();
		row.setTitle(getString(titleId));
		row.setIconName(iconName);
		row.setFontColor(getString(R.string.app_font_color));
		row.setSnippet(getString(snippetId));
		return row;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onOptionsItemSelected to receive the home item.
		setHasOptionsMenu(true);
		getActivity().setTitle(R.string.my_info);

		// Adding, removing or reordering rows shifts which screen each position opens.
		ArrayList<MainMenuEntry> rows = new ArrayList<>();
		rows.add(createRow(R.string.info_general, "settings", R.string.info_general_snippet));
		rows.add(createRow(R.string.change_password, "ic_password", R.string.change_password_snippet));
		rows.add(createRow(R.string.favorite_locations, "ic_address", R.string.favorite_locations_snippet));
		rows.add(createRow(R.string.my_payment_methods, "ic_payment", R.string.my_payment_methods_snippet));
		((ListView) rootView.findViewById(android.R.id.list)).setAdapter(new SettingsAdapter(getActivity(), rows, getResources()));
		// Hidden because the list always has four rows.
		rootView.findViewById(R.id.emptyResults).setVisibility(View.GONE);
	}

	/**
	 * Home (drawn as the menu icon by SettingsActivity) toggles the screen's navigation drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
			// When the drawer is open, closeDrawers closes every drawer of the layout, not only
			// the start one.
			if (!drawerLayout.isDrawerOpen(Gravity.START))
				drawerLayout.openDrawer(Gravity.START);
			else
				drawerLayout.closeDrawers();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
