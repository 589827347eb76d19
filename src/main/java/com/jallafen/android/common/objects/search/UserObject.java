package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A user found by the user search. Search results are not stored.
 */
@Ignore
public class UserObject extends AppObject
{
  private String nickname;
  private String profile_image;

  public UserObject() {
    super();
  }

  public UserObject(JSONObject json) {
    super(json);
  }

  public String getNickname() {
    return nickname;
  }
}
