package com.jallafen.android.common.calendar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.joda.time.DateTime;

/**
 * One day of a month page: its number and a mark each for logged workouts and scheduled events
 * (from CalendarCache). Days of other months are greyed, the current day is coloured and the
 * selected day has a background.
 */
public class CalendarCellView extends LinearLayout {

    @PIView
    private TextView dayTextView;

    @PIView
    private View loggedWorkoutView;

    @PIView
    private View scheduledEventView;

    private DateTime mDay;

    public CalendarCellView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_calendar_cell);
    }

    public void setDay(DateTime day, boolean inMonth, boolean isCurrentDay, boolean isSelected) {
        mDay = day;
        dayTextView.setText(String.valueOf(day.getDayOfMonth()));
        int color = !inMonth ? R.color.separator_color : isCurrentDay ? R.color.main_chrome_color : R.color.black;
        dayTextView.setTextColor(getResources().getColor(color));
        setBackgroundResource(isSelected ? R.color.section_header_light_color : 0);

        CalendarCache.CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(day);
        loggedWorkoutView.setVisibility(calendarDay.getLoggedWorkouts().isEmpty() ? INVISIBLE : VISIBLE);
        scheduledEventView.setVisibility(calendarDay.getScheduledEvents().isEmpty() ? INVISIBLE : VISIBLE);
    }

    public DateTime getDay() {
        return mDay;
    }
}
