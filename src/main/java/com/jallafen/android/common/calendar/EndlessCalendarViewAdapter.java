package com.jallafen.android.common.calendar;

import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.utils.DateUtils;
import com.fuzz.android.endlessviews.EndlessVerticalViewPager;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The month pages of the start day's year: page p shows the zero-based month p, so page plus
 * getStartingIndex() is the month of year. The pager is moved to the current day's month, the
 * current day is marked, a tapped day becomes the selected day, and the pages are redrawn when
 * CalendarCache changes.
 */
public class EndlessCalendarViewAdapter extends PagerAdapter implements CalendarAdapter.OnCellClickListener, CalendarView.OnDifferentMonthChangeListener {

    private static final int MONTHS = 12;

    private final EndlessVerticalViewPager mPager;
    private final DateTime mStart;
    private DateTime mCurrentDay;
    private DateTime mSelectDay;

    private final CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private CalendarView.OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    private final List<CalendarView> mViews = new ArrayList<>();
    private final Handler mHandler = new Handler();

    /** Posted, so it runs after the pager has been given this adapter. */
    private final Runnable mShowCurrentMonth = new Runnable() {
        @Override
        public void run() {
            mPager.setCurrentItem(mCurrentDay.getMonthOfYear() - getStartingIndex());
        }
    };

    /** Kept here because CalendarCache holds its listeners weakly. */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refreshViews();
        }
    };

    public EndlessCalendarViewAdapter(EndlessVerticalViewPager pager, DateTime start, CalendarAdapter.OnCellClickListener listener) {
        mPager = pager;
        mStart = start;
        mCurrentDay = start;
        mOnCellClickListener = listener;
        CalendarCache.addOnChangeListener(mRefresh);
        showCurrentMonth();
    }

    public DateTime getStart() {
        return mStart;
    }

    /**
     * Marks the day and moves the pager to its month.
     */
    public void setCurrentDay(DateTime currentDay) {
        mCurrentDay = currentDay;
        refreshViews();
        showCurrentMonth();
    }

    public DateTime getSelectDay() {
        return mSelectDay;
    }

    public void setSelectDay(DateTime selectDay) {
        mSelectDay = selectDay;
        refreshViews();
    }

    /**
     * Page 0 is January: page plus this is the month of year.
     */
    public int getStartingIndex() {
        return 1;
    }

    public void setOnDifferentMonthChangeListener(CalendarView.OnDifferentMonthChangeListener listener) {
        mOnDifferentMonthChangeListener = listener;
    }

    private void showCurrentMonth() {
        mHandler.removeCallbacks(mShowCurrentMonth);
        mHandler.post(mShowCurrentMonth);
    }

    private void refreshViews() {
        for (CalendarView view : mViews) {
            bind(view);
        }
    }

    private void bind(CalendarView view) {
        view.setCurrentDay(mCurrentDay);
        view.setSelectDay(mSelectDay);
        view.refresh();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        refreshViews();
    }

    @Override
    public int getCount() {
        return MONTHS;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CalendarView view = new CalendarView(container.getContext());
        view.setMonth(DateUtils.getFirstDayOfMonth(mStart.getYear(), position));
        view.setOnCellClickListener(this);
        view.setOnDifferentMonthChangeListener(this);
        bind(view);
        container.addView(view);
        mViews.add(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mViews.remove(object);
    }

    /**
     * A tapped day of the page's month becomes the selected day, then the listener hears of it.
     */
    @Override
    public void onCellClick(CalendarCellView cellView, int row) {
        setSelectDay(cellView.getDay());
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cellView, row);
        }
    }

    @Override
    public void onDifferentMonth(int month) {
        if (mOnDifferentMonthChangeListener != null) {
            mOnDifferentMonthChangeListener.onDifferentMonth(month);
        }
    }
}
