/*
 * Covers the push side of the SDK: the periodic PUSH_AMP_WORKER scheduled at app start, the
 * notification channel and remembered provider, token upload, and notifications posted by
 * displayMessage whose tap records PUSH_CLICK and starts an activity. It also covers redirection
 * checks, tracking ids turned into encoded ids, debug and silent pushes, the push cache in
 * SharedPref, and the worker that receives messages over MQTT, shows one per run and caches the
 * rest. The worker tests start the broker and the SDK, install a test WorkManager with a
 * synchronous executor and wait for the inbox subscription before publishing.
 */
package sdk.main.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private SdkServer backend;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        backend = new SdkServer();
    }

    @After
    public void tearDown() throws Exception {
        backend.server.shutdown();
    }

    private static Map<String, String> push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Pairs arguments as key then value; push("id", "p1", "title", "Hi") gives {id=p1,
        // title=Hi}. An odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return data;
    }

    @Test
    public void theAppStartSchedulesTheWorkerAndInitNotificationServiceMakesTheChannelAndRemembersTheProvider() throws Exception {
        // The unique periodic work must already be enqueued by app start, before this test
        // initializes anything.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PUSH_AMP_WORKER").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertNotNull(work.get(0).getPeriodicityInfo());
        backend.init(false, false);
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.HMS);
        assertNotNull(notifications.getNotificationChannel("INT_TMP_MARKETING_AMPLIFIER"));
        // After initNotificationService with HMS, the remembered messaging method reads 2.
        assertEquals(2, CoreProxy.getLastMessagingMethod(app));
    }

    @Test
    public void tokenIsSentWithItsProvider() throws Exception {
        backend.init(false, false);
        CoreProxy.onTokenRefresh("tok1");
        // The one-argument onTokenRefresh is sent with provider FCM.
        assertEquals("FCM", backend.next("token").getString("provider"));
        CoreProxy.onTokenRefresh("tok2", CoreProxy.MessagingProvider.HMS);
        JSONObject token = backend.next("token");
        assertEquals("tok2", token.getString("token"));
        assertEquals("HMS", token.getString("provider"));
    }

    @Test
    public void displayMessagePostsOnceAndTheTapRecordsTheClickAndOpensTheLauncher() throws Exception {
        backend.init(false, false);
        assertTrue(CoreProxy.displayMessage(app, push("id", "p1", "title", "Hi", "body", "There"), "offers", 17, null));
        // A second push with the same id returns false and posts nothing, so only one notification
        // exists.
        assertFalse(CoreProxy.displayMessage(app, push("id", "p1", "title", "Hi"), "offers", 17, null));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("offers", notification.getChannelId());
        assertEquals("Hi", shadowOf(notification).getContentTitle());
        assertEquals("There", shadowOf(notification).getContentText());
        // The int argument becomes the small icon's resource id, and "offers" is both the channel
        // and the remembered latest push channel.
        assertEquals(17, notification.getSmallIcon().getResId());
        assertEquals("offers", SharedPref.getLatestPushChannel(app));

        // The tap's PendingIntent holds an intent for TapActivity. Creating that activity records
        // the click and then starts the app's launcher activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PushHandler.TapActivity activity = Robolectric.buildActivity(PushHandler.TapActivity.class, tap).create().get();
        assertEquals("p1", backend.event("PUSH_CLICK").getJSONObject("segmentation").getString("id"));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void redirectionChecksKeepATargetOutsideTheAppFromStarting() throws Exception {
        backend.init(false, false);
        Intent outside = new Intent().setComponent(new ComponentName("com.other.app", "com.other.app.Main"));
        // With the extra checks on, a tap whose target is in another package starts nothing; with
        // them off, the same saved intent starts that component.
        PushHandler.useAdditionalIntentRedirectionChecks = true;
        CoreProxy.displayMessage(app, push("id", "p2", "title", "Out"), "offers", 17, outside);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        PushHandler.TapActivity activity = Robolectric.buildActivity(PushHandler.TapActivity.class, tap).create().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        PushHandler.useAdditionalIntentRedirectionChecks = false;
        activity = Robolectric.buildActivity(PushHandler.TapActivity.class, tap).create().get();
        assertEquals("com.other.app", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aTrackingIdBecomesTheIdFromTheStoredIdsAndAppKey() throws Exception {
        backend.init(false, false);
        Map<String, String> data = push("trackingId", "t1", "title", "Tracked");
        assertTrue(CoreProxy.displayMessage(app, data, "offers", 17, null));
        // displayMessage writes the computed id back into the caller's map. That id is Base64 of a
        // JSON object holding the tracking id, productId and the anonymous device id.
        JSONObject id = new JSONObject(new String(Base64.decode(data.get("id"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("t1", id.getString("id"));
        assertEquals(0x010203, id.getInt("productId"));
        assertEquals(CoreProxy.getDeviceId(), id.getString("anonymousId"));
        CoreProxy.recordLogin(new UserDetails("u9"));
        data = push("trackingId", "t2");
        CoreProxy.displayMessage(app, data, "offers", 17, null);
        id = new JSONObject(new String(Base64.decode(data.get("id"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // Once a user is logged in, the encoded id also carries userId.
        assertEquals("u9", id.getString("userId"));
    }

    @Test
    public void debugAndSilentPushesSendTheirLogsAndASilentOnePostsNothing() throws Exception {
        backend.init(false, false);
        CoreProxy.displayMessage(app, push("id", "d1", "title", "Shown"), "offers", 17, null);
        CoreProxy.displayMessage(app, push("id", "d2", "debug", "true"), "offers", 17, null);
        // The debug push sends a log of cached ids with their shown flags; "d1" was shown, so it
        // reads d1:true.
        assertEquals("cached push IDs: [d1:true]", backend.next("log").getString("message"));
        assertTrue(CoreProxy.displayMessage(app, push("id", "s1", "pushType", "SILENT"), "offers", 17, null));
        assertEquals("Silent Push message received", backend.next("log").getString("message"));
        // The two notifications come from "d1" and "d2"; the silent push returned true but posted
        // nothing.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theCacheNeverTurnsAShownIdBackAndIgnoresNull() {
        // A null message is ignored without an exception.
        SharedPref.addCachedPushMessage(null, app, false);
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("c1", true), app, true);
        // Adding "c1" again as not shown must not clear its shown flag.
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("c1", false, push("id", "c1")), app, false);
        assertTrue(SharedPref.getCachedPushMessage("c1", app).getShowed());
        // getACachedPushMessage returns a message not yet shown; "c1" has been shown, so there is
        // none.
        assertNull(SharedPref.getACachedPushMessage(app));
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("c2", false, push("id", "c2")), app, false);
        assertEquals("c2", SharedPref.getACachedPushMessage(app).getId());
        // Both "c1" and "c2" are kept in the cache.
        assertEquals(2, SharedPref.getCachedPushMessages(app).size());
    }

    @Test
    public void pushAmpWorkerShowsOneMessageARunCachesTheRestAndShowsTheOldestOnTheNextRun() throws Exception {
        String topic = startPushAmpWorker();
        // The worker payload wraps the push data under "data"; time_to_live is optional, as the
        // next publishes show.
        MqttBroker.publish(topic, "{\"data\":{\"id\":\"w1\",\"title\":\"First\"},\"time_to_live\":3600.0}");
        awaitNotifications(1);
        MqttBroker.publish(topic, "{\"data\":{\"id\":\"w2\",\"title\":\"Second\"}}");
        // "w2" arrives after this run already showed "w1", so it is cached as not shown.
        assertFalse(awaitCached("w2").getShowed());
        MqttBroker.publish(topic, "{\"data\":{\"id\":\"w3\",\"title\":\"Third\"}}");
        assertFalse(awaitCached("w3").getShowed());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PUSH_AMP_WORKER").get().get(0);
        // Marking the period delay as met starts the next run, which shows the oldest cached
        // message, "w2" before "w3".
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        awaitNotifications(2);
        assertTrue(SharedPref.getCachedPushMessage("w2", app).getShowed());
    }

    @Test
    public void pushAmpWorkerThatShowsACachedMessageAtItsStartCachesTheNextOne() throws Exception {
        // A cached, unshown message is shown when the worker starts. That uses the run's one
        // showing, so the live "w1" is cached.
        SharedPref.addCachedPushMessage(new PushAmpCacheMessage("c0", false, push("id", "c0", "title", "Cached")), app, false);
        String topic = startPushAmpWorker();
        awaitNotifications(1);
        MqttBroker.publish(topic, "{\"data\":{\"id\":\"w1\",\"title\":\"Live\"}}");
        assertFalse(awaitCached("w1").getShowed());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pushAmpWorkerCachesAMessageInsideDoNotDisturbHours() throws Exception {
        // The server's dynamic config sets both do-not-disturb bounds to 0, which the test expects
        // to count as inside the quiet hours.
        backend.dynamicConfig = "{\"pushAmpDDFrom\": 0, \"pushAmpDDTo\": 0}";
        String topic = startPushAmpWorker();
        MqttBroker.publish(topic, "{\"data\":{\"id\":\"n1\",\"title\":\"Night\"}}");
        for (int i = 0; i < 100 && SharedPref.getACachedPushMessage(app) == null; i++) Thread.sleep(50);
        assertEquals("n1", SharedPref.getACachedPushMessage(app).getId());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void mqttSampleShowsAMessagePublishedOnTestWithOrWithoutTheAppsMetaData() throws Exception {
        MqttBroker.start();
        backend.init(false, false);
        new MqttSample(app);
        MqttBroker.awaitSubscription("test");
        MqttBroker.publish("test", "{\"data\":{\"id\":\"m1\",\"title\":\"Sample\"}}");
        awaitNotifications(1);
        assertEquals("Sample", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // Clearing the application's metaData checks that the sample still shows a message without
        // it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        MqttBroker.publish("test", "{\"data\":{\"id\":\"m2\",\"title\":\"No meta-data\"}}");
        awaitNotifications(2);
    }

    /** Starts the SDK and its notification service, whose WorkManager runs the worker; gives its inbox. */
    private String startPushAmpWorker() throws Exception {
        MqttBroker.start();
        backend.init(false, false);
        // Waits for dynamic config before the worker starts, so the do-not-disturb bounds are
        // already known to it.
        for (int i = 0; i < 100 && CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDTo") == null; i++) Thread.sleep(50);
        // SynchronousExecutor runs work on the calling thread, and the test WorkManager is what
        // getTestDriver needs in order to trigger periodic runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.FCM);
        // The inbox topic ends in "A" plus the device id, since no user is logged in.
        String topic = "IN_BOX/66051/A" + CoreProxy.getDeviceId();
        MqttBroker.awaitSubscription(topic);
        return topic;
    }

    private PushAmpCacheMessage awaitCached(String id) throws InterruptedException {
        for (int i = 0; i < 100 && SharedPref.getCachedPushMessage(id, app) == null; i++) Thread.sleep(50);
        return SharedPref.getCachedPushMessage(id, app);
    }

    private void awaitNotifications(int count) throws InterruptedException {
        // Polls up to about ten seconds, then checks the exact count, so an extra notification
        // fails as well.
        for (int i = 0; i < 200 && shadowOf(notifications).getAllNotifications().size() < count; i++) Thread.sleep(50);
        assertEquals(count, shadowOf(notifications).getAllNotifications().size());
    }
}
