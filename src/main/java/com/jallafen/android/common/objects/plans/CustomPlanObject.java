/*
 * Plan type with no behaviour of its own; everything comes from PlanObject.
 */
package com.jallafen.android.common.objects.plans;

import com.alibaba.fastjson.JSONObject;

public class CustomPlanObject extends PlanObject
{
  public CustomPlanObject() {
    super();
  }

  public CustomPlanObject(JSONObject json) {
    super(json);
  }
}
