/*
 * Holds seven named, process-wide queues of integer ids, one per kind of synced data. Each is a
 * MultiObjectCache tagged with its name and given LinkedList.class. Each getter creates its
 * instance on the first call and returns the same one afterwards. reset clears all seven.
 */
package com.jallafen.android.common.caches;

import java.util.ArrayList;
import java.util.LinkedList;

public class SyncQueueCache extends MultiObjectCache<ArrayList<Integer>, Integer> {
	
	/**
	 * Each field stays null until its getter is first called.
	 */
	private static SyncQueueCache exerciseCache;
	private static SyncQueueCache planCache;
	private static SyncQueueCache currentPlanCache;
	private static SyncQueueCache badgeCache;
	private static SyncQueueCache workoutCache;
	private static SyncQueueCache favoriteExercisesCache;
	private static SyncQueueCache favoriteWorkoutsCache;

	/**
	 * Lazy creation: the tag passed matches the field name, and every later call returns this same
	 * instance.
	 */
	public static SyncQueueCache getExerciseCache() {
		if (exerciseCache == null) {
			exerciseCache = new SyncQueueCache("exerciseCache");
		}

		return exerciseCache;
	}
	
	public static SyncQueueCache getPlanCache() {
		if (planCache == null) {
			planCache = new SyncQueueCache("planCache");
		}

		return planCache;
	}
	
	public static SyncQueueCache getCurrentPlanCache() {
		if (currentPlanCache == null) {
			currentPlanCache = new SyncQueueCache("currentPlanCache");
		}

		return currentPlanCache;
	}
	
	public static SyncQueueCache getBadgeCache() {
		if (badgeCache == null) {
			badgeCache = new SyncQueueCache("badgeCache");
		}

		return badgeCache;
	}
	
	public static SyncQueueCache getWorkoutCache() {
		if (workoutCache == null) {
			workoutCache = new SyncQueueCache("workoutCache");
		}

		return workoutCache;
	}
	
	public static SyncQueueCache getFavoriteExercisesCache() {
		if (favoriteExercisesCache == null) {
			favoriteExercisesCache = new SyncQueueCache("favoriteExercisesCache");
		}

		return favoriteExercisesCache;
	}
	
	public static SyncQueueCache getFavoriteWorkoutsCache() {
		if (favoriteWorkoutsCache == null) {
			favoriteWorkoutsCache = new SyncQueueCache("favoriteWorkoutsCache");
		}

		return favoriteWorkoutsCache;
	}

	/**
	 * Going through the getters means a queue never used before is created here just to be
	 * cleared, so after reset all seven exist and are empty.
	 */
	public static void reset() {
		getExerciseCache().clear();
		getPlanCache().clear();
		getCurrentPlanCache().clear();
		getBadgeCache().clear();
		getWorkoutCache().clear();
		getFavoriteExercisesCache().clear();
		getFavoriteWorkoutsCache().clear();
	}

	/**
	 * Public, so queues besides the seven shared ones can be made. The tag and LinkedList.class
	 * are passed straight to MultiObjectCache.
	 */
	public SyncQueueCache(String tag) {
		super(tag, LinkedList.class);
	}

}
