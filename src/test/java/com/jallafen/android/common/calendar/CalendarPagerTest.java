/*
 * Tests of the calendar pager on MainActivity's dashboard. setUp moves five rows of the stub
 * server's workouts and events to June of the current year; launch() finds the ViewPager and shows
 * item 5, the June page. marked() reads which cells of that page show a given marker, and
 * tapLastDay() clicks the last cell of a month's page, which falls in the next month. The tests
 * check the markers, the visible title and weekday header, and that such a tap moves the pager
 * (signed in or not) except from December, the last page.
 */
package com.jallafen.android.common.calendar;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarPagerTest {

    /**
     * Read once when the class loads, so every date in these tests falls in the year the pager
     * shows.
     */
    private static final int YEAR = DateTime.now().getYear();

    private ViewPager pager;

    @Before
    public void setUp() {
        TestApp.reset();
        // Workouts logged on June 10 and 12, workout events on June 11 and 20, a meeting on June 15
        setDay("workouts", 0, 10);
        setDay("workouts", 1, 12);
        setDay("events", 0, 11);
        setDay("events", 1, 20);
        setDay("events", 2, 15);
    }

    /**
     * Writes noon UTC of the given June day, in seconds, into the row's "date" field for events or
     * its "workout_date" field for workouts; noon keeps the date the same in any zone within
     * twelve hours of UTC.
     */
    private static void setDay(String table, int row, int dayOfJune) {
        JSONArray rows = ApiServer.data().getJSONArray(table);
        long noon = new DateTime(YEAR, 6, dayOfJune, 12, 0, DateTimeZone.UTC).getMillis() / 1000;
        rows.getJSONObject(row).put(table.equals("events") ? "date" : "workout_date", noon);
    }

    private void launch() {
        MainActivity activity = AppHost.launch(null).get();
        // The ViewPager is the first child of the calendarPager view; item 5 is the sixth page,
        // June, with January at 0 and December at 11.
        pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.calendarPager)).getChildAt(0);
        pager.setCurrentItem(5);
        AppHost.settle();
    }

    /** The cells of the month page of June. */
    private ViewGroup june() {
        return month(6);
    }

    private ViewGroup month(int monthOfYear) {
        // Only pages the pager currently holds as children are searched, so the month must be the
        // shown one or next to it; otherwise an AssertionError fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            CalendarView page = (CalendarView) pager.getChildAt(i);
            if (page.getMonth().getMonthOfYear() == monthOfYear) {
                return page.findViewById(R.id.daysLayout);
            }
        }
        throw new AssertionError("no page of month " + monthOfYear);
    }

    /**
     * Walks every row and cell of June's page and lists each cell whose marker view is visible as
     * "month/day", space separated; the month is kept because cells can belong to the months on
     * either side.
     */
    private String marked(int markId) {
        StringBuilder days = new StringBuilder();
        ViewGroup rows = june();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                CalendarCellView cell = (CalendarCellView) row.getChildAt(c);
                if (cell.findViewById(markId).getVisibility() == View.VISIBLE) {
                    days.append(cell.getDay().getMonthOfYear()).append('/').append(cell.getDay().getDayOfMonth()).append(' ');
                }
            }
        }
        return days.toString().trim();
    }

    /** Taps the last cell of a month's page, always a day in the month after. */
    private void tapLastDay(int monthOfYear) {
        ViewGroup rows = month(monthOfYear);
        ViewGroup lastRow = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        // The last cell of the last row is clicked, and then AppHost.settle() runs before the
        // pager is checked.
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick();
        AppHost.settle();
    }

    @Test
    public void showsTheMonthsWorkoutsAndEventsAndMovesToATappedMonth() {
        TestApp.signIn("alex@example.com", "password1");
        launch();
        // The shown page's month title and weekday names are on screen above its day rows
        View page = (View) june().getParent();
        TextView title = page.findViewById(R.id.monthTextView);
        // The title is June 1 of YEAR formatted as "MMMM yyyy".
        assertEquals(new DateTime(YEAR, 6, 1, 0, 0).toString("MMMM yyyy"), title.getText().toString());
        Rect shown = new Rect();
        assertTrue(title.getGlobalVisibleRect(shown));
        // A visible height equal to the view's height means the title is not clipped; the weekday
        // row below is checked the same way.
        assertEquals(title.getHeight(), shown.height());
        View weekdays = page.findViewById(R.id.weekdaysLayout);
        assertTrue(weekdays.getGlobalVisibleRect(shown));
        assertEquals(weekdays.getHeight(), shown.height());

        // Both logged workouts, June 10 and 12, carry the logged workout mark.
        assertEquals("6/10 6/12", marked(R.id.loggedWorkoutView));
        // Events 0 and 1 (June 11 and 20) are marked, but row 2, the June 15 meeting, is not.
        assertEquals("6/11 6/20", marked(R.id.scheduledEventView));
        assertEquals(1, CalendarCache.getCalendarDayForDay(new DateTime(YEAR, 6, 10, 0, 0)).getLoggedWorkouts().size());

        // The last cell of June's page is a July day, so the pager moves from 5 to 6.
        tapLastDay(6);
        assertEquals(6, pager.getCurrentItem());
    }

    @Test
    public void aTapOnAnotherMonthMovesThePagerWhileLoggedOut() {
        // No one is signed in here, yet a tap on another month still moves the pager.
        launch();
        tapLastDay(6);
        assertEquals(6, pager.getCurrentItem());
        // December is the last page: a tap on a day of January stays there
        pager.setCurrentItem(11);
        AppHost.settle();
        tapLastDay(12);
        assertEquals(11, pager.getCurrentItem());
    }
}
