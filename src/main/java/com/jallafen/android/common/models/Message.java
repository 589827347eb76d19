/*
 * Parses one conversation message from a JSON dictionary, with defaults for missing keys, and
 * posts a reply to a conversation. createMessage fires onBegan, wraps the body in a message object
 * and sends it with the conversation id as the path argument. It then hands either the parsed
 * updated Conversation or an error message to onResolved.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Model for one message of a conversation. The first message of a conversation is its body; the
 * others are replies.
 */
public class Message implements Serializable {

    protected Long senderId;
    public Long getSenderId() { return senderId; }

    protected String body;
    public String getBody() { return body; }

    protected DateTime createdAt;
    public DateTime getCreatedAt() { return createdAt; }

    /**
     * dict must not be null; a missing sender or body leaves 0 or "", and a missing created_at
     * leaves instant 0.
     */
    public Message(JSONObject dict) {
        senderId = 0L;
        body = "";
        createdAt = new DateTime(0L);

        if (dict.getLong("sender_id") != null) {
            senderId = dict.getLong("sender_id");
        }

        if (dict.getString("body") != null) {
            body = dict.getString("body");
        }

        // seconds from the server
        if (dict.getLong("created_at") != null) {
            // The server's seconds are scaled to the milliseconds DateTime takes, e.g. 1500000000
            // becomes 1500000000000; the DateTime is in the default zone.
            createdAt = new DateTime(dict.getLong("created_at") * 1000);
        }
    }

    /********************************************************************************
     MESSAGE API FUNCTIONS
     ********************************************************************************/

    /**
     * Adds a reply to a conversation. The body sent is {"message":{"body":…}}, and the reply is the
     * updated conversation. Nothing is cached, so onBegan always fires.
     */
    public static void createMessage(Long conversationId, String body, final Api.ApiCallback<Conversation, String> callback) {

        if (callback != null) {
            callback.onBegan();
        }

        JSONObject message = new JSONObject();
        message.put("body", body);

        JSONObject messageParams = new JSONObject();
        messageParams.put("message", message);

        AppRequest.execute(RequestHelper.CONVERSATION_MESSAGES_CREATE.setBody(JSON.toJSONString(messageParams)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                process(null, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                process(content, null);
            }

            @Override
            public void onAuthFailure(Throwable error, String content) {
                // An auth failure is handled like any other failure: the caller gets only the
                // error text, with no separate path of its own.
                process(content, null);
            }

            private void process(String errorMessage, JSONObject response) {
                if (response == null) {
                    // An empty or missing error body becomes "Unknown error", so on failure the
                    // error argument of onResolved is never null or empty.
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                if (callback != null) {
                    // The response is parsed as the whole updated Conversation rather than as a
                    // single Message.
                    callback.onResolved(null, new Conversation(response));
                }
            }
        }, "" + conversationId);
    }
}
