package com.jallafen.android.common.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.joda.time.DateTime;

/**
 * One month page: the month's name, the weekday names and six rows of day cells filled by a
 * CalendarAdapter. A tap on a day of this month goes to the cell listener; a tap on a day of the
 * month before or after goes to the OnDifferentMonthChangeListener with that day's month.
 */
public class CalendarView extends LinearLayout implements CalendarAdapter.OnCellClickListener {

    /** Height of a day cell in pixels: a seventh of the screen's width, so cells are square. */
    public static int sCellHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 7;

    public interface OnDifferentMonthChangeListener {
        /**
         * @param month the tapped day's month of year (1 to 12)
         */
        void onDifferentMonth(int month);
    }

    @PIView
    private TextView monthTextView;

    @PIView
    private LinearLayout weekdaysLayout;

    @PIView
    private LinearLayout daysLayout;

    private final CalendarAdapter mAdapter;
    private DateTime mMonth;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    public CalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_calendar);
        mAdapter = new CalendarAdapter(context, this);

        // Weekday names from Sunday on, e.g. 2023-01-01 was a Sunday.
        DateTime sunday = new DateTime(2023, 1, 1, 0, 0);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(sunday.plusDays(i).dayOfWeek().getAsShortText());
            weekdaysLayout.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        for (int i = 0; i < CalendarAdapter.DAYS / 7; i++) {
            LinearLayout row = new LinearLayout(context);
            daysLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, sCellHeight));
        }
    }

    /**
     * @param month the first day of the month shown
     */
    public void setMonth(DateTime month) {
        mMonth = month;
        mAdapter.setMonth(month);
        monthTextView.setText(month.toString("MMMM yyyy"));
    }

    public DateTime getMonth() {
        return mMonth;
    }

    public void setCurrentDay(DateTime currentDay) {
        mAdapter.setCurrentDay(currentDay);
    }

    public void setSelectDay(DateTime selectDay) {
        mAdapter.setSelectDay(selectDay);
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public void setOnDifferentMonthChangeListener(OnDifferentMonthChangeListener listener) {
        mOnDifferentMonthChangeListener = listener;
    }

    /**
     * Binds every day cell again (month, current and selected day, CalendarCache marks).
     */
    public void refresh() {
        for (int i = 0; i < CalendarAdapter.DAYS; i++) {
            LinearLayout row = (LinearLayout) daysLayout.getChildAt(i / 7);
            View old = row.getChildAt(i % 7);
            View cell = mAdapter.getView(i, old, row);
            if (old == null) {
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    @Override
    public void onCellClick(CalendarCellView cellView, int row) {
        int month = cellView.getDay().getMonthOfYear();
        if (month != mMonth.getMonthOfYear()) {
            if (mOnDifferentMonthChangeListener != null) {
                mOnDifferentMonthChangeListener.onDifferentMonth(month);
            }
        } else if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cellView, row);
        }
    }
}
