package com.jallafen.android.common.objects;

import com.alibaba.fastjson.JSONObject;

/**
 * A muscle group; exercises point at it by primary_muscle_group_id.
 */
public class MuscleGroupObject extends AppObject
{
  public MuscleGroupObject() {
    super();
  }

  public MuscleGroupObject(JSONObject json) {
    super(json);
  }
}
