package com.jallafen.android.common.calendar;

import android.os.Handler;
import android.os.Looper;

import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds, per day, the logged workouts and the scheduled events CalendarPager loads. Listeners
 * hear once about a burst of changes, on the main thread.
 */
public class CalendarCache {

    private static final Map<LocalDate, CalendarDay> sDays = new HashMap<>();

    /** Held weakly: a listener lives as long as its owner keeps it. */
    private static final Set<Runnable> sListeners = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Runnable sNotifier = new Runnable() {
        @Override
        public void run() {
            for (Runnable listener : new ArrayList<>(sListeners)) {
                listener.run();
            }
        }
    };

    /**
     * The entry of the day (its date in the DateTime's own zone), made empty on first use.
     */
    public static CalendarDay getCalendarDayForDay(DateTime day) {
        return getCalendarDayForDay(day.toLocalDate());
    }

    /**
     * The entry of the date, made empty on first use.
     */
    public static CalendarDay getCalendarDayForDay(LocalDate date) {
        CalendarDay calendarDay = sDays.get(date);
        if (calendarDay == null) {
            calendarDay = new CalendarDay();
            sDays.put(date, calendarDay);
        }
        return calendarDay;
    }

    public static void addOnChangeListener(Runnable listener) {
        sListeners.add(listener);
    }

    private static void changed() {
        sHandler.removeCallbacks(sNotifier);
        sHandler.post(sNotifier);
    }

    /**
     * One day's logged workouts and scheduled events.
     */
    public static class CalendarDay {

        private final List<UserWorkout> mLoggedWorkouts = new ArrayList<>();
        private final List<Event> mScheduledEvents = new ArrayList<>();

        public List<UserWorkout> getLoggedWorkouts() {
            return mLoggedWorkouts;
        }

        public List<Event> getScheduledEvents() {
            return mScheduledEvents;
        }

        public void addLoggedWorkout(UserWorkout userWorkout) {
            mLoggedWorkouts.add(userWorkout);
            changed();
        }

        public void clearLoggedWorkouts() {
            mLoggedWorkouts.clear();
            changed();
        }

        public void addScheduledEvent(Event event) {
            mScheduledEvents.add(event);
            changed();
        }

        public void clearScheduledEvents() {
            mScheduledEvents.clear();
            changed();
        }
    }
}
