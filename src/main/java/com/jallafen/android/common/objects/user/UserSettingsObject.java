package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSONParser;

import java.io.Serializable;

/**
 * The user's settings, each an integer flag or choice under its JSON key (changed ones are sent
 * back by the same keys).
 */
public class UserSettingsObject implements Serializable
{
  private int email_notifications;
  private int push_notifications;
  private int message_notifications;
  private int units;
  private int privacy_level;

  public UserSettingsObject(JSONObject json) {
    new FastJSONParser<UserSettingsObject>().parse(this, json);
  }
}
