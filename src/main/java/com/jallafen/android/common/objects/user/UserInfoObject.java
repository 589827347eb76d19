package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSONParser;

import java.io.Serializable;

/**
 * The signed-in user's own record with the auth token sign-in returned. Fields are named after
 * the JSON keys, both the server's and those the info is cached and sent back as. Signed out, the
 * id and token are null.
 */
public class UserInfoObject implements Serializable
{
  private Long id;
  private String auth_token;
  private String email;
  private String nickname;
  private String first_name;
  private String last_name;
  private String gender;
  private String profile_image;
  private int level;
  private long points_until_next_level;
  /** Share of the current level done, 0..1 */
  private double level_completion;

  public UserInfoObject(JSONObject json) {
    fillJSON(json);
  }

  /**
   * Takes every key of json that names a field, e.g. the user record fetched after sign-in. Keys
   * json lacks keep their values, so the token survives. No reply (null) leaves it signed out.
   */
  public void fillJSON(JSONObject json) {
    if (json != null) {
      new FastJSONParser<UserInfoObject>().parse(this, json);
    }
  }

  public Long getId() {
    return id;
  }

  public String getAuth_token() {
    return auth_token;
  }

  public String getEmail() {
    return email;
  }

  public String getNickname() {
    return nickname;
  }

  public String getProfile_image() {
    return profile_image;
  }

  public int getLevel() {
    return level;
  }

  public long getPoints_until_next_level() {
    return points_until_next_level;
  }

  public double getLevel_completion() {
    return level_completion;
  }
}
