/*
 * Static helpers that send user-related server requests through AppRequest and route each reply to
 * a shared cache, the local database or a callback supplied by the caller. Replies that need
 * parsing or storing are handled inside BackgroundExecutor.processOnBackground, and callers are
 * usually notified through processOnForeground. Some callbacks are instead invoked directly from
 * AppRequestCallback methods, on whatever thread AppRequest calls them. User data is merged into
 * the shared UserInfoCache object, settings replace the UserSettingsCache data, and notifications
 * are written through SingleDBManager. The four-argument getUserData starts the notification and
 * settings fetches from its onCompleted callback.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.database.NotificationManager;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.fuzz.android.fastparser.FastJSON;
import com.fuzz.android.util.FZLog;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only static methods. Each one starts a single request, except the four-argument getUserData,
 * which starts three. Results go to the callback or receiver the method was given, after a null
 * check on that callback.
 */
public class UserRequest extends RequestBase {

    /**
     * Used only by the push registration logs; getUsersContainingTerm passes its own literal tag.
     */
    private static final String TAG = "UserRequest";

    /**
     * Returns at once, with no callback, unless the user is logged in. The notifications and
     * settings runnables are not run here; they are handed to the two follow-up fetches started in
     * onCompleted.
     */
    public static void getUserData(final Runnable userInfoRunnable, final Runnable unusedRunnable, final Runnable userNotificationsRunnable, final Runnable userSettingsRunnable) {

        if (!UserInfoCache.isLoggedIn()) {
            return;
        }

        AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is merged only into an existing cached user object. With no
                        // cached data the reply is dropped, but userInfoRunnable is still posted.
                        if (UserInfoCache.getSharedInstance().getData() != null) {
                            UserInfoCache.getSharedInstance().getData().fillJSON(response);
                            // save runs after fillJSON so that the persisted copy holds the merged
                            // fields.
                            UserInfoCache.getSharedInstance().save();
                        }

                        if (userInfoRunnable != null) {
                            processOnForeground(userInfoRunnable);
                        }
                    }
                });
            }

            @Override
            public void onCompleted() {
                // Both requests are started one after the other from onCompleted, without waiting
                // on each other. Each follow-up fetch then calls its own runnable.
                getUserNotifications(userNotificationsRunnable);
                getUserSettings(userSettingsRunnable);
            }
        }, "");

    }

    /**
     * The same user-data fetch, but without the login check or the follow-up requests.
     */
    public static void getUserData(final Runnable userInfoRunnable) {
        AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The same merge-then-save rule as the four-argument version: a missing
                        // cached object means the reply is ignored.
                        if (UserInfoCache.getSharedInstance().getData() != null) {
                            UserInfoCache.getSharedInstance().getData().fillJSON(response);
                            UserInfoCache.getSharedInstance().save();
                        }

                        if (userInfoRunnable != null) {
                            processOnForeground(userInfoRunnable);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                // Failure also posts userInfoRunnable. The caller therefore gets one call on
                // either outcome and cannot tell the two apart from the runnable alone.
                if (userInfoRunnable != null) {
                    processOnForeground(userInfoRunnable);
                }
            }
        }, "");
    }

    /**
     * The request body is {"user": {...}}, and the user id is passed as the request argument. A
     * null userData sends nothing and never calls the receiver.
     */
    public static void saveUserData(UserInfoObject userData, final RequestReceiver<JSONObject, String> requestReceiver) {
        if (userData != null) {
            JSONObject userDataOnly = FastJSON.toJSON(userData);
            // The image field is always stripped from the body. The upload path for the image is
            // saveUserDataWithProfileData, which attaches it to the request separately.
            userDataOnly.remove("profile_image");
            // A null or empty gender is removed rather than sent. For example, gender "" yields a
            // user object with no gender key at all.
            if (StringUtils.stringNullOrEmpty(userDataOnly.getString("gender"))) {
                userDataOnly.remove("gender");
            }

            JSONObject requestBody = new JSONObject();
            // Any exception thrown while building or starting the request is reported as
            // e.getMessage() on the calling thread, not through processOnForeground.
            try {
                requestBody.put("user", userDataOnly);

                AppRequest.execute(RequestHelper.USER_DATA_PUT, true,
                        new AppRequestCallback<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (requestReceiver != null) {
                                    requestReceiver.onObjectReceived(response);
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String message) {
                                super.onFailure(e, message);
                                // The receiver gets the text built by getFailureMessage from both
                                // the exception and the message, unlike updateUserSettings, which
                                // passes the raw message.
                                String errorMessage = AppRequestCallback.getFailureMessage(e,
                                        message);
                                if (requestReceiver != null) {
                                    requestReceiver.onErrorReceived(errorMessage);
                                }
                            }
                        }, String.valueOf(userData.getId()), requestBody);

            } catch (Throwable e) {
                if (requestReceiver != null) {
                    requestReceiver.onErrorReceived(e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the same body as saveUserData. The request additionally carries the file at imagePath
     * under the field name user[profile_image] and uses LONG_TIMEOUT.
     */
    public static void saveUserDataWithProfileData(final UserInfoObject userData, final String imagePath, final RequestReceiver<JSONObject, String> requestReceiver) {
        if (userData != null) {
            JSONObject userDataOnly = FastJSON.toJSON(userData);
            userDataOnly.remove("profile_image");
            if (StringUtils.stringNullOrEmpty(userDataOnly.getString("gender"))) {
                userDataOnly.remove("gender");
            }
            final JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("user", userDataOnly);

                AppRequest.execute(
                        RequestHelper.USER_DATA_PUT.withImage("user[profile_image]", imagePath),
                        true,
                        new AppRequestCallback<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Even a delivered reply is checked. A missing success key is
                                // reported as "Failure", and a success array reports its first
                                // entry as the error. Any other success value counts as success.
                                // For example, {"success":["Name taken"]} leads to
                                // onErrorReceived("Name taken").
                                Object successElement = response.get("success");
                                if (successElement == null) {
                                    if (requestReceiver != null) {
                                        requestReceiver.onErrorReceived("Failure");
                                    }
                                } else if (successElement instanceof JSONArray) {
                                    if (requestReceiver != null) {
                                        requestReceiver.onErrorReceived(((JSONArray) successElement).getString(0));
                                    }
                                } else if (requestReceiver != null) {
                                    requestReceiver.onObjectReceived(response);
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String message) {
                                super.onFailure(e, message);
                                String errorMessage = AppRequestCallback.getFailureMessage(e, message);
                                if (requestReceiver != null) {
                                    requestReceiver.onErrorReceived(errorMessage);
                                }
                            }
                        }, String.valueOf(userData.getId()), AppRequest.LONG_TIMEOUT, requestBody);
            } catch (final Throwable e) {
                // Unlike saveUserData, a thrown exception here is reported on the foreground
                // through processOnForeground.
                processOnForeground(new Runnable() {
                    @Override
                    public void run() {
                        if (requestReceiver != null) {
                            requestReceiver.onErrorReceived(e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores fetched notifications, or marks all stored ones read when the server returns an empty
     * array. callBack is posted in both cases. It is not passed to any failure handling, so a
     * failed request never runs it.
     */
    public static void getUserNotifications(final Runnable callBack) {

        AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // For a non-empty reply, the raw JSON array goes straight to
                        // addAllInBackground. callBack is posted as soon as that call returns;
                        // there is no completion callback from the save.
                        if (!response.isEmpty()) {
                            SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response);
                            if (callBack != null) {
                                processOnForeground(callBack);
                            }
                        } else {
                            // For an empty reply, a high-priority DB request loads every stored
                            // notification, sets each one read and saves the list back. callBack
                            // is posted once this request is queued, not after it has run.
                            SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read", DBRequest.PRIORITY_HIGH)) {
                                @Override
                                public void run() {
                                    List<NotificationObject> notifications = SingleDBManager.getSharedInstance().getAll(NotificationObject.class);
                                    for (NotificationObject notification : notifications) {
                                        notification.setRead(true);
                                    }
                                    SingleDBManager.getSharedInstance().addAllInBackground(notifications);
                                }
                            });
                            if (callBack != null) {
                                processOnForeground(callBack);
                            }
                        }
                    }
                });
            }
        }, "");
    }

    /**
     * Reads the cached notifications through NotificationManager first, and only then sends the
     * server request. The receiver gets the merged list, the cached list, or null if the request
     * fails.
     */
    public static void getUserNotifications(final CollectionReceiver<NotificationObject> receiver) {
        NotificationManager.getSharedInstance().fetchNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(final List<NotificationObject> cachedNotifications) {
                AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        BackgroundExecutor.processOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (!response.isEmpty()) {
                                    SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response, new CollectionReceiver<NotificationObject>() {
                                        @Override
                                        public void onCollectionReceived(List<NotificationObject> newSavedNotifications) {
                                            // Merge rule: each newly saved notification replaces
                                            // an equal cached entry in place (matched by equals)
                                            // or is appended, and the cached list itself is
                                            // modified. For example, cached [A,B] with new [B',C],
                                            // where B' equals B, gives [A,B',C]. With no cached
                                            // entries, the newly saved list is returned as it is.
                                            List<NotificationObject> returnList = cachedNotifications;
                                            if (returnList != null && !returnList.isEmpty()) {
                                                if (newSavedNotifications != null && !newSavedNotifications.isEmpty()) {
                                                    for (NotificationObject notification : newSavedNotifications) {
                                                        if (!returnList.contains(notification)) {
                                                            returnList.add(notification);
                                                        } else {
                                                            int index = returnList.indexOf(notification);
                                                            returnList.set(index, notification);
                                                        }
                                                    }
                                                }
                                            } else {
                                                returnList = newSavedNotifications;
                                            }

                                            final List<NotificationObject> finalList = returnList;
                                            processOnForeground(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (receiver != null) {
                                                        receiver.onCollectionReceived(finalList);
                                                    }
                                                }
                                            });

                                        }
                                    });
                                } else {
                                    // For an empty reply, the cached notifications are marked read
                                    // and saved. The receiver then gets that same list, which is
                                    // null if the cache lookup returned null.
                                    SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read", DBRequest.PRIORITY_HIGH)) {
                                        @Override
                                        public void run() {
                                            if (cachedNotifications != null) {
                                                for (NotificationObject notification : cachedNotifications) {
                                                    notification.setRead(true);
                                                }
                                                SingleDBManager.getSharedInstance().addAllInBackground(cachedNotifications);
                                            }
                                            processOnForeground(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (receiver != null) {
                                                        receiver.onCollectionReceived(cachedNotifications);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable e, String message) {
                        // On failure the receiver is called with null directly, not through
                        // processOnForeground. Both the cached list and any partial data are
                        // discarded.
                        super.onFailure(e, message);
                        if (receiver != null) {
                            receiver.onCollectionReceived(null);
                        }
                    }
                }, "");
            }
        });
    }

    /**
     * The reply is ignored and there is no receiver to notify. noti_id and until are passed as
     * request arguments after the empty path argument.
     */
    public static void readNotifications(long noti_id, long until) {
        AppRequest.execute(RequestHelper.NOTIFICATIONS_READ, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { }
        }, "", noti_id, until);
    }

    /**
     * Settings are parsed and stored on a background thread, while callback runs directly from
     * onCompleted. callback can therefore run before setData has stored the new settings.
     */
    public static void getUserSettings(final Runnable callback) {
        AppRequest.execute(RequestHelper.USER_SETTINGS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject finalResponse = response;
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        UserSettingsObject userSettings = new UserSettingsObject(finalResponse);
                        UserSettingsCache.getSharedInstance().setData(userSettings);
                    }
                });
            }

            @Override
            public void onCompleted() {
                if (callback != null) {
                    callback.run();
                }
            }
        }, "");
    }

    public static void updateUserSettings(final RequestReceiver<JSONObject, String> userSettingsReceiver, HashMap<String, Integer> changedSettings) {

        // The Integer map is copied into an Object map to build the JSON body. A null
        // changedSettings throws from the HashMap copy before any request is sent.
        JSONObject requestBody = new JSONObject(new HashMap<String, Object>(changedSettings));
        // A setting stored under the empty key is dropped from the body.
        requestBody.remove("");

        AppRequest.execute(RequestHelper.USER_UPDATE_SETTINGS.setBody(JSON.toJSONString(requestBody)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (userSettingsReceiver != null) {
                    userSettingsReceiver.onObjectReceived(response);
                }
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);

                if (userSettingsReceiver != null) {
                    // The receiver gets the raw message argument, not the getFailureMessage text
                    // that the save methods report.
                    userSettingsReceiver.onErrorReceived(message);
                }
            }
        }, "");
    }

    /**
     * Results are read from results.user. A reply without that path gives the receiver null. A
     * failed request never calls it.
     */
    public static void getUsersContainingTerm(final String term, final CollectionReceiver<UserObject> userObjectCollectionReceiver) {
        // term is passed as the request argument after the empty path argument.
        AppRequest.execute(RequestHelper.SEARCH_USERS, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ListUtils fills the new ArrayList given to it. Any exception thrown
                            // while reading the nested keys or mapping the entries lands in the
                            // catch below.
                            final ArrayList<UserObject> userObjects = ListUtils.getListFromJson(UserObject.class, response.getJSONObject("results").getJSONArray("user"), new ArrayList<UserObject>());

                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (userObjectCollectionReceiver != null) {
                                        userObjectCollectionReceiver.onCollectionReceived(userObjects);
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            // Only the exception message is logged; the receiver still gets a
                            // foreground call, with null.
                            FZLog.d("UserRequest", e.getMessage());
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (userObjectCollectionReceiver != null) {
                                        userObjectCollectionReceiver.onCollectionReceived(null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, "", term);
    }

    /**
     * Fetches another user by id without touching UserInfoCache. Only a delivered reply reaches
     * the receiver, on the foreground.
     */
    public static void getUserWithId(String userId, final ObjectReceiver<UserInfoObject> objectReceiver) {
        AppRequest.execute(RequestHelper.USER_DATA_GET, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh UserInfoObject is built from the reply, whereas getUserData
                        // merges the reply into the cached object.
                        final UserInfoObject userInfo = new UserInfoObject(response);
                        processOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                if (objectReceiver != null) {
                                    objectReceiver.onObjectReceived(userInfo);
                                }
                            }
                        });
                    }
                });
            }
        }, userId);
    }

    /**
     * Sends the push token. The outcome is only logged, with UserResponseHelper.isSuccess choosing
     * which message.
     */
    public static void registerForPushNotifications(String token) {
        AppRequest.execute(RequestHelper.REGISTER_PUSH, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (UserResponseHelper.isSuccess(response)) {
                            FZLog.d(TAG, "Push registered successfully");
                        } else {
                            FZLog.d(TAG, "Push failed");
                        }
                    }
                });
            }
        }, "", token);

    }
}
