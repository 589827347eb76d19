/*
 * Tests that a SyncQueueCache persists its queue by name: a new instance built with "workoutCache"
 * or "exerciseCache" reads the queue the shared instance wrote, and the two queues stay separate.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SyncQueueCacheTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void aNewCacheInstanceReadsTheQueueTheOldOneSaved() {
        SyncQueueCache workouts = SyncQueueCache.getWorkoutCache();
        workouts.appendAll(Arrays.asList(5, 6));
        // prependAll puts 3 and 4 ahead of the earlier 5 and 6, giving [3, 4, 5, 6].
        workouts.prependAll(Arrays.asList(3, 4));
        SyncQueueCache.getExerciseCache().append(9);
        // Appends and prepends are visible to a new instance without an explicit save.
        assertEquals("[3, 4, 5, 6]", String.valueOf(new SyncQueueCache("workoutCache").getData()));
        // a page taken without saving is still queued after a restart, until the queue is saved
        workouts.remove(0, false);
        // remove with false does not persist, so a new instance still counts 4.
        assertEquals(4, new SyncQueueCache("workoutCache").size());
        workouts.save();
        assertEquals("[4, 5, 6]", String.valueOf(new SyncQueueCache("workoutCache").getData()));
        // The exercise queue holds only its own 9, untouched by the workout queue's changes.
        assertEquals("[9]", String.valueOf(new SyncQueueCache("exerciseCache").getData()));
    }
}
