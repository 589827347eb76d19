package com.jallafen.android.common.calendar;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.endlessviews.EndlessVerticalViewPager;
import com.fuzz.android.util.FZLog;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

/**
 * Hosts an endless vertical month pager and forwards its cell and page events. Once page changes
 * settle, it loads logged workouts and scheduled events into CalendarCache.
 */
public class CalendarPager extends FrameLayout implements CalendarAdapter.OnCellClickListener, ISelectAdapter, ViewPager.OnPageChangeListener, CalendarView.OnDifferentMonthChangeListener {

    private DateTime mStartMonth, mCurrentMonth;

    private EndlessVerticalViewPager mCalendarPager;
    private EndlessCalendarViewAdapter mCalendarAdapter;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    
    private Handler debouncer = new Handler();
    private int mCurrentViewPagerState = ViewPager.SCROLL_STATE_IDLE;
    
    public CalendarPager(Context context) {
        super(context);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    private void setupUI(Context context) {
        // Height fits six rows of day cells plus 43dp.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (CalendarView.sCellHeight * 6) + DeviceInfo.dip(43, context)
        );
        // The negative margin pulls the pager up by 45dp over whatever sits above it.
        params.topMargin = DeviceInfo.dip(45, context) * -1;

        mCalendarPager = new EndlessVerticalViewPager(context);

        mCalendarPager.setLayoutParams(params);
        mCalendarPager.setOnPageChangeListener(this);

        addView(mCalendarPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public DateTime getStart() {
        return mCalendarAdapter.getStart();
    }

    public void setStart(DateTime startDateTime) {
        // The first call builds the adapter. Later calls only move its current day and keep the
        // same adapter. getStart, getSelectDay, setSelectDay, refresh and setCurrentDay all need
        // this to have run once.
        if (mCalendarAdapter == null) {
            mCalendarAdapter = new EndlessCalendarViewAdapter(mCalendarPager, startDateTime, this);
        } else {
            mCalendarAdapter.setCurrentDay(startDateTime);
        }

        // Base date for mCurrentMonth in onPageChangedDebounced. Only its month is replaced there.
        mStartMonth = startDateTime;
        mCalendarAdapter.setOnDifferentMonthChangeListener(this);

        mCalendarPager.setAdapter(mCalendarAdapter);

        // re-layout the pager after a short delay
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCalendarPager.requestLayout();
            }
        }, 1000);
    }


    /**
     * Cell Event handlers
     */
    @Override
    public void onCellClick(CalendarCellView cellView, int row) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cellView, row);
        }
    }

    /**
     * ISelectAdapter Interface methods
     */
    @Override
    public boolean setSelectDay(DateTime select) {
        mCalendarAdapter.setSelectDay(select);

        // Always reports false, whatever day was selected.
        return false;
    }

    public DateTime getSelectDay() {
        return mCalendarAdapter.getSelectDay();
    }

    /**
     * Page Change Listener Interface
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged(position);
    }
    
    /**
     * Debounces page selection so that the month's workouts and events are only
     * loaded once the page changes have settled, not on every intermediate selection.
     */
    private void onPageChanged(int newPage) {
    	if (debouncer == null) return;
    	
    	// Dropping every pending callback means only the last selection within 200ms triggers a
    	// load.
    	debouncer.removeCallbacksAndMessages(null);
    	debouncer.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageChangedDebounced(newPage);
			}
    	}, 200);
    }
    
    /**
     * Debounced call for onPageChanged. Fires off the workout and calendar event
     * API calls for the selected month.
     */
    private void onPageChangedDebounced(int newPage) {
    	// wait until the logged in user is available
    	if (User.currentUser() == null) {
    		return;
    	}

    	// The page index offset by the adapter's starting index is treated as a month of year,
    	// e.g. page 2 with starting index 3 gives 5 (May). Past 12 or below 1 it counts on into
    	// the years after or before the start's.
    	int monthOfYear = newPage + mCalendarAdapter.getStartingIndex();

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(monthOfYear);
        }

        mCurrentMonth = mStartMonth.withMonthOfYear(1).plusMonths(monthOfYear - 1);

        // The year is the adapter's start year, moved on by the page's months past it.
        int year = getStart().getYear() + Math.floorDiv(monthOfYear - 1, 12);
        // getFirstDayOfMonth is given a zero-based month here, so May (5) is passed as 4.
        int month = mCurrentMonth.getMonthOfYear() - 1;

        DateTime startDateTime = DateUtils.getFirstDayOfMonth(year, month);
        // The 100-day window covers the selected month and roughly the next two, so nearby pages
        // already have data.
        DateTime endDateTime = startDateTime.plusDays(100);

        // Both APIs take the range in unix seconds.
        final long start = startDateTime.getMillis() / 1000;
        final long end = endDateTime.getMillis() / 1000;
        final DateTime finalStartDateTime = startDateTime;
        final DateTime finalEndDateTime = endDateTime;

        // workouts for a new month are retrieved here
        UserWorkout.index(new HashMap() {{
            put("start_date", start);
            put("end_date", end);
        }}, Api.HTTPCachePolicy.PriorityFresh)
        .done(new DoneCallback() {
            void refreshDay(DateTime day) {
            	CalendarCache.getCalendarDayForDay(day).clearLoggedWorkouts();
            }

            @Override
            public void onDone(Object response) {
                Api.ApiResponse apiResponse = (Api.ApiResponse)response;

                List<UserWorkout> userWorkouts = (List<UserWorkout>) apiResponse.getResult();

                // isBefore is exclusive, so the bound is one day past the end to include the end
                // day. Every day in the window is cleared before results are added, so days with
                // no results end up empty and keep no earlier entries.
                DateTime currentDay = finalEndDateTime.plusDays(1);
                for (DateTime day = finalStartDateTime; day.isBefore(currentDay); day = day.plusDays(1)) {
                    refreshDay(day);
                }

                for(UserWorkout userWorkout : userWorkouts) {
                	CalendarCache.getCalendarDayForDay(userWorkout.getWorkoutDate()).addLoggedWorkout(userWorkout);
                }
            }
        });

        // Same window as the workouts call, but this endpoint uses "start"/"end" keys and is
        // limited to workout events.
        Event.index(new HashMap() {
            {
                put("start", start);
                put("end", end);
                put("object_type", "workout");
            }
        }, Api.HTTPCachePolicy.PriorityFresh)
         .done(new DoneCallback() {
                     void refreshDay(DateTime day) {
                         CalendarCache.getCalendarDayForDay(day).clearScheduledEvents();
                     }
                     @Override
                     public void onDone(Object response) {
                         Api.ApiResponse apiResponse = (Api.ApiResponse)response;
                         List<Event> scheduledEvents = (List<Event>) apiResponse.getResult();

                         DateTime currentDay = finalEndDateTime.plusDays(1);
                         for (DateTime day = finalStartDateTime; day.isBefore(currentDay); day = day.plusDays(1)) {
                             refreshDay(day);
                         }

                         for (Event event : scheduledEvents) {
                             CalendarCache.getCalendarDayForDay(event.getDate()).addScheduledEvent(event);
                         }
                     }
                 });

    }

    @Override
    public void onPageScrollStateChanged(int newState) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    public void refresh() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public EndlessCalendarViewAdapter getAdapter() {
        return mCalendarAdapter;
    }

    public void setCurrentDay(DateTime startDateTime) {
        mCalendarAdapter.setCurrentDay(startDateTime);
    }

    @Override
    public void onDifferentMonth(int month) {
        // mCurrentMonth is set only after a debounced page load with a logged-in user; until then
        // the shown page gives the month. The month difference becomes a page offset: current
        // month 5 and a tap on a day in 6 moves one page forward.
        int currentMonth = mCurrentMonth != null ? mCurrentMonth.getMonthOfYear() : mCalendarPager.getCurrentItem() + mCalendarAdapter.getStartingIndex();
        int difference = month - currentMonth;
        // A day of the year before or after is one month away, not eleven: from December a day in
        // January is one page forward, past the start year's last page, so the pager stays there.
        if (Math.abs(difference) > 1) difference -= Integer.signum(difference) * 12;
        mCalendarPager.setCurrentItem(mCalendarPager.getCurrentItem() + difference);

        FZLog.d("CalendarPager", "Difference: " + difference + " month: " + month);
    }
}
