package com.jallafen.android.common.objects.user;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * One of the user's notifications: its text, the app URL it opens and whether it has been read.
 * Notifications with the same server id are equal.
 */
public class NotificationObject extends AppObject
{
  @Column private String message;
  @Column private String url;
  @Column private boolean read;
  /** Unix seconds */
  @Column private long created_at;

  public NotificationObject() {
    super();
  }

  public NotificationObject(JSONObject json) {
    super(json);
  }

  public String getMessage() {
    return message;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  /**
   * Keeps one row per notification: a fetched copy replaces the stored one.
   */
  @Override
  public Long save() {
    return saveReplacingUid();
  }
}
