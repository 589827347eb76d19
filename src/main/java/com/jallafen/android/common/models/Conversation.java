/*
 * Models a message thread parsed from a JSON object, and offers static calls that fetch, create
 * and delete threads through AppRequest. The constructor first gives every field a default, then
 * overwrites only the keys that are present, so a sparse object still yields non-null fields. The
 * two fetch calls share one pattern: read UrlDiskCache, report a hit through onCached, and stop
 * there unless forceReload is set. Otherwise they call onBegan, run the request and send success,
 * failure and auth failure into one process method, which caches a good response and calls
 * onResolved. Create and delete skip the cache and only call onBegan, then onResolved.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Conversation implements Serializable {

    protected Long conversationId;
    public Long getConversationId() { return conversationId; }

    protected String subject;
    public String getSubject() { return subject; }

    protected List<Long> participants;
    public List<Long> getParticipants() { return participants; }

    protected List<Message> messages;
    public List<Message> getMessages() { return messages; }

    protected DateTime createdAt;
    public DateTime getCreatedAt() { return createdAt; }

    protected DateTime updatedAt;
    public DateTime getUpdatedAt() { return updatedAt; }

    /**
     * Expects dict to be non-null. The fastjson getters return null for a missing key, and the
     * checks below use that to keep the defaults.
     */
    public Conversation(JSONObject dict) {

        conversationId = 0L;
        subject = "";
        participants = new ArrayList<Long>();
        messages = new ArrayList<Message>();
        createdAt = new DateTime(0L);
        updatedAt = new DateTime(0L);

        if (dict.getLong("id") != null) {
            conversationId = dict.getLong("id");
        }

        if (dict.getString("subject") != null) {
            subject = dict.getString("subject");
        }

        if (dict.getJSONArray("participants") != null) {
            JSONArray peerIdList = dict.getJSONArray("participants");
            // Each entry is read as a Long and appended in array order.
            for (int i =0; i < peerIdList.size(); i++) {
                Long userId = peerIdList.getLong(i);
                participants.add(userId);
            }
        }

        if (dict.getJSONArray("messages") != null) {
            JSONArray messagesList = dict.getJSONArray("messages");
            // Each element is turned into a Message through its own constructor, keeping the
            // server's order.
            for (int i = 0; i < messagesList.size(); i++) {
                JSONObject obj = messagesList.getJSONObject(i);
                Message m = new Message(obj);
                messages.add(m);
            }
        }

        if (dict.getLong("created_at") != null) {
            Long createdAtInt = dict.getLong("created_at");
            if (createdAtInt != null) {
                // The value is treated as seconds, while DateTime takes milliseconds since the
                // epoch, so 1700 becomes 1700000 ms. Without the key the field stays at epoch
                // zero.
                createdAt = new DateTime(createdAtInt * 1000);
            }
        }

        if (dict.getLong("updated_at") != null) {
            Long updatedAtInt = dict.getLong("updated_at");
            if (updatedAtInt != null) {
                updatedAt = new DateTime(updatedAtInt * 1000);
            }
        }
    }

    /**
     * Returns the first participant whose id differs from the current user's. If all of them
     * match, it falls back to the first participant, and an empty list gives null. For example,
     * with current user 5: [5, 7] gives 7, [5] gives 5 and [] gives null.
     */
    public Long getPeerId()
    {
        Long userId = User.currentUser().getUserId();
        for (Long participantId : participants) {
            if (!participantId.equals(userId)) {
                return participantId;
            }
        }
        if (participants != null)
        {
            if (participants.size() > 0)
            {
                return participants.get(0);
            }
        }
        return null;
    }

    /********************************************************************************
     CONVERSATION API FUNCTIONS
     ********************************************************************************/

    public static void getConversations(boolean forceReload, final Api.ApiCallback<List<Conversation>, String> callback) {

        // The index has no id, so the empty string is the cache key here, and it matches the key
        // used when storing the response below.
        String id = "";

        // Look for cached response:
        JSONArray cachedResponse = UrlDiskCache.getInstance().getArray(RequestHelper.CONVERSATION_INDEX, id);
        // With forceReload set, a caller can receive onCached and later onBegan and onResolved, so
        // it may get two results for one call.
        if (cachedResponse != null) {
            if (callback != null) {
                callback.onCached(Api.jsonArrayToList(cachedResponse, Conversation.class));
            }
            if (!forceReload) {
                return;
            }
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CONVERSATION_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                process(null, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                process(content, null);
            }

            @Override
            public void onAuthFailure(Throwable error, String content) {
                process(content, null);
            }

            // Failure and auth failure are handled alike. Only a non-null response counts as
            // success, and on failure nothing is cached, so any earlier cached copy stays.
            private void process(String errorMessage, JSONArray response) {
                if (response == null) {
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                //Cache the response:
                UrlDiskCache.getInstance().putArray(response, RequestHelper.CONVERSATION_INDEX, "");

                // The raw JSON array is cached before parsing, so later cache hits rebuild their
                // models from the same data.
                if (callback != null) {
                    List<Conversation> resolvedResponse = Api.jsonArrayToList(response, Conversation.class);
                    callback.onResolved(null, resolvedResponse);
                }
            }
        }, id);
    }

    public static void getConversation(final Long conversationId, boolean forceReload, final Api.ApiCallback<Conversation, String> callback) {

        // This string keys both the cache lookup and the request, and the same string is rebuilt
        // when storing, so a later call with the same id reads this entry back.
        String id = "" + conversationId;

        // Look for cached response:
        JSONObject cachedResponse = UrlDiskCache.getInstance().getObject(RequestHelper.CONVERSATION_SHOW, id);
        if (cachedResponse != null) {
            if (callback != null) {
                callback.onCached(new Conversation(cachedResponse));
            }
            if (!forceReload) {
                return;
            }
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CONVERSATION_SHOW, true, new AppRequestCallback<JSONObject>() {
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
                process(content, null);
            }

            // On a null response, empty or missing error text becomes "Unknown error" and nothing
            // is cached.
            private void process(String errorMessage, JSONObject response) {
                if (response == null) {
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                //Cache the response:
                UrlDiskCache.getInstance().putObject(response, RequestHelper.CONVERSATION_SHOW, "" + conversationId);

                // The object is parsed only after the raw JSON has been stored.
                if (callback != null) {
                    Conversation resolvedResponse = new Conversation(response);
                    callback.onResolved(null, resolvedResponse);
                }
            }
        }, id);
    }

    /**
     * Always sends a request. No cache is read for a new thread, and the created thread is not
     * stored in UrlDiskCache either.
     */
    public static void createConversation(String subject, String body, String receiverId, final Api.ApiCallback<Conversation, String> callback) {

        if (callback != null) {
            callback.onBegan();
        }

        // The body nests the fields under a message key: an object named message that holds
        // subject, body and receiver_id.
        JSONObject message = new JSONObject();
        message.put("subject", subject);
        message.put("body", body);
        message.put("receiver_id", receiverId);

        JSONObject messageParams = new JSONObject();
        messageParams.put("message", message);

        String jsonBody = JSON.toJSONString(messageParams);
        // The trailing id argument is empty because the thread has no id until the server creates
        // it.
        AppRequest.execute(RequestHelper.CONVERSATION_CREATE.setBody(jsonBody), true, new AppRequestCallback<JSONObject>() {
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
                process(content, null);
            }

            private void process(String errorMessage, JSONObject response) {
                if (response == null) {
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onResolved(null, new Conversation(response));
                }
            }
        }, "");
    }

    /**
     * The result is always null and the response body is ignored. Success is told apart only by a
     * null error, so a failure always reports a non-empty message.
     */
    public static void deleteConversation(Long conversationId, final Api.ApiCallback<Conversation, String> callback) {

        if (callback != null) {
            callback.onBegan();
        }

        // The conversation id is passed as the request id. No cache entry is read or written here.
        AppRequest.execute(RequestHelper.CONVERSATION_DELETE, true, new AppRequestCallback<JSONObject>() {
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
                process(content, null);
            }

            // A null response means failure; empty or missing error text becomes "Unknown error".
            private void process(String errorMessage, JSONObject response) {
                if (response == null && (errorMessage == null || errorMessage.length() < 1)) {
                    errorMessage = "Unknown error";
                }
                if (callback != null) {
                    callback.onResolved(errorMessage, null);
                }
            }
        }, "" + conversationId);
    }
}
