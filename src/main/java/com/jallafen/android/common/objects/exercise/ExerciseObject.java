/*
 * A stored exercise that keeps the id of its primary muscle group and orders by name without
 * regard to case.
 */
package com.jallafen.android.common.objects.exercise;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.util.StringUtils;

/**
 * A stored exercise. Exercises sort by name, ignoring case.
 */
public class ExerciseObject extends AppObject implements Comparable<ExerciseObject>
{
  /**
   * Filled from the JSON key of the same name; an initializer here would run after super(json) and
   * overwrite the parsed value.
   */
  @Column private long primary_muscle_group_id;

  public ExerciseObject() {
    super();
  }

  public ExerciseObject(JSONObject json) {
    super(json);
  }

  /**
   * Names differing only in case compare as 0, so "Squat" and "squat" tie.
   */
  @Override
  public int compareTo(ExerciseObject another) {
    // A missing name sorts as "".
    return String.CASE_INSENSITIVE_ORDER.compare(StringUtils.stringSanitize(name), StringUtils.stringSanitize(another.name));
  }
}
