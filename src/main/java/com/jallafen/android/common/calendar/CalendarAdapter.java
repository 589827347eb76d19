package com.jallafen.android.common.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.joda.time.DateTime;

/**
 * The 42 days (six weeks, Sunday first) a month page shows, as CalendarCellViews.
 */
public class CalendarAdapter extends BaseAdapter {

    public static final int DAYS = 42;

    /**
     * Hears taps on day cells; row is the week row (0 to 5) of the cell.
     */
    public interface OnCellClickListener {
        void onCellClick(CalendarCellView cellView, int row);
    }

    private final Context mContext;
    private final OnCellClickListener mOnCellClickListener;

    private DateTime mMonth, mCurrentDay, mSelectDay;

    public CalendarAdapter(Context context, OnCellClickListener listener) {
        mContext = context;
        mOnCellClickListener = listener;
    }

    /**
     * @param month the first day of the month shown
     */
    public void setMonth(DateTime month) {
        mMonth = month;
    }

    public void setCurrentDay(DateTime currentDay) {
        mCurrentDay = currentDay;
    }

    public void setSelectDay(DateTime selectDay) {
        mSelectDay = selectDay;
    }

    @Override
    public int getCount() {
        return DAYS;
    }

    @Override
    public DateTime getItem(int position) {
        // Joda counts Monday 1 ... Sunday 7, so the Sunday on or before the 1st is this many days back.
        return mMonth.minusDays(mMonth.getDayOfWeek() % 7).plusDays(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CalendarCellView cell = convertView != null ? (CalendarCellView) convertView : new CalendarCellView(mContext);
        DateTime day = getItem(position);
        cell.setDay(day, day.getMonthOfYear() == mMonth.getMonthOfYear(), isSameDay(day, mCurrentDay), isSameDay(day, mSelectDay));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCellClickListener != null) {
                    mOnCellClickListener.onCellClick(cell, position / 7);
                }
            }
        });
        return cell;
    }

    private static boolean isSameDay(DateTime day, DateTime other) {
        return other != null && day.toLocalDate().equals(other.toLocalDate());
    }
}
