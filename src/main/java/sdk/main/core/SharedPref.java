/*
 * Persists SDK state in one private SharedPreferences file. An instance, built with a context and
 * logger, reads and writes plain strings and, for each user id, a JSON map of in-app messages. The
 * static, class-synchronized methods keep a JSON list of push messages under one key. Each read of
 * that list drops expired entries, and each write stores the filtered list, so expired messages
 * leave storage on the next addCachedPushMessage. Because every cache method locks the class, the
 * read-modify-write in addCachedPushMessage can't interleave with another thread's.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * The SDK's store: the ids and app key under the names CoreProxy.displayMessage reads, the in-app
 * messages of each user, and the cache of push messages with whether each was shown.
 */
public class SharedPref {
    static final String PREFERENCES = "sdk.main.core";
    static final String USER_ID = "intrack.user_id";
    static final String DEVICE_ID = "ir.[Intrack].android.api.DeviceId.id";
    static final String APP_KEY = "ir.[Intrack].android.api.appkey";
    private static final String PUSH_CACHE = "push_cache";
    private static final String LATEST_PUSH_CHANNEL = "latest_push_channel";
    private static final String IAM_MESSAGES = "iam_messages_";
    /**
     * Gson instances are thread-safe, so one shared instance serves both the static and the
     * instance methods.
     */
    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;
    private final ModuleLog L;

    SharedPref(Context context, ModuleLog logger) {
        preferences = store(context);
        L = logger;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /** Keeps value under key; null removes the key. */
    void setPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The key is IAM_MESSAGES plus the user id, so user "u1" is stored under "iam_messages_u1".
     * Returns null both when nothing is stored and when the JSON can't be parsed; only the latter
     * is logged.
     */
    HashMap<String, IAMMessage> getIAMessages(String id) {
        String json = preferences.getString(IAM_MESSAGES + id, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, new TypeToken<HashMap<String, IAMMessage>>() {
            }.getType());
        } catch (Exception e) {
            L.e("[SharedPref] stored in-app messages are unreadable: " + e.getMessage());
            return null;
        }
    }

    void setIAMessages(Map<String, IAMMessage> messages, String id) {
        // Replaces the whole stored map for that user; nothing is merged.
        preferences.edit().putString(IAM_MESSAGES + id, gson.toJson(messages)).apply();
    }

    /**
     * A missing value or unparseable JSON yields an empty list, never null. Expired entries are
     * left out of the result but stay stored until the next write.
     */
    static synchronized List<PushAmpCacheMessage> getCachedPushMessages(Context context) {
        List<PushAmpCacheMessage> cached = null;
        try {
            cached = gson.fromJson(store(context).getString(PUSH_CACHE, null),
                    new TypeToken<ArrayList<PushAmpCacheMessage>>() {
                    }.getType());
        } catch (Exception ignored) {
        }
        List<PushAmpCacheMessage> live = new ArrayList<>();
        if (cached != null) {
            for (PushAmpCacheMessage message : cached) {
                if (!message.isExpired()) live.add(message);
            }
        }
        return live;
    }

    /**
     * id must not be null; the first live match wins, and expired messages are never found.
     */
    static synchronized PushAmpCacheMessage getCachedPushMessage(String id, Context context) {
        for (PushAmpCacheMessage message : getCachedPushMessages(context)) {
            if (id.equals(message.getId())) return message;
        }
        return null;
    }

    /**
     * Caches message, shown when showed is true. A message cached as not shown never turns an id
     * that was shown back into an unshown one. A null message is ignored.
     */
    static synchronized void addCachedPushMessage(PushAmpCacheMessage message, Context context, boolean showed) {
        if (message == null || message.getId() == null) {
            return;
        }
        // This list already lacks expired entries, so writing it back below also purges them.
        List<PushAmpCacheMessage> messages = getCachedPushMessages(context);
        for (int i = 0; i < messages.size(); i++) {
            if (message.getId().equals(messages.get(i).getId())) {
                // Example: id "a" is stored as shown and arrives again with showed false; the
                // method returns here without writing, so "a" stays shown.
                if (!showed && messages.get(i).getShowed()) return;
                // Removing the old entry keeps each id at most once among entries written by this
                // method.
                messages.remove(i);
                break;
            }
        }
        message.setShowed(showed);
        // New and replaced entries go to the end, so list order is the order of latest writes, and
        // getACachedPushMessage's scan from the start finds the oldest.
        messages.add(message);
        store(context).edit().putString(PUSH_CACHE, gson.toJson(messages)).apply();
    }

    /** The oldest cached message that was not shown yet, or null. */
    static synchronized PushAmpCacheMessage getACachedPushMessage(Context context) {
        for (PushAmpCacheMessage message : getCachedPushMessages(context)) {
            // Entries without data are skipped, since they have nothing to display.
            if (!message.getShowed() && message.getData() != null) return message;
        }
        return null;
    }

    static String getLatestPushChannel(Context context) {
        // Null until PushHandler.displayMessage has posted a notification.
        return store(context).getString(LATEST_PUSH_CHANNEL, null);
    }

    static void setLatestPushChannel(Context context, String channel) {
        store(context).edit().putString(LATEST_PUSH_CHANNEL, channel).apply();
    }
}
