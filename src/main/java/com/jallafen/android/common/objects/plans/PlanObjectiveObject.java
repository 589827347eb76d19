package com.jallafen.android.common.objects.plans;

import com.activeandroid.annotation.Column;
import com.jallafen.android.common.objects.AppObject;

/**
 * One objective of a plan, stored under the plan's uid. The name is the objective's text and
 * position its index in the plan's list.
 */
public class PlanObjectiveObject extends AppObject
{
  @Column private int position;

  public PlanObjectiveObject() {
    super();
  }

  public PlanObjectiveObject(String id, String name, int position) {
    super();
    this.id = id;
    this.name = name;
    this.position = position;
  }
}
