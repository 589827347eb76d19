package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Model for one scheduled calendar event, e.g. a workout (object type "workout") planned for a
 * day.
 */
public class Event implements Serializable {

    /**
     * The scheduled day. The server sends seconds at UTC midnight of that day, as for workouts.
     */
    protected LocalDate date;
    public LocalDate getDate() { return date; }

    public Event(JSONObject dict) {
        date = new LocalDate(0L, DateTimeZone.UTC);

        if (dict.getLong("date") != null) {
            date = new LocalDate(dict.getLong("date") * 1000, DateTimeZone.UTC);
        }
    }

    /**
     * The current user's events for the given query ("start" / "end" in unix seconds,
     * "object_type"). Resolves the response with the list of Events as its result.
     */
    public static Promise index(Map parameters, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();

        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }

        String url = Application.getInstance().getString(R.string.api_base_url) + "/events";

        Api.getInstance().get(url, parameters, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable exception, Api.ApiResponse response) {
                if (exception != null) {
                    deferred.reject(exception);
                } else {
                    JSONArray list = (JSONArray) response.getJson();
                    response.setResult(Api.jsonArrayToList(list, Event.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
