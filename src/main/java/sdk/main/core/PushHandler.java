/*
 * Sets push up and posts its notifications. init creates the default channel, stores the provider
 * in the SDK preferences, and enqueues a unique periodic PushAmpWorker. A refreshed token goes to
 * the connection queue as a "token" request naming its provider. displayMessage posts a
 * notification whose tap opens TapActivity with the message id and the caller's target intent.
 * TapActivity records a PUSH_CLICK system event for that id, then starts the target or the
 * launcher, and closes itself.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Push: the notification channel, the provider's token, the notifications themselves and their
 * taps, and the periodic push-amp worker that fetches messages over MQTT.
 */
public class PushHandler {
    /**
     * A public static switch, read at tap time, so it can be set before any notification is
     * tapped.
     */
    public static boolean useAdditionalIntentRedirectionChecks = false;
    /** The manifest meta-data that names the push icon. */
    public static final String DEFAULT_PUSH_ICON_META = "sdk.main.core.push_icon";
    /**
     * Created by init; MqttSample also falls back to it when no channel has been stored yet.
     */
    static final String DEFAULT_CHANNEL = "INT_TMP_MARKETING_AMPLIFIER";
    static final String PUSH_CLICK_EVENT_KEY = "PUSH_CLICK";
    /**
     * Unique work name: with KEEP, a later init leaves the existing schedule in place instead of
     * restarting its 15-minute period.
     */
    static final String PUSH_AMP_WORK = "PUSH_AMP_WORKER";
    private static final String LAST_MESSAGING_METHOD = "last_messaging_method";
    static final String EXTRA_MESSAGE_ID = "sdk.main.core.message_id";
    static final String EXTRA_TARGET = "sdk.main.core.target";

    /**
     * 15 minutes is the shortest period WorkManager allows for periodic work.
     */
    static void init(Application application, CoreProxy.MessagingProvider messagingProvider) {
        createChannel(application, DEFAULT_CHANNEL);
        application.getSharedPreferences(SharedPref.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(LAST_MESSAGING_METHOD, messagingProvider.ordinal() + 1).apply();
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(PUSH_AMP_WORK, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(PushAmpWorker.class, 15, TimeUnit.MINUTES).build());
    }

    static void init(Application application) {
        init(application, CoreProxy.MessagingProvider.FCM);
    }

    /** 0 before any init, else 1 for FCM and 2 for HMS. */
    static int getLastMessagingMethod(Context context) {
        return context.getSharedPreferences(SharedPref.PREFERENCES, Context.MODE_PRIVATE).getInt(LAST_MESSAGING_METHOD, 0);
    }

    static void onTokenRefresh(String token) {
        onTokenRefresh(token, CoreProxy.MessagingProvider.FCM);
    }

    /**
     * Sends the token and the provider's enum name through the core instance's connection queue,
     * which must exist by then.
     */
    static void onTokenRefresh(String token, CoreProxy.MessagingProvider messagingProvider) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("provider", messagingProvider.name());
        CoreInternal.sharedInstance().connectionQueue_.sendRequest("token", params);
    }

    /** What the notification shows: its id, title and body ("body", else "message"), and its pushType. */
    static Map<String, String> decodeMessage(Map<String, String> data) {
        Map<String, String> decoded = new HashMap<>();
        decoded.put("id", data.get("id"));
        decoded.put("title", data.get("title"));
        // Falls back to "message" only when the "body" key is absent; a "body" key mapped to null
        // gives a null body.
        decoded.put("body", data.containsKey("body") ? data.get("body") : data.get("message"));
        decoded.put("pushType", data.get("pushType"));
        return decoded;
    }

    /** Posts the notification; a silent push is the SDK's own message, handled by its delivery log, and posts none. */
    static boolean displayMessage(Context context, Map<String, String> message, String channel, int smallIcon, Intent intent) {
        // Returns true for a silent push without creating a channel, storing it or notifying.
        if (Utils.isSilentPushFromInTrack(message)) return true;
        createChannel(context, channel);
        // Stored so that pushes arriving over MQTT are posted to the same channel later.
        SharedPref.setLatestPushChannel(context, channel);
        String id = message.get("id");
        // The id's hashCode serves as both the notification id and the PendingIntent request code.
        // A repeated id therefore replaces its earlier notification, and FLAG_UPDATE_CURRENT
        // refreshes that intent's extras. Every message without an id shares 0.
        int notificationId = id == null ? 0 : id.hashCode();
        Intent tap = new Intent(context, TapActivity.class)
                .putExtra(EXTRA_MESSAGE_ID, id)
                .putExtra(EXTRA_TARGET, intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE keeps the system or other apps from filling in this intent, which recent
        // Android versions require to be stated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(smallIcon)
                .setContentTitle(message.get("title"))
                .setContentText(message.get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
        return true;
    }

    private static void createChannel(Context context, String channel) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creates the channel only when it is missing, so settings the user changed on an existing
        // channel stay; its id also serves as its visible name.
        if (manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Opened by a tapped notification: records the click for its message id and opens its target,
     * the intent given to displayMessage, else the app's launcher. With
     * useAdditionalIntentRedirectionChecks, a target outside this app is not started.
     */
    public static class TapActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
            // No click is recorded when the id is missing or the SDK is not initialized, but the
            // target still opens.
            if (messageId != null && CoreInternal.sharedInstance().isInitialized()) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", messageId);
                CoreInternal.sharedInstance().events().recordSystemEvent(PUSH_CLICK_EVENT_KEY, data);
            }
            Intent target = getIntent().getParcelableExtra(EXTRA_TARGET);
            if (target == null) {
                target = getPackageManager().getLaunchIntentForPackage(getPackageName());
            }
            // Off by default: any target is started. When on, a target that resolves to another
            // package, or to nothing, is skipped, and the tap only closes this activity.
            if (target != null && (!useAdditionalIntentRedirectionChecks || isInsideApp(target))) {
                startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Closes the trampoline activity in every case, so it never stays on screen.
            finish();
        }

        private boolean isInsideApp(Intent target) {
            // resolveActivity is null when no activity handles the intent, which counts as outside
            // the app.
            ComponentName component = target.resolveActivity(getPackageManager());
            return component != null && getPackageName().equals(component.getPackageName());
        }
    }
}
