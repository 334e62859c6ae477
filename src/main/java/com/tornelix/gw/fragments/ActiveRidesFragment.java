package com.tornelix.gw.fragments;

import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.MyActiveRidesActivity;
import com.tornelix.gw.activity.MyPastRidesActivity;
import com.tornelix.gw.model.DateRange;

import java.util.Calendar;

/**
 * Lists the user's active rides (list type 0) as PastRidesFragment lists the past ones. The
 * search window starts today and ends 90 days later, as on the locate-my-driver screen.
 */
public class ActiveRidesFragment extends PastRidesFragment {
	private final String fragmentName = "ActiveRidesFragment";

	public ActiveRidesFragment() {
		listType = 0;
		titleId = R.string.active_rides;
		screenName = "Active Rides";
	}

	/**
	 * Registers with MyActiveRidesActivity; a reload hides the empty view first.
	 */
	@Override
	void registerRefreshListener(final MyPastRidesActivity.RefreshListener listener) {
		Crashlytics.setString("Current Fragment", fragmentName);
		((MyActiveRidesActivity) getActivity()).setRefreshListener(new MyActiveRidesActivity.RefreshListener() {

			@Override
			public void onRefresh() {
				emptyView.setVisibility(View.GONE);
				listener.onRefresh();
			}
		});
	}

	@Override
	void adjustSearchWindow() {
		calendar = Calendar.getInstance();
		startDate = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		endDate = dateFormat.format(calendar.getTime());
		searchParams = new DateRange();
		searchParams.setStartDate(startDate);
		searchParams.setEndDate(endDate);
		searchParams.setDateType(1);
	}

	@Override
	public String toString() {
		return fragmentName;
	}
}
