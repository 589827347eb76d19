/*
 * Sets the home screen's title and layout when it is created, and starts the calendar pager at the
 * present moment. On every resume it restores the drawer indicator, hides the bottom bar and
 * refreshes the points view.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarPager;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.views.user.UserPointsView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import org.joda.time.DateTime;

/**
 * The home screen: the user's points and the activity calendar, starting at the current month.
 */
public class DashboardParentFragment extends AppFragment {

    @PIView private UserPointsView userPointsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.menu_activity);
        mLayout = R.layout.fragment_dashboard;
    }

    @PIMethod
    private void setupCalendarPager(CalendarPager pager) {
        // DateTime.now() is read once, while the pager is set up during inflation.
        pager.setStart(DateTime.now());
    }

    @Override
    public void onResume() {
        super.onResume();
        // As a root screen it ignores "ShowBack" and always shows the drawer indicator.
        hideBackCaret();
        getMainActivity().hideBottomBar();
        userPointsView.refresh();
    }
}
