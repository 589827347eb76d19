package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A gym (id and name), as a workout names where it was done.
 */
public class GymObject extends AppObject
{
  public GymObject() {
    super();
  }

  public GymObject(JSONObject json) {
    super(json);
  }
}
